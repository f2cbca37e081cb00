// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package javax.media.jai;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 画像演算. javax.imageioとjava.awt.imageで処理します.
 */
public final class JAI {
	// 誤差を配る先(右、左下、下、右下)と重み(/16).
	private static final int[][] FS = { { 1, 0, 7 }, { -1, 1, 3 }, { 0, 1, 5 }, { 1, 1, 1 } };

	/**
	 * プライベートコンストラクタ.
	 */
	private JAI() {
	}

	/**
	 * "stream": ストリームから画像を読み込み.
	 * 
	 * @param name
	 *          演算名が設定されます.
	 * @param stream
	 *          入力ストリームが設定されます.
	 * @return RenderedOp 読み込まれた画像(読めない形式の場合は画像がnull)が返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public static RenderedOp create(final String name, final SeekableStream stream) throws IOException {
		// The name argument is ignored, so any operation name reads the stream with ImageIO. Real
		// JAI looks the operation up by its name.
		return new RenderedOp(ImageIO.read(stream), null);
	}

	/**
	 * "Lookup": インデックスカラー画像をテーブルでRGB画像に変換.
	 * 
	 * @param name
	 *          演算名が設定されます.
	 * @param src
	 *          インデックスカラー画像が設定されます.
	 * @param table
	 *          ルックアップテーブルが設定されます.
	 * @return RenderedOp RGB画像が返されます.
	 */
	public static RenderedOp create(final String name, final BufferedImage src, final LookupTableJAI table) {
		final byte[][] lut = table.getByteData();
		final BufferedImage ret = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				final int k = src.getRaster().getSample(x, y, 0);
				ret.setRGB(x, y, (lut[0][k] & 0xff) << 16 | (lut[1][k] & 0xff) << 8 | (lut[2][k] & 0xff));
			}
		}
		return new RenderedOp(ret, null);
	}

	/**
	 * "encode": JPEG書き込み.
	 * 
	 * @param name
	 *          演算名が設定されます.
	 * @param src
	 *          画像が設定されます.
	 * @param out
	 *          出力ストリームが設定されます.
	 * @param format
	 *          形式名("jpeg")が設定されます.
	 * @param param
	 *          画質が設定されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public static void create(final String name, final PlanarImage src, final OutputStream out,
			final String format, final JPEGEncodeParam param) throws IOException {
		// Only the first ImageIO writer and the quality from JPEGEncodeParam are used, and the
		// name is ignored. The encoder is chosen from the format argument rather than from the
		// operation name.
		final ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
		final ImageOutputStream io = ImageIO.createImageOutputStream(out);
		try {
			final ImageWriteParam wp = w.getDefaultWriteParam();
			wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionQuality(param.getQuality());
			w.setOutput(io);
			w.write(null, new IIOImage(src.image, null, null), wp);
		} finally {
			io.close();
			w.dispose();
		}
	}

	/**
	 * "ColorQuantizer" (maxColorNum): 減色パレットをLUTプロパティに持つ画像(画素は元のまま)を取得.
	 * "ErrorDiffusion" (colorMap): パレットへ誤差拡散した、パレット番号の画像を取得.
	 * 
	 * @param name
	 *          演算名が設定されます.
	 * @param pb
	 *          元画像とパラメータが設定されます.
	 * @param hints
	 *          使いません.
	 * @return RenderedOp 演算結果が返されます.
	 */
	public static RenderedOp create(final String name, final ParameterBlockJAI pb, final RenderingHints hints) {
		// Only ColorQuantizer and ErrorDiffusion are handled, and only the maxColorNum and
		// colorMap parameters are read. Any other name throws IllegalArgumentException.
		final BufferedImage src = (BufferedImage) pb.getSource(0);
		if ("ColorQuantizer".equals(name)) {
			return new RenderedOp(src, quantize(src, (Integer) pb.getObjectParameter("maxColorNum")));
		} else if ("ErrorDiffusion".equals(name)) {
			return new RenderedOp(diffuse(src, (LookupTableJAI) pb.getObjectParameter("colorMap")), null);
		}
		throw new IllegalArgumentException("引数は不正です");
	}

	/**
	 * メディアンカットで画像の色から最大max色のパレットを作成.
	 * 
	 * @param src
	 *          画像が設定されます.
	 * @param max
	 *          最大色数が設定されます.
	 * @return LookupTableJAI パレットが返されます.
	 */
	private static LookupTableJAI quantize(final BufferedImage src, final int max) {
		final List<int[]> boxes = new ArrayList<int[]>();
		boxes.add(src.getRGB(0, 0, src.getWidth(), src.getHeight(), null, 0, src.getWidth()));
		while (boxes.size() < max) {
			// 成分の幅が最も広い箱を探す.
			int box = -1;
			int shift = 0;
			int width = 0;
			for (int i = 0; i < boxes.size(); i++) {
				for (int s = 0; s <= 16; s += 8) {
					int lo = 255;
					int hi = 0;
					for (int p : boxes.get(i)) {
						lo = Math.min(lo, p >> s & 0xff);
						hi = Math.max(hi, p >> s & 0xff);
					}
					if (hi - lo > width) {
						box = i;
						shift = s;
						width = hi - lo;
					}
				}
			}
			// 全ての箱が単色.
			if (box <= -1) {
				break;
			}
			// その成分の中央値で二つに分ける(両方に画素が残るようにする).
			final int[] px = boxes.remove(box);
			final int[] hist = new int[256];
			for (int p : px) {
				hist[p >> shift & 0xff]++;
			}
			int hi = 255;
			while (hist[hi] <= 0) {
				hi--;
			}
			int mid = 0;
			int low = hist[0];
			while (low * 2 < px.length && mid < hi - 1) {
				low += hist[++mid];
			}
			final int[] a = new int[low];
			final int[] b = new int[px.length - low];
			int ia = 0;
			int ib = 0;
			for (int p : px) {
				if ((p >> shift & 0xff) <= mid) {
					a[ia++] = p;
				} else {
					b[ib++] = p;
				}
			}
			boxes.add(a);
			boxes.add(b);
		}
		// 箱ごとの平均色をパレットとする.
		final byte[][] lut = new byte[3][boxes.size()];
		for (int i = 0; i < boxes.size(); i++) {
			final int[] px = boxes.get(i);
			for (int c = 0; c < 3; c++) {
				long sum = 0;
				for (int p : px) {
					sum += p >> (16 - c * 8) & 0xff;
				}
				lut[c][i] = (byte) (sum / px.length);
			}
		}
		return new LookupTableJAI(lut);
	}

	/**
	 * Floyd-Steinbergの誤差拡散でパレットの番号に置き換える.
	 * 
	 * @param src
	 *          画像が設定されます.
	 * @param table
	 *          パレットが設定されます.
	 * @return BufferedImage パレット番号の画像が返されます.
	 */
	private static BufferedImage diffuse(final BufferedImage src, final LookupTableJAI table) {
		final byte[][] lut = table.getByteData();
		final int len = table.getNumEntries();
		final int w = src.getWidth();
		final int h = src.getHeight();
		final BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, len, lut[0], lut[1], lut[2]));
		final WritableRaster out = ret.getRaster();
		// 画素ごとのr, g, b(誤差を足していく).
		final int[] px = src.getRGB(0, 0, w, h, null, 0, w);
		final int[] v = new int[px.length * 3];
		for (int i = 0; i < v.length; i++) {
			v[i] = px[i / 3] >> (16 - i % 3 * 8) & 0xff;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int i = (y * w + x) * 3;
				for (int c = 0; c < 3; c++) {
					v[i + c] = Math.max(0, Math.min(255, v[i + c]));
				}
				// 最も近いパレット色を選ぶ.
				int best = 0;
				int bestDist = Integer.MAX_VALUE;
				for (int k = 0; k < len; k++) {
					int dist = 0;
					for (int c = 0; c < 3; c++) {
						final int d = v[i + c] - (lut[c][k] & 0xff);
						dist += d * d;
					}
					if (dist < bestDist) {
						best = k;
						bestDist = dist;
					}
				}
				out.setSample(x, y, 0, best);
				// 誤差を周りへ配る.
				for (int[] f : FS) {
					final int xx = x + f[0];
					final int yy = y + f[1];
					if (xx >= 0 && xx < w && yy < h) {
						for (int c = 0; c < 3; c++) {
							v[(yy * w + xx) * 3 + c] += (v[i + c] - (lut[c][best] & 0xff)) * f[2] / 16;
						}
					}
				}
			}
		}
		return ret;
	}
}
