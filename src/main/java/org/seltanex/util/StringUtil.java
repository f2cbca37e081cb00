package org.seltanex.util;

import java.util.ArrayList;

/**
 * 文字列ユーティリティ.
 */
public class StringUtil {

	/**
	 * コンストラクタ.
	 */
	private StringUtil() {
	}

	/**
	 * 文字列を置き換え.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param from
	 *            置き換え元の文字列を設定します.
	 * @param to
	 *            置き換え先の文字列を設定します. nullの場合は削除されます.
	 * @return String 全ての一致箇所が置き換えられた文字列が返されます.
	 */
	public static final String changeString(String src, String from, String to) {
		if (src == null || from == null || from.length() <= 0) {
			return src;
		}
		return src.replace(from, (to == null) ? "" : to);
	}

	/**
	 * 文字列を区切り文字で分割.
	 *
	 * @param src
	 *            対象の文字列を設定します.
	 * @param delimiters
	 *            区切り文字(いずれか1文字で区切ります)を設定します.
	 * @return ArrayList<String> 区切り文字の間の文字列が返されます. 空の要素は含まれません.
	 */
	public static final ArrayList<String> cutString(String src, String delimiters) {
		ArrayList<String> ret = new ArrayList<String>();
		if (src == null || src.length() <= 0) {
			return ret;
		}
		int b = 0;
		int len = src.length();
		for (int i = 0; i <= len; i++) {
			// 区切り文字か終端の場合は、前の区切りからの文字列を追加.
			if (i == len || delimiters.indexOf(src.charAt(i)) != -1) {
				if (i > b) {
					ret.add(src.substring(b, i));
				}
				b = i + 1;
			}
		}
		return ret;
	}
}
