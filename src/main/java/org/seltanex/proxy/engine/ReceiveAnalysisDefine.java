/*
 * Decides whether a response is read in full so it can be analysed: HTML and plain text always
 * qualify, and any other type is left to the image converter's own check.
 */
package org.seltanex.proxy.engine;

import org.seltanex.proxy.engine.mobile.image.ConvertImage;

/**
 * 受信内容を全て読み込んで解析(変換)するかの定義.
 */
public class ReceiveAnalysisDefine {
	/** 解析対象のコンテンツタイプ(画像は変換対象のもの). **/
	private static final String[] ANALYSIS = new String[] {
		"text/html", "text/plain"
	};

	/**
	 * コンストラクタ.
	 */
	private ReceiveAnalysisDefine() {
	}

	/**
	 * 解析対象のコンテンツタイプかチェック.
	 * 
	 * @param contentType
	 *            コンテンツタイプを設定します.
	 * @return boolean [true]の場合、全て受信して解析します.
	 */
	public static final boolean isAnalysis(String contentType) {
		// Null or blank types are never analysed, and trimming first lets " text/html" still
		// match.
		if (contentType == null || (contentType = contentType.trim()).length() <= 0) {
			return false;
		}
		contentType = contentType.toLowerCase();
		for (int i = 0; i < ANALYSIS.length; i++) {
			// This is a prefix match on the lowercased type, so "text/html; charset=UTF-8" counts.
			if (contentType.startsWith(ANALYSIS[i])) {
				return true;
			}
		}
		return ConvertImage.isExecution(contentType);
	}
}
