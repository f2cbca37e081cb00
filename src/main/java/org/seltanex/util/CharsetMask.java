/*
 * Maps charset names and their aliases to one canonical name per charset, using a lower-cased
 * lookup table filled once when the class loads.
 */
package org.seltanex.util;

import java.util.HashMap;

/**
 * キャラセット名の統一.
 */
public class CharsetMask {

	/** キャラセット名一覧(先頭が正式名、以降が別名). **/
	private static final String[][] CHARSET_LIST = {
		{ "Shift_JIS", "shift-jis", "sjis", "x-sjis", "ms_kanji", "csshiftjis" },
		{ "Windows-31J", "ms932", "cp932", "windows-932", "cswindows31j" },
		{ "EUC-JP", "euc_jp", "eucjp", "x-euc-jp", "eucjis" },
		{ "ISO-2022-JP", "iso2022jp", "jis", "csiso2022jp" },
		{ "UTF-8", "utf8" },
		{ "ISO-8859-1", "iso8859_1", "iso8859-1", "latin1" },
		{ "US-ASCII", "ascii" } };

	/** 別名(小文字)から正式名へのマップ. **/
	private static final HashMap<String, String> MASK = new HashMap<String, String>();
	static {
		for (String[] names : CHARSET_LIST) {
			for (String name : names) {
				// Every name, the canonical one included, is keyed in lower case and points at the
				// first entry of its row.
				MASK.put(name.toLowerCase(), names[0]);
			}
		}
	}

	/**
	 * コンストラクタ.
	 */
	private CharsetMask() {
	}

	/**
	 * 正式なキャラセット名を取得.
	 *
	 * @param name
	 *            キャラセット名(別名も可)を設定します.
	 * @return String 正式なキャラセット名が返されます. 不明な場合はnullが返されます.
	 */
	public static final String getCharset(String name) {
		if (name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		// Example: " SJIS " is trimmed and lowered to "sjis", giving "Shift_JIS", while unknown
		// names return null.
		return MASK.get(name.toLowerCase());
	}
}
