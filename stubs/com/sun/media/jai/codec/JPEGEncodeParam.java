// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package com.sun.media.jai.codec;

/**
 * JPEG書き込みパラメータ.
 */
public class JPEGEncodeParam {
	// 画質(0.0〜1.0).
	private float quality = 0.75f;

	/**
	 * 画質を設定.
	 * 
	 * @param quality
	 *          画質(0.0〜1.0)が設定されます.
	 */
	public void setQuality(final float quality) {
		this.quality = quality;
	}

	/**
	 * 画質を取得.
	 * 
	 * @return float 画質(0.0〜1.0)が返されます.
	 */
	public float getQuality() {
		return quality;
	}
}
