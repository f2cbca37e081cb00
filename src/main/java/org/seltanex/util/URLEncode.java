package org.seltanex.util;

import java.net.URLEncoder;

/**
 * URLエンコード.
 */
public class URLEncode {

	/**
	 * コンストラクタ.
	 */
	private URLEncode() {
	}

	/**
	 * 文字列をURLエンコード.
	 *
	 * @param string
	 *            対象の文字列を設定します.
	 * @param charset
	 *            変換するキャラセットを設定します.
	 * @return String URLエンコードされた文字列が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String convert(String string, String charset) throws Exception {
		return URLEncoder.encode(string, charset);
	}
}
