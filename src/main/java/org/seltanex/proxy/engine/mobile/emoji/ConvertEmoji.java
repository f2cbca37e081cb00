package org.seltanex.proxy.engine.mobile.emoji;

import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.net.RequestInfo;

/**
 * 携帯から送られた絵文字の変換.
 */
public class ConvertEmoji {

	/**
	 * コンストラクタ.
	 */
	private ConvertEmoji() {
	}

	/**
	 * リクエストの絵文字を[emoji:NNN]に変換.
	 * 
	 * PCの場合は何もしません.
	 * 
	 * @param request
	 *            リクエスト情報を設定します.
	 * @param emojiConfig
	 *            絵文字定義を設定します.
	 * @param mobileData
	 *            モバイルデータを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void convertRequestBody(RequestInfo request, EmojiConfig emojiConfig,
			MobileData mobileData) throws Exception {
		if (mobileData == null) {
			return;
		}
		emojiConfig.convertRequestBody(request, mobileData, emojiConfig.getCarrierName(mobileData));
	}
}
