/*
 * Multi-valued map from a string key to an ordered list of objects, with the map created on the
 * first insert. add appends to the key's list, while set replaces the list with a single value. A
 * null value is stored as a NullObjectHeader placeholder, so it takes a position and counts in
 * size(key). get returns null for a placeholder, a missing key or an out-of-range index alike.
 */
package org.seltanex.proxy.engine.net.http;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Http のパラメータ.
 */
public class HttpParams {
	/**
	 * Stays null until the first add or set, and every reader treats null as empty.
	 */
	private HashMap<String, ArrayList<Object>> params = null;

	/**
	 * コンストラクタ.
	 */
	public HttpParams() {
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		params = null;
	}

	/**
	 * パラメータを追加.
	 *
	 * @param key
	 * @param value
	 */
	public void add(String key, Object value) {
		push(false, key, value);
	}

	/**
	 * パラメータを設定.
	 *
	 * @param key
	 * @param value
	 */
	public void set(String key, Object value) {
		push(true, key, value);
	}

	/**
	 * 情報をセット.
	 *
	 * @param f
	 * @param key
	 * @param value
	 */
	private void push(boolean f, String key, Object value) {
		Object val = null;
		// Key項目が存在しない場合.
		if (key == null) {
			// Null keys are ignored, so the map never holds a null key.
			return;
		}
		// パラメータ情報が無い場合に新規作成.
		if (params == null) {
			params = new HashMap<String, ArrayList<Object>>();
		}
		// 値情報がNULLの場合.
		if (value == null) {
			val = new NullObjectHeader();
		} else {
			val = value;
		}
		// 新規情報を挿入します.
		if (f) {
			// set discards any earlier values for the key.
			ArrayList<Object> lst = new ArrayList<Object>();
			lst.add(val);
			params.put(key, lst);
		}
		// キーに対して情報を追加します.
		else {
			ArrayList<Object> lst = params.get(key);
			if (lst == null) {
				lst = new ArrayList<Object>();
				params.put(key, lst);
			}
			lst.add(val);
		}
	}

	/**
	 * 指定キーを削除.
	 *
	 * @param key
	 */
	public void remove(String key) {
		if (key == null || params == null) {
			return;
		}
		params.remove(key);
	}

	/**
	 * 対象キーから削除.
	 *
	 * @param key
	 * @param no
	 */
	public void remove(String key, int no) {
		if (key == null || params == null || no < 0) {
			return;
		}
		ArrayList<Object> lst = params.get(key);
		// An index past the end of the list is ignored.
		if (lst == null || lst.size() <= no) {
			return;
		}
		lst.remove(no);
		// Removing a key's last value removes the key itself. For example, remove(key, 0) on a
		// one-value key makes isKey false and lowers size() by one.
		if (lst.size() <= 0) {
			params.remove(key);
		}
	}

	/**
	 * 対象要素を取得.
	 *
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		return get(key, 0);
	}

	/**
	 * 対象要素を取得.
	 *
	 * @param key
	 * @param no
	 * @return
	 */
	public Object get(String key, int no) {
		if (key == null || params == null || no < 0) {
			return null;
		}
		ArrayList<Object> lst = params.get(key);
		if (lst == null || lst.size() <= no) {
			return null;
		}
		Object ret = lst.get(no);
		// A placeholder reads back as null, so get cannot tell a stored null from an absent value.
		// size(key) can.
		if (ret == null || ret instanceof NullObjectHeader) {
			return null;
		}
		return ret;
	}

	/**
	 * 設定キーのサイズを取得.
	 *
	 * @return
	 */
	public int size() {
		return params == null ? 0 : params.size();
	}

	/**
	 * 対象キーの要素数を取得.
	 *
	 * @param key
	 * @return
	 */
	public int size(String key) {
		if (key == null || params == null) {
			return 0;
		}
		ArrayList<Object> lst = params.get(key);
		if (lst == null) {
			return 0;
		}
		return lst.size();
	}

	/**
	 * キー情報を取得.
	 *
	 * @return
	 */
	public String[] getKeys() {
		// Returns null rather than an empty array when there are no keys. The order follows the
		// HashMap and is unspecified.
		if (params == null || params.size() <= 0) {
			return null;
		}
		Object[] keys = params.keySet().toArray();
		if (keys == null) {
			return null;
		}
		int len = keys.length;
		String[] ret = new String[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (String) keys[i];
		}
		return ret;
	}

	/**
	 * キーチェック.
	 *
	 * @param key
	 * @return
	 */
	public boolean isKey(String key) {
		if (params == null) {
			return false;
		}
		// Returns true even when all of a key's values are null placeholders.
		return params.get(key) != null;
	}
}
