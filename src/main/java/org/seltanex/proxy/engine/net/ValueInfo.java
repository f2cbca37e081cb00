/*
 * Pairs a key with an ordered array of string values, and supplies static helpers that treat an
 * ArrayList of these pairs as a multi-map with case-insensitive keys. add finds the entry through
 * search or appends a new one, then appends the trimmed value. get, size and remove locate entries
 * the same way, and the first key that matches ignoring case wins. Blank keys and blank values are
 * ignored on add. addValue and removeValue build a new array each time instead of resizing in
 * place.
 */
package org.seltanex.proxy.engine.net;

import java.util.ArrayList;

/**
 * 値情報.
 */
class ValueInfo {
	/** キー情報. **/
	private String key = null;

	/** バリュー情報. **/
	private String[] value = null;

	/** コンストラクタ. **/
	public ValueInfo() {
	}

	/**
	 * キーをセット.
	 *
	 * @param k
	 */
	public void setKey(String k) {
		key = k;
	}

	/**
	 * キーを取得
	 *
	 * @return
	 */
	public String getKey() {
		return key;
	}

	/**
	 * バリューをセット.
	 *
	 * @param v
	 */
	public void putValue(String[] v) {
		value = v;
	}

	/**
	 * 指定Valueを設定.
	 *
	 * @param v
	 */
	public void putValue(String v) {
		// Replaces all existing values with one trimmed value. A null or blank argument returns
		// early and leaves the current values untouched.
		if (v == null || (v = v.trim()).length() <= 0) {
			return;
		}
		value = new String[1];
		value[0] = v;
	}

	/**
	 * 指定Valueを追加.
	 *
	 * @param v
	 */
	public void addValue(String v) {
		if (v == null || (v = v.trim()).length() <= 0) {
			return;
		}
		if (value != null) {
			// Grows the array by one. For example, {"a","b"} plus "c" copies two elements into a
			// length-3 array and puts "c" at index 2.
			int len = value.length;
			String[] t = new String[len + 1];
			System.arraycopy(value, 0, t, 0, len);
			t[len] = v;
			value = t;
		} else {
			value = new String[1];
			value[0] = v;
		}
	}

	/**
	 * Valueを削除.
	 *
	 * @param no
	 */
	public void removeValue(int no) {
		// A negative or out-of-range index, or an empty entry, is ignored.
		if (no < 0 || value == null || value.length <= no) {
			return;
		}
		int len = value.length;
		// Removing the last value sets the array back to null. After that, size returns 0 and
		// getValue returns null rather than an empty array.
		if (len == 1) {
			value = null;
			return;
		}
		String[] t = new String[len - 1];
		int cnt = 0;
		// Copies every element except index no and keeps their order. For example, removing 1 from
		// {"a","b","c"} gives {"a","c"}.
		for (int i = 0; i < len; i++) {
			if (i == no) {
				continue;
			}
			t[cnt] = value[i];
			cnt++;
		}
		value = t;
	}

	/**
	 * バリューを取得.
	 *
	 * @return
	 */
	public String[] getValue() {
		return value;
	}

	/**
	 * バリューを取得.
	 *
	 * @return
	 */
	public String getValue(int no) {
		if (no < 0 || value == null || value.length <= no) {
			return null;
		}
		return value[no];
	}
	
	/**
	 * 要素の数を取得.
	 * 
	 * @return
	 */
	public int size() {
		if(value == null) {
			return 0;
		}
		return value.length;
	}

	/**
	 * 文字列として出力.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Each entry starts on a new tab-indented line, so printing a whole list shows one entry
		// per line. For example, key Host with values a and b prints key:Host value(2):{a,b}.
		buf.append("\n\t").append(" key:").append(key);
		buf.append(" value(");
		int len = 0;
		if (value != null) {
			len = value.length;
		}
		buf.append(len).append("):{");
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
			}
			buf.append(value[i]);
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * 追加.
	 *
	 * @param lst
	 * @param key
	 * @param value
	 */
	protected static void add(ArrayList<ValueInfo> lst, String key, String value) {
		if (lst == null || key == null || (key = key.trim()).length() <= 0 ||
			value == null || (value = value.trim()).length() <= 0) {
			return;
		}
		// A new entry keeps the key's trimmed spelling. Because lookups ignore case, adding under
		// "host" after "Host" appends to the existing "Host" entry.
		ValueInfo info = getValueInfo(lst, key);
		if (info == null) {
			info = new ValueInfo();
			info.setKey(key);
			lst.add(info);
		}
		info.addValue(value);
	}

