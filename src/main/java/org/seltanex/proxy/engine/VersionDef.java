/*
 * Supplies the proxy's fixed name and version strings. getServerName joins them with a hyphen, and
 * settingResponse and settingHeader place that value in the Server header or append it to an
 * existing one.
 */
package org.seltanex.proxy.engine;

/**
 * バージョン定義.
 *
 */
public class VersionDef {
	private VersionDef() {}

	/**
	 * 名前を取得.<br>
	 * 
	 * @return
	 */
	public static final String getName() {
		return "SeltanexProxy";
	}

	/**
	 * 製品バージョンを取得.<br>
	 * 
	 * @return
	 */
	public static final String getVersion() {
		return "b1.07";
	}

	/**
	 * リリース日を取得.<br>
	 * 
	 * @return
	 */
	public static final String getDate() {
		return "2008/05/17";
	}

	/**
	 * 著作権を取得.<br>
	 * 
	 * @return
	 */
	public static final String getCopyright() {
		return "Copyright (c) 2008 Example Author, Inc. All Rights Reserved.";
	}

	/**
	 * 製品のサーバ情報を取得.<br>
	 * 
	 * @return
	 */
	public static final String getServerName() {
		// Example: "SeltanexProxy-b1.07".
		return getName() + "-" + getVersion();
	}

	/**
	 * サーバ情報を印字する.<br>
	 * 
	 * @return
	 */
	public static final String getPrintServerName() {
		// Adds the version again and the release date, in brackets after the server name.
		return getName() + "-" + getVersion() + "[ver." + getVersion() + " "
				+ getDate() + "]";
	}

}
