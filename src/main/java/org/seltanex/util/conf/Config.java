package org.seltanex.util.conf;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.seltanex.util.AnalysisUtil;

/**
 * コンフィグ情報.
 * セクション毎のキーに対して、ファイル順の値の一覧を保持します.
 */
public class Config {

	/** セクション一覧. **/
	private final LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> sections =
		new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>();

	/**
	 * セクションを取得(存在しない場合は作成).
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @return LinkedHashMap<String, ArrayList<String>> セクションのキー一覧が返されます.
	 */
	LinkedHashMap<String, ArrayList<String>> section(String section) {
		LinkedHashMap<String, ArrayList<String>> ret = sections.get(section);
		if (ret == null) {
			ret = new LinkedHashMap<String, ArrayList<String>>();
			sections.put(section, ret);
		}
		return ret;
	}

	/**
	 * 値の一覧を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @return ArrayList<String> 値の一覧が返されます. 存在しない場合はnullが返されます.
	 */
	private ArrayList<String> values(String section, String key) {
		LinkedHashMap<String, ArrayList<String>> sec = sections.get(section);
		return (sec == null) ? null : sec.get(key);
	}

	/**
	 * 値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            何番目の値かを設定します.
	 * @return String 値が返されます. 存在しない場合はnullが返されます.
	 */
	public String get(String section, String key, int no) {
		ArrayList<String> lst = values(section, key);
		if (lst == null || no < 0 || no >= lst.size()) {
			return null;
		}
		return lst.get(no);
	}

	/**
	 * 全ての値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @return String[] 値の一覧が返されます. 存在しない場合はnullが返されます.
	 */
	public String[] getAll(String section, String key) {
		ArrayList<String> lst = values(section, key);
		return (lst == null) ? null : lst.toArray(new String[0]);
	}

	/**
	 * 値の数を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @return int 値の数が返されます.
	 */
	public int size(String section, String key) {
		ArrayList<String> lst = values(section, key);
		return (lst == null) ? 0 : lst.size();
	}

	/**
	 * セクションの存在チェック.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @return boolean [true]の場合、セクションが存在します.
	 */
	public boolean isSection(String section) {
		return sections.containsKey(section);
	}

	/**
	 * セクション名一覧を取得.
	 *
	 * @return Object[] セクション名の一覧が返されます.
	 */
	public Object[] getSections() {
		return sections.keySet().toArray();
	}

	/**
	 * セクションのキー名一覧を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @return String[] キー名の一覧が返されます. セクションが存在しない場合はnullが返されます.
	 */
	public String[] getKeys(String section) {
		LinkedHashMap<String, ArrayList<String>> sec = sections.get(section);
		return (sec == null) ? null : sec.keySet().toArray(new String[0]);
	}

	/**
	 * 数値で値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            何番目の値かを設定します.
	 * @return Integer 値が返されます. 存在しないか数値でない場合は-1が返されます.
	 */
	public Integer getInt(String section, String key, int no) {
		return AnalysisUtil.convertInt(get(section, key, no));
	}

	/**
	 * booleanで値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            何番目の値かを設定します.
	 * @return boolean 値が[true]の場合のみtrueが返されます.
	 */
	public boolean getBoolean(String section, String key, int no) {
		return "true".equalsIgnoreCase(get(section, key, no));
	}

	/**
	 * アドレスで値を取得.
	 *
	 * @param section
	 *            セクション名を設定します.
	 * @param key
	 *            キー名を設定します.
	 * @param no
	 *            何番目の値かを設定します.
	 * @return InetAddress アドレスが返されます. 存在しないか解決できない場合はnullが返されます.
	 */
	public InetAddress getInetAddress(String section, String key, int no) {
		String s = get(section, key, no);
		try {
			return (s == null) ? null : InetAddress.getByName(s);
		} catch (Exception e) {
			return null;
		}
	}
}
