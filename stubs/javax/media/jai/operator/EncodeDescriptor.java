// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai.operator;

import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 画像書き込み演算の定義.
 */
public class EncodeDescriptor {
	/**
	 * プライベートコンストラクタ.
	 */
	private EncodeDescriptor() {
	}

	/**
	 * PNG書き込み. パレットのパラメータの場合は、そのパレットで書き込みます.
	 * 
	 * @param image
	 *          画像が設定されます.
	 * @param out
	 *          出力ストリームが設定されます.
	 * @param format
	 *          形式名("png")が設定されます.
	 * @param param
	 *          書き込みパラメータが設定されます.
	 * @param hints
	 *          使いません.
	 * @exception IOException
	 *              IO例外.
	 */
	public static void create(BufferedImage image, final OutputStream out, final String format,
			final PNGEncodeParam param, final RenderingHints hints) throws IOException {
		if (param instanceof PNGEncodeParam.Palette) {
			final int[] plt = ((PNGEncodeParam.Palette) param).getPalette();
			final int len = plt.length / 3;
			final byte[] r = new byte[len];
			final byte[] g = new byte[len];
			final byte[] b = new byte[len];
			for (int i = 0; i < len; i++) {
				r[i] = (byte) plt[i * 3];
				g[i] = (byte) plt[i * 3 + 1];
				b[i] = (byte) plt[i * 3 + 2];
			}
			image = new BufferedImage(new IndexColorModel(image.getColorModel().getPixelSize(), len, r, g, b),
					image.getRaster(), false, null);
		}
		// Unlike JAI, whose encode create returns a RenderedOp, this stub returns nothing, writes
		// through ImageIO, and throws IOException when ImageIO has no writer for the format.
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("指定フォーマット(" + format + ")で書き込めません");
		}
	}
}
