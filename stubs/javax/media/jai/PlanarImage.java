// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * 画像.
 */
public class PlanarImage {
	// 画像.
	final BufferedImage image;

	// LUTプロパティ.
	final LookupTableJAI lut;

	/**
	 * コンストラクタ.
	 * 
	 * @param image
	 *          画像が設定されます.
	 * @param lut
	 *          LUTプロパティ(無い場合はnull)が設定されます.
	 */
	PlanarImage(final BufferedImage image, final LookupTableJAI lut) {
		this.image = image;
		this.lut = lut;
	}

	/**
	 * 画像を包む.
	 * 
	 * @param image
	 *          画像が設定されます.
	 * @return PlanarImage 画像を包んだものが返されます.
	 */
	public static PlanarImage wrapRenderedImage(final BufferedImage image) {
		return new PlanarImage(image, null);
	}

	/**
	 * BufferedImageを取得.
	 * 
	 * @return BufferedImage 画像が返されます.
	 */
	public BufferedImage getAsBufferedImage() {
		return image;
	}

	/**
	 * 指定範囲を指定カラーモデルのBufferedImageで取得.
	 * 
	 * @param bounds
	 *          範囲が設定されます.
	 * @param cm
	 *          画素値に合うカラーモデルが設定されます.
	 * @return BufferedImage 画像が返されます.
	 */
	public BufferedImage getAsBufferedImage(final Rectangle bounds, final ColorModel cm) {
		return new BufferedImage(cm, image.getRaster().createWritableChild(bounds.x, bounds.y, bounds.width,
				bounds.height, 0, 0, null), false, null);
	}

	/**
	 * 画像の範囲を取得.
	 * 
	 * @return Rectangle 範囲が返されます.
	 */
	public Rectangle getBounds() {
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * プロパティを取得.
	 * 
	 * @param name
	 *          プロパティ名("LUT"のみ)が設定されます.
	 * @return Object 値(無い場合はnull)が返されます.
	 */
	public Object getProperty(final String name) {
		return "LUT".equals(name) ? lut : null;
	}
}
