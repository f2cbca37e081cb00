/*
 * Loads the device table once, at construction, from a UTF-8 INI file. Each section is a carrier,
 * and each key is a User-Agent prefix whose value lists model, type, width, height and supported
 * formats. A lookup picks the longest prefix that the trimmed User-Agent starts with, or null for
 * blank or unmatched agents.
 */
package org.seltanex.proxy.engine.mobile.carrier;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.util.StringUtil;
import org.seltanex.util.conf.Config;
import org.seltanex.util.conf.ReadIni;

/**
 * 携帯キャリア定義.
 * 
 * キャリア名のセクションに[User-Agentの先頭=機種,タイプ,横,縦,対応形式...]を定義します.
 */
public class CarrierConfig {

	/** configファイルパス. **/
	private static final String CONF = "./conf/carrier/carrier.conf";

	// User-Agentの先頭に対する端末情報.
	private HashMap<String, MobileData> agents = null;

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public CarrierConfig() throws Exception {
		Config conf = new Config();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(CONF),
				"UTF8"));
		try {
			// conf読み込み.
			ReadIni.analisys(conf, br);
		} finally {
			br.close();
		}
		this.agents = new HashMap<String, MobileData>();
		Object[] sections = conf.getSections();
		for (int i = 0; i < sections.length; i++) {
			String carrier = (String) sections[i];
			String[] keys = conf.getKeys(carrier);
			for (int j = 0; j < keys.length; j++) {
				// 機種,タイプ,横,縦,対応形式.
				ArrayList<String> lst = StringUtil.cutString(conf.get(carrier, keys[j], 0), ", \t");
				// The first four values are positional and must be present, with width and height
				// numeric, or construction throws. The format flags match exact names anywhere in
				// the list. A key repeated in a later-read section replaces the earlier entry.
				this.agents.put(keys[j], new MobileData(carrier, lst.get(0), lst.get(1), Integer
						.parseInt(lst.get(2)), Integer.parseInt(lst.get(3)), lst.contains("jpeg"), lst
						.contains("gif"), lst.contains("png"), lst.contains("flash")));
			}
		}
	}

	/**
	 * User-Agentから端末情報を取得.
	 * 
	 * 一番長く一致したUser-Agentの先頭の端末情報が返されます.
	 * 
	 * @param userAgent
	 *            User-Agentを設定します.
	 * @return MobileData 端末情報が返されます. PCの場合はnullが返されます.
	 */
	public MobileData getAgent(String userAgent) {
		if (userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			return null;
		}
		MobileData ret = null;
		int max = 0;
		for (Map.Entry<String, MobileData> e : this.agents.entrySet()) {
			// Example: with keys "DoCoMo" and "DoCoMo/2.0", the agent "DoCoMo/2.0 P903i" matches
			// both and keeps the longer one.
			if (e.getKey().length() > max && userAgent.startsWith(e.getKey())) {
				ret = e.getValue();
				max = e.getKey().length();
			}
		}
		return ret;
	}
}
