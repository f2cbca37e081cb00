/*
 * Parses INI text into a Config, one line at a time. Blank lines and lines starting with # or ;
 * are skipped. A bracketed line selects its section in Config, creating it if needed. A key=value
 * line appends its value to that key's list, in file order.
 */
package org.seltanex.util.conf;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * INIファイル読み込み.
 */
public class ReadIni {

	/**
	 * コンストラクタ.
	 */
	private ReadIni() {
	}

	/**
	 * INI形式の内容を解析してコンフィグに設定.
	 *
	 * @param conf
	 *            設定先のコンフィグを設定します.
	 * @param r
	 *            読み込み元を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void analisys(Config conf, BufferedReader r) throws Exception {
		if (conf == null || r == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Stays null until the first section header, so key=value lines before any header are
		// dropped.
		LinkedHashMap<String, ArrayList<String>> section = null;
		String line;
		int p;
		while ((line = r.readLine()) != null) {
			// 空行とコメント行は読み飛ばす.
			if ((line = line.trim()).length() <= 0 || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			// セクション開始.
			if (line.startsWith("[") && line.endsWith("]")) {
				section = conf.section(line.substring(1, line.length() - 1).trim());
			}
			// key=value(同じキーの場合は値を追加).
			else if (section != null && (p = line.indexOf("=")) > 0) {
				// p > 0 rejects lines that start with "=". A repeated key, such as "a=x" then
				// "a=y", yields the list ["x", "y"].
				String key = line.substring(0, p).trim();
				ArrayList<String> lst = section.get(key);
				if (lst == null) {
					lst = new ArrayList<String>();
					section.put(key, lst);
				}
				lst.add(line.substring(p + 1).trim());
			}
		}
	}
}
