package org.seltanex.proxy.engine.conf;

import java.io.Serializable;

/**
 * Proxyオプション情報.
 *
 */
public class ProxyOption implements Serializable {

	private static final long serialVersionUID = 7758997775913038196L;

	/** 名前. **/
	private String name = null;

	/** URL. **/
	private String url = null;

	/** 対象のURL. **/
	private String destUrl = null;

	/** 接続先ポート. **/
	private int port = -1;

	/** サービス停止. **/
	private boolean stopService = false;

	/** PCアクセス可能. **/
	private boolean accessPcFlag = true;

	/** モバイルアクセス可能. **/
	private boolean accessMobileFlag = true;

	/** セッション名. **/
	private String sessionName = null;

	/** 文字セット. **/
	private String charset = null;

	/**
	 * コンストラクタ.
	 */
	public ProxyOption() {
	}

	/**
	 * 対象のURLを取得.
	 * 
	 * @return String 対象のURLが返されます.
	 */
	public String getDestUrl() {
		return destUrl;
	}

	/**
	 * 対象のURLを設定.
	 * 
	 * @param destUrl
	 *            対象のURLを設定します.
	 */
	public void setDestUrl(String destUrl) {
		this.destUrl = destUrl;
	}

	/**
	 * 名前を取得.
	 * 
	 * @return String 名前が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 名前を設定.
	 * 
	 * @param name
	 *            名前を設定します.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 接続先ポートを取得.
	 * 
	 * @return int 接続先ポートが返されます.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 接続先ポート.
	 * 
	 * @param port
	 *            接続先ポートを設定します.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * URLを取得.
	 * 
	 * @return String URLが返されます.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URLを設定.
	 * 
	 * @param url
	 *            URLを設定します.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * サービス停止が行われたかチェック.
	 * 
	 * @return boolean [true]の場合、サービス停止です.
	 */
	public boolean isStopService() {
		return stopService;
	}

	/**
	 * サービス停止指定.
	 * 
	 * @param stopService
	 *            サービス停止される場合はtrueを設定します.
	 */
	public void setStopService(boolean stopService) {
		this.stopService = stopService;
	}

	/**
	 * モバイル接続チェック.
	 * 
	 * @return boolean [true]の場合、モバイル接続可能です.
	 */
	public boolean isAccessMobileFlag() {
		return accessMobileFlag;
	}

	/**
	 * モバイル接続可否を設定.
	 * 
	 * @param mobile
	 *            モバイル接続する場合はtrueを設定します.
	 */
	public void setAccessMobileFlag(boolean mobile) {
		accessMobileFlag = mobile;
	}

	/**
	 * PC接続チェック.
	 * 
	 * @return boolean [true]の場合、PC接続可能です.
	 */
	public boolean isAccessPcFlag() {
		return accessPcFlag;
	}

	/**
	 * PC接続可否を設定.
	 * 
	 * @param pc
	 *            PC接続する場合はtrueを設定します.
	 */
	public void setAccessPcFlag(boolean pc) {
		accessPcFlag = pc;
	}

	/**
	 * セッション名を取得.
	 * 
	 * @return String セッション名が返されます.
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * セッション名を設定.
	 * 
	 * @param ssName
	 *            セッション名を設定します.
	 */
	public void setSessionName(String ssName) {
		this.sessionName = ssName;
	}

	/**
	 * 文字セットを取得.
	 * 
	 * @return String 文字セットが返されます.
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * 文字セットを設定.
	 * 
	 * @param charset
	 *            文字セットを設定します.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
}
