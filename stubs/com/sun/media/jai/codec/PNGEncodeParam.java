// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * PNG書き込みパラメータ.
 */
public abstract class PNGEncodeParam {
	/**
	 * 画像に合うパラメータを取得.
	 * 
	 * @param image
	 *          書き込む画像が設定されます.
	 * @return PNGEncodeParam パレット画像はPalette、それ以外はRGBが返されます.
	 */
	public static PNGEncodeParam getDefaultEncodeParam(final BufferedImage image) {
		if (image.getColorModel() instanceof IndexColorModel) {
			return new Palette();
		}
		return new RGB();
	}

	/**
	 * パレット画像のパラメータ.
	 */
	public static class Palette extends PNGEncodeParam {
		// パレット(r, g, bの順).
		private int[] palette = null;

		/**
		 * パレットを設定.
		 * 
		 * @param rgb
		 *          r, g, bの順に並んだパレットが設定されます.
		 */
		public void setPalette(final int[] rgb) {
			palette = rgb;
		}

		/**
		 * パレットを取得.
		 * 
		 * @return int[] r, g, bの順に並んだパレットが返されます.
		 */
		public int[] getPalette() {
			return palette;
		}
	}

	/**
	 * RGB画像のパラメータ.
	 */
	public static class RGB extends PNGEncodeParam {
	}
}
