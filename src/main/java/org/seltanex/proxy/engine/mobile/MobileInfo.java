package org.seltanex.proxy.engine.mobile;

import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.mobile.emoji.EmojiConfig;
import org.seltanex.proxy.engine.net.RequestInfo;

/**
 * モバイル情報.
 */
public class MobileInfo {

	/** リクエスト情報. **/
	private RequestInfo request = null;

	/** 絵文字定義. **/
	private EmojiConfig emojiConfig = null;

	/** モバイルデータ. **/
	private MobileData mobileData = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param request
	 *            リクエスト情報を設定します.
	 * @param emojiConfig
	 *            絵文字定義を設定します.
	 * @param mobileData
	 *            モバイルデータを設定します. PCの場合はnullです.
	 */
	public MobileInfo(RequestInfo request, EmojiConfig emojiConfig, MobileData mobileData) {
		this.request = request;
		this.emojiConfig = emojiConfig;
		this.mobileData = mobileData;
	}

	/**
	 * リクエスト情報を取得.
	 * 
	 * @return RequestInfo リクエスト情報が返されます.
	 */
	public RequestInfo getRequest() {
		return request;
	}

	/**
	 * 絵文字定義を取得.
	 * 
	 * @return EmojiConfig 絵文字定義が返されます.
	 */
	public EmojiConfig getEmojiConfig() {
		return emojiConfig;
	}

	/**
	 * モバイルデータを取得.
	 * 
	 * @return MobileData モバイルデータが返されます. PCの場合はnullが返されます.
	 */
	public MobileData getMobileData() {
		return mobileData;
	}
}
