// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * 演算結果の画像.
 */
public class RenderedOp extends PlanarImage {
	/**
	 * コンストラクタ.
	 * 
	 * @param image
	 *          画像が設定されます.
	 * @param lut
	 *          LUTプロパティ(無い場合はnull)が設定されます.
	 */
	RenderedOp(final BufferedImage image, final LookupTableJAI lut) {
		super(image, lut);
	}
}