	/**
	 * 削除.
	 *
	 * @param lst
	 * @param key
	 */
	protected static void remove(ArrayList<ValueInfo> lst, String key) {
		if (lst == null) {
			return;
		}
		int no = search(lst, key);
		if (no <= -1) {
			return;
		}
		lst.remove(no);
	}

	/**
	 * 削除.
	 *
	 * @param lst
	 * @param key
	 * @param no
	 */
	protected static void remove(ArrayList<ValueInfo> lst, String key, int no) {
		if (lst == null || no < 0) {
			return;
		}
		int res = search(lst, key);
		if (res <= -1) {
			return;
		}
		ValueInfo info = lst.get(res);
		if (info == null) {
			return;
		} else if (info.size() <= 1) {
			// 1件のみの場合は、先頭の削除で項目ごと削除.
			if (no == 0) {
				lst.remove(res);
			}
		} else {
			// With two or more values, only the given index is dropped and the entry stays in the
			// list. An out-of-range index changes nothing.
			info.removeValue(no);
		}
	}

	/**
	 * 取得.
	 *
	 * @param lst
	 * @param key
	 * @return
	 */
	protected static String[] get(ArrayList<ValueInfo> lst, String key) {
		if (lst == null) {
			return null;
		}
		ValueInfo info = getValueInfo(lst, key);
		if (info == null) {
			return null;
		}
		// Returns the entry's own array, or null when the key is missing or the entry has no
		// values.
		return info.getValue();
	}

	/**
	 * 取得.
	 *
	 * @param lst
	 * @param key
	 * @param no
	 * @return
	 */
	protected static String get(ArrayList<ValueInfo> lst, String key, int no) {
		if (lst == null || no < 0) {
			return null;
		}
		ValueInfo info = getValueInfo(lst, key);
		if (info == null) {
			return null;
		}
		return info.getValue(no);
	}
	
	/**
	 * サイズ取得.
	 * @param lst
	 * @param key
	 * @return
	 */
	protected static int size(ArrayList<ValueInfo> lst, String key) {
		if(lst == null) {
			return 0;
		}
		ValueInfo info = getValueInfo(lst, key);
		if(info == null) {
			return 0;
		}
		return info.size();
	}
	
	/**
	 * サイズ取得.
	 * @param lst
	 * @return
	 */
	protected static int size(ArrayList<ValueInfo> lst) {
		if(lst == null) {
			return 0;
		}
		return lst.size();
	}

	/**
	 * リストから対象キーを検索.
	 *
	 * @param lst
	 * @param key
	 * @return
	 */
	protected final static int search(ArrayList<ValueInfo> lst, String key) {
		// The search key is trimmed, but stored keys are compared as they are. A blank or null
		// key, or an empty list, gives -1.
		if (lst == null || lst.size() <= 0 || key == null || (key = key.trim()).length() <= 0) {
			return -1;
		}
		int len = lst.size();
		for (int i = 0; i < len; i++) {
			String k = lst.get(i).getKey();
			// ヘッダ名は大文字小文字を区別しない.
			if (key.equalsIgnoreCase(k)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 対象の ValueInfo を取得.
	 *
	 * @param lst
	 * @param key
	 * @return
	 */
	protected final static ValueInfo getValueInfo(ArrayList<ValueInfo> lst, String key) {
		// Returns null when search finds no match. The get, size and one-argument add paths all
		// rely on this to detect a missing key.
		int no = search(lst, key);
		if (no <= -1) {
			return null;
		}
		return lst.get(no);
	}
}
