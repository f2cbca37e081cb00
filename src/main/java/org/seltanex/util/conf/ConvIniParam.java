package org.seltanex.util.conf;

import org.seltanex.util.AnalysisUtil;

/**
 * パラメータ変換.
 */
public class ConvIniParam {

	/**
	 * コンストラクタ.
	 */
	private ConvIniParam() {
	}

	/**
	 * 数値に変換.
	 *
	 * @param s
	 *            対象の文字列を設定します.
	 * @return int 変換された数値が返されます. nullか数値でない場合は-1が返されます.
	 */
	public static final int getInt(String s) {
		return AnalysisUtil.convertInt(s);
	}
}
