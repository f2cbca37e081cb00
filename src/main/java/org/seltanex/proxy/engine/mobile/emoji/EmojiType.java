/*
 * Holds one carrier section's resolved charset and an optional case-insensitive set of device
 * types; EmojiConfig uses the set to choose between the plain section and the -next one.
 */
package org.seltanex.proxy.engine.mobile.emoji;

import java.util.ArrayList;
import java.util.HashSet;

import org.seltanex.util.CharsetMask;
import org.seltanex.util.StringUtil;

/**
 * 絵文字タイプ情報.
 */
public class EmojiType {
	// キャラセット.
	private String charset = null;
	// 絵文字タイプセット.
	private HashSet<String> types = null;

	/**
	 * The no-argument constructor is private, so code outside this class must use the two-argument
	 * constructor.
	 */
	@SuppressWarnings("unused")
	private EmojiType() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param charset
	 * @param type
	 */
	public EmojiType(String charset, String type) {
		if (type != null && type.length() > 0) {
			// Types are split by StringUtil.cutString on commas, spaces, full-width spaces and
			// tabs, then lowercased. An empty type leaves types null, meaning the section has no
			// type list.
			ArrayList<String> lst = StringUtil.cutString(type, ", 　\t");
			int i, len;
			len = lst.size();
			HashSet<String> t = new HashSet<String>();
			for (i = 0; i < len; i++) {
				t.add(lst.get(i).toLowerCase());
			}
			this.types = t;
		} else {
			this.types = null;
		}
		this.charset = CharsetMask.getCharset(charset);
	}

	/**
	 * キャラセット名を取得.
	 * 
	 * @return
	 */
	public String getCharset() {
		return this.charset;
	}

	/**
	 * タイプが一致しているかチェック.
	 * 
	 * @param type
	 * @return
	 */
	public boolean isType(String type) {
		if (type == null || (type = type.trim()).length() <= 0) {
			return false;
		} else if (types == null) {
			return false;
		}
		return this.types.contains(type.toLowerCase());
	}

	/**
	 * タイプ一覧を取得.
	 * 
	 * @return
	 */
	public Object[] getTypes() {
		if (this.types == null) {
			return null;
		}
		return this.types.toArray();
	}
}
