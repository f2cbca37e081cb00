/*
 * Reads, resizes, reduces colors of and writes bitmap images using Java 2D and the JAI codec and
 * operator library. Input is wrapped as a seekable stream, decoded with the JAI "stream" operation
 * and rendered as a BufferedImage; scaling uses area averaging onto a 24-bit BGR canvas. Color
 * reduction quantizes with NeuQuant into a palette padded to a power-of-two size and maps pixels
 * onto it with error diffusion, after palette images are expanded to RGB through a lookup.
 * writeImage trims images of 32 bits or more per pixel to 24 bits and encodes JPEG, PNG or GIF.
 */
package org.seltanex.proxy.engine.mobile.image.lib;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.MemoryCacheSeekableStream;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.EncodeDescriptor;

/**
 * Holds only static methods, keeps no state between calls, and cannot be instantiated.
 */
public class BaseImageConvertor {
	/**
	 * Largest palette size getColor returns: 255, not 256.
	 */
	public static final int MAX_COLOR = 0x000000ff;

	// ルックアップ割り当て。
	private static final String LOOKUP = "Lookup";

	// ErrorDiffusion割り当て。
	private static final String ERROR_DIFFUSION = "ErrorDiffusion";

	// ErrorDiffusionのコードマッピング割り当て。
	private static final String DIFFUSION_PARAM = "colorMap";

	/**
	 * Formats are compared after trimming and lower-casing, so "JPG" and " Jpeg " both select
	 * JPEG.
	 */
	private static final String[] FORMAT_JPEG = { "jpeg", "jpg" };
	private static final String FORMAT_PNG = "png";
	private static final String FORMAT_GIF = "gif";

	// 最小値.
	private static final double MIN_RATE = 0.0;

	// 最大値.
	private static final double MAX_RATE = 1.0;

	/**
	 * プライベートコンストラクタ.
	 */
	private BaseImageConvertor() {
	}

	/**
	 * イメージを読み込み.
	 * 
	 * @param stream
	 *          入力ストリームが設定されます.
	 * @return BufferedImage 生成された内容が返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public static final BufferedImage readImage(final InputStream stream) throws IOException {
		// Non-IO failures from JAI come back as an IOException carrying only their message;
		// finally closes the seekable stream when an error struck before the explicit close.
		SeekableStream stm = null;
		RenderedOp op = null;
		BufferedImage ret = null;

		try {
			// ストリームから直接読み出しを出来るようにSeekableStreamに置き換える.
			stm = getSeekableStream(stream);
			// PlanarImage形式で書き出し.
			op = JAI.create("stream", stm);
			stm.close();
			stm = null;
			// RenderedOp形式から、BufferedImage形式に変換.
			ret = convertJaiToImage(op);
			op = null;
			return ret;
		} catch (IOException io) {
			throw io;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			if (stm != null) {
				try {
					stm.close();
				} catch (Exception e) {
				}
			}
			stm = null;
			op = null;
		}
	}

	/**
	 * フォーマットタイプを取得.
	 * 
	 * @param stream
	 *          入力ストリームが設定されます.
	 * @return String 取得されたフォーマットが返されます.
	 */
	public static final String getImageFormat(final InputStream stream) {
		String[] names = null;
		SeekableStream stm = null;
		String ret = null;
		try {
			// ストリームから直接読み出しを出来るようにSeekableStreamに置き換える.
			stm = getSeekableStream(stream);
			// Gives the first codec name that recognizes the data, or null when none does or any
			// exception occurs; it never throws.
			names = ImageCodec.getDecoderNames(stm);
			stm.close();
			stm = null;
			if (names != null && names.length > 0) {
				ret = names[0];
			} else {
				ret = null;
			}
			return ret;
		} catch (Exception e) {
			return null;
		} finally {
			if (stm != null) {
				try {
					stm.close();
				} catch (Exception e) {
				}
			}
			stm = null;
			names = null;
		}
	}

	/**
	 * 画像書き込み.
	 * 
	 * @param out
	 *          書き込み先出力ストリームが設定されます.
	 * @param image
	 *          ビットマップイメージが設定されます.
	 * @param format
	 *          フォーマットが設定されます.
	 * @param rate
	 *          JPEG書き込み時のレートを設定します.
	 * @exception IOException
	 *              IO異常.
	 */
	public static final void writeImage(final OutputStream out, BufferedImage image, String format, double rate)
			throws IOException {
		// 引数異常.
		if (out == null || image == null || format == null || format.length() <= 0) {
			// A null stream, null image or empty format is rejected before any conversion.
			throw new IOException("指定引数は不正です");
		}
		// ファイル形式を解析.
		format = format.trim().toLowerCase();

		// 32ビット以上の色深度は24ビットに丸める.
		image = convertTrimImage(image);

		// Example: rate 1.5 is clamped to 1.0 and -0.2 to 0.0; PNG and GIF ignore the rate.
		if (FORMAT_JPEG[0].equals(format) || FORMAT_JPEG[1].equals(format)) {
			// JPEG書き出し.
			if(rate <= MIN_RATE) {
				rate = MIN_RATE;
			} else if(rate >= MAX_RATE) {
				rate = MAX_RATE;
			}
			writeJPEG(out, image, rate);
		} else if (FORMAT_PNG.equals(format)) {
			// PNG書き出し.
			writePNG(out, image);
		} else if (FORMAT_GIF.equals(format)) {
			// GIF書き出し.
			writeGIF(out, image);
		} else {
			// Any format other than jpeg, jpg, png or gif is refused here.
			throw new IOException("指定フォーマット(" + format + ")は対象外です");
		}
	}

	/**
	 * 画像変換処理.
	 * 
	 * @param image
	 *          画像情報が設定されます.
	 * @param x
	 *          新しい幅が設定されます.
	 * @param y
	 *          新しい高さが設定されます.
	 * @return BufferedImage 生成されるイメージが返されます.
	 */
	public static final BufferedImage convertImage(final BufferedImage image, final int x, final int y) {
		Image im = null;
		Graphics gp = null;
		BufferedImage ret = null;
		// Returns null rather than throwing for a null image or a non-positive size.
		if (image == null || x <= 0 || y <= 0) {
			return null;
		}
		// Area averaging mixes all source pixels covered by each target pixel; drawing onto
		// TYPE_3BYTE_BGR drops alpha and palette, so the result is always 24-bit.
		im = Toolkit.getDefaultToolkit()
				.createImage(new FilteredImageSource(image.getSource(), new AreaAveragingScaleFilter(x, y)));
		ret = new BufferedImage(x, y, BufferedImage.TYPE_3BYTE_BGR);
		gp = ret.getGraphics();
		gp.drawImage(im, 0, 0, null);
		gp.dispose();

		im = null;
		gp = null;
		return ret;
	}

	/**
	 * 減色処理.
	 * 
	 * @param image
	 *          画像情報が設定されます.
	 * @param color
	 *          減色する色数(２、４、８、１６、３２、６４、１２８、２５５)が設定されます.
	 * @return BufferedImage 生成されたイメージが返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public static final BufferedImage decColorImage(final BufferedImage image, int color) throws IOException {
		IndexColorModel im = null;
		BufferedImage ret = null;
		// With fewer than 32 palette entries the target is capped at the distinct colors used and
		// the image is always requantized from RGB; example: 16 entries, 10 distinct, color 64
		// gives 10. With 32 or more it is requantized only when it uses more distinct colors than
		// requested, otherwise returned unchanged.
		if (image.getColorModel() instanceof IndexColorModel) {
			im = (IndexColorModel) image.getColorModel();
			int ucol = getUseColor(im);
			if (im.getMapSize() < 32) {
				if (ucol < color) {
					color = ucol;
				}
				return convertIndex(convertRGB(image), color);
			} else {
				if (ucol > color) {
					return convertIndex(convertRGB(image), color);
				} else {
					return image;
				}
			}
		} else {
			// True-color images are trimmed to 24 bits and quantized; images under 24 bits per
			// pixel, such as 8-bit gray, come back unreduced.
			ret = convertTrimImage(image);
			if (ret.getColorModel().getPixelSize() >= 24) {
				ret = convertIndex(ret, color);
			}
			return ret;
		}
	}

	/**
	 * JPEG形式書き込み.
	 * 
	 * @param out
	 *          書き込み先出力ストリームが設定されます.
	 * @param image
	 *          ビットマップイメージが設定されます.
	 * @param rate
	 *          画像の圧縮を行う際のレートが設定されます.
	 * @exception IOException
	 *              IO異常.
	 */
	private static final void writeJPEG(final OutputStream out, final BufferedImage image, double rate)
			throws IOException {
		JPEGEncodeParam jp = null;
		PlanarImage pi = null;
		// Palette images are expanded to RGB first; quality takes the rate as given, which
		// writeImage has clamped to 0.0-1.0.
		BufferedImage tmp = convertRGB(image);
		jp = new JPEGEncodeParam();
		jp.setQuality((float) rate);
		pi = PlanarImage.wrapRenderedImage(tmp);
		JAI.create("encode", pi, out, FORMAT_JPEG[0], jp);
		out.flush();
	}

	/**
	 * PNG形式書き込み.
	 * 
	 * @param out
	 *          書き込み先出力ストリームが設定されます.
	 * @param image
	 *          ビットマップイメージが設定されます.
	 * @exception IOException
	 *              IO異常.
	 */
	private static final void writePNG(final OutputStream out, final BufferedImage image) throws IOException {
		byte[] bin = null;
		int[] plt = null;
		ColorModel cm = null;
		IndexColorModel idx = null;
		ByteArrayOutputStream bo = null;
		PNGEncodeParam.Palette pngPal = null;
		PNGEncodeParam.RGB pngRGB = null;
		try {
			// For palette images the color map is copied as red, green, blue triples into the PNG
			// palette; the casts rely on getDefaultEncodeParam giving the Palette variant for an
			// IndexColorModel and the RGB variant otherwise.
			if ((cm = image.getColorModel()) instanceof IndexColorModel) {
				// イメージからパレットデータを取得.
				idx = (IndexColorModel) cm;
				plt = new int[idx.getMapSize() * 3];
				for (int i = 0, len = plt.length, j = 0; i < len; i += 3, j++) {
					plt[i] = idx.getRed(j);
					plt[i + 1] = idx.getGreen(j);
					plt[i + 2] = idx.getBlue(j);
				}
				idx = null;

				pngPal = (PNGEncodeParam.Palette) PNGEncodeParam.getDefaultEncodeParam(image);
				pngPal.setPalette(plt);
				plt = null;
				bo = new ByteArrayOutputStream();
				EncodeDescriptor.create(image, bo, "png", pngPal, null);
				pngPal = null;
			} else {
				pngRGB = (PNGEncodeParam.RGB) PNGEncodeParam.getDefaultEncodeParam(image);
				bo = new ByteArrayOutputStream();
				EncodeDescriptor.create(image, bo, "png", pngRGB, null);
				pngRGB = null;
			}
			// 書き込みデータを取得.
			bin = bo.toByteArray();
			bo.close();
			bo = null;
			// The image is fully encoded into memory before this write, so out receives nothing
			// when encoding fails.
			out.write(bin);
			out.flush();
			bin = null;
		} catch (IOException io) {
			throw io;
		} finally {
			if (bo != null) {
				try {
					bo.close();
				} catch (Exception e) {
				}
			}
			bin = null;
			plt = null;
			cm = null;
			idx = null;
			bo = null;
			pngPal = null;
			pngRGB = null;
		}
	}

	/**
	 * GIF形式書き込み.
	 * 
	 * @param out
	 *          書き込み先出力ストリームが設定されます.
	 * @param image
	 *          ビットマップイメージが設定されます.
	 * @exception IOException
	 *              IO異常.
	 */
	private static final void writeGIF(final OutputStream out, final BufferedImage image) throws IOException {
		GifEncoder ge = null;
		try {
			// Any non-IO exception from GifEncoder reaches the caller as an IOException with the
			// same message.
			ge = new GifEncoder(image);
			ge.write(out);
			out.flush();
		} catch (IOException io) {
			throw io;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			ge = null;
		}
	}

	/**
	 * 減色変換処理.
	 * 
	 * @param image
	 *          画像情報が設定されます.
	 * @param color
	 *          減色色数が設定されます.
	 * @return BufferedImage 変換されたBufferedImageが返されます.
	 */
	private static final BufferedImage convertIndex(final BufferedImage image, final int color) {
		ColorModel cm = null;
		LookupTableJAI lt = null;
		ParameterBlockJAI pb = null;
		PlanarImage pi = null;

		// 減色処理.
		cm = getDecPalette(image, color);

		// EDフィルタ.
		lt = getLookupTable(cm);
		// ErrorDiffusion maps each pixel to an entry of the lookup table built from the quantized
		// palette and spreads the rounding error to neighbors; the result is rendered with that
		// palette as its color model.
		pb = new ParameterBlockJAI(ERROR_DIFFUSION);
		pb.addSource(image);
		pb.setParameter(DIFFUSION_PARAM, lt);
		pi = JAI.create(ERROR_DIFFUSION, pb, null);
		return pi.getAsBufferedImage(pi.getBounds(), cm);
	}

	/**
	 * 減色処理. color数分をカラーパレットマッピングします.
	 * 
	 * @param image
	 *          処理対象のイメージが設定されます.
	 * @param color
	 *          減色の色数が設定されます.
	 * @return ColorModel ColorModelが返されます.
	 */
	private static ColorModel getDecPalette(final BufferedImage image, final int color) {
		byte[] r = null;
		byte[] g = null;
		byte[] b = null;
		byte[][] bin = null;
		ParameterBlockJAI pj = null;
		PlanarImage pi = null;
		LookupTableJAI lt = null;

		// 減色設定.
		pj = new ParameterBlockJAI("ColorQuantizer");
		// NeuQuant builds a palette of at most color entries, read back from the "LUT" property of
		// the result.
		pj.addSource(image);
		pj.setParameter("quantizationAlgorithm", ColorQuantizerDescriptor.NEUQUANT);
		pj.setParameter("maxColorNum", color);
		pi = JAI.create("ColorQuantizer", pj, null);
		lt = (LookupTableJAI) pi.getProperty("LUT");
		bin = lt.getByteData();

		// カラーを適性化する.
		final int len = lt.getNumEntries();
		// The entry count is rounded up by getColor and extra slots stay zero, i.e. black;
		// example: 20 entries give max 32 and getBits(32) = 5, with entries 20-31 black.
		final int max = getColor(len);
		r = new byte[max];
		g = new byte[max];
		b = new byte[max];
		for (int i = 0; i < len; i++) {
			r[i] = bin[0][i];
			g[i] = bin[1][i];
			b[i] = bin[2][i];
		}
		// 今回だけインデックスカラーになってしまうので、コンバートする.
		return new IndexColorModel(getBits(max), max, r, g, b);
	}

	/**
	 * インデックスカラーからRGBになるようにコンバートする.
	 * 
	 * @param image
	 *          インデックスカラーのBufferedImageが設定されます.
	 * @return BufferedImage BufferedImageが返されます.
	 */
	private static final BufferedImage convertRGB(final BufferedImage image) {
		byte[][] dat = null;
		LookupTableJAI lt = null;
		IndexColorModel cm = null;
		BufferedImage ret = null;
		// 変換されるだけで、BufferedImageに変換する.
		// なのでトゥルーカラー情報があるとRGBに戻ってしまう.
		if (image.getColorModel() instanceof IndexColorModel) {
			// The palette's red, green and blue arrays form a three-band table, so Lookup turns
			// each index into its RGB value; non-palette images are returned as the same instance.
			cm = (IndexColorModel) image.getColorModel();
			int col = cm.getMapSize();
			dat = new byte[3][col];
			cm.getReds(dat[0]);
			cm.getGreens(dat[1]);
			cm.getBlues(dat[2]);
			lt = new LookupTableJAI(dat);
			ret = JAI.create(LOOKUP, image, lt).getAsBufferedImage();
		} else {
			ret = image;
		}
		return ret;
	}

	/**
	 * 色深度が２４ビットを超える場合は、削減する.
	 * 
	 * @param image
	 *          対象のBufferedImageが設定されます.
	 * @return BufferedImage ２４ビットに丸められたBufferedImageが返されます.
	 */
	private static final BufferedImage convertTrimImage(final BufferedImage image) {
		Graphics gp = null;
		BufferedImage ret = null;
		// Only images of 32 bits or more per pixel are redrawn onto a 24-bit BGR canvas, which
		// discards alpha; smaller ones are returned unchanged.
		if (image.getColorModel().getPixelSize() >= 32) {
			ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			gp = ret.createGraphics();
			gp.drawImage(image, 0, 0, null);
			gp.dispose();
		} else {
			ret = image;
		}
		return ret;
	}

	/**
	 * 使用可能なカラー数を取得する.
	 * 
	 * @param im
	 *          画像情報(IndexColorModel)を設定します.
	 * @return int カラーの有効数を取得します.
	 */
	private static final int getUseColor(final IndexColorModel im) {
		HashSet<Integer> hs = null;
		// Counts distinct RGB values in the palette, ignoring alpha; example: entries red, red,
		// blue give 2.
		int sz = im.getMapSize();
		hs = new HashSet<Integer>(sz);
		int col;
		for (int i = 0; i < sz; i++) {
			col = ((im.getRed(i) << 16) & 0xff0000) | ((im.getGreen(i) << 8) & 0xff00)
					| (im.getBlue(i) & 0xff);
			hs.add(new Integer(col));
		}
		return hs.size();
	}

	/**
	 * ルックアップテーブルの取得.
	 * 
	 * @param model
	 *          ColorModelが設定されます.
	 * @return LookupTableJAI ルックアップテーブルが返されます.
	 */
	private static final LookupTableJAI getLookupTable(final ColorModel model) {
		byte[][] dat = null;
		// The cast requires an IndexColorModel, which getDecPalette always builds.
		int color = ((IndexColorModel) model).getMapSize();
		dat = new byte[3][color];
		for (int i = 0; i < color; i++) {
			dat[0][i] = (byte) model.getRed(i);
			dat[1][i] = (byte) model.getGreen(i);
			dat[2][i] = (byte) model.getBlue(i);
		}
		return new LookupTableJAI(dat);
	}

	/**
	 * 色数から実際のビットカラー数を取得までの処理.
	 * 
	 * @param col
	 *          色数が設定されます.
	 * @return int カラー数(MAX_COLOR以下の数値)が返されます.
	 */
	private static int getColor(final int col) {
		// Rounds a color count up to the next power of two capped at MAX_COLOR; example: 5 gives
		// 8, 33 gives 64, 200 gives 255, and 1 or less gives 1.
		if (col > 128) {
			return MAX_COLOR;
		}
		if (col > 64) {
			return 128;
		}
		if (col > 32) {
			return 64;
		}
		if (col > 16) {
			return 32;
		}
		if (col > 8) {
			return 16;
		}
		if (col > 4) {
			return 8;
		}
		if (col > 2) {
			return 4;
		}
		if (col == 2) {
			return 2;
		}
		return 1;
	}

	/**
	 * カラーbit数を取得.
	 * 
	 * @param col
	 *          カラー数が設定されます.
	 * @return int 1〜8までの値が返されます.
	 */
	private static int getBits(final int col) {
		// Gives the bits needed to index col entries; example: 255 gives 8, 32 gives 5, 33 gives
		// 6, and 2 or less gives 1.
		if (col > 128) {
			return 8;
		}
		if (col > 64) {
			return 7;
		}
		if (col > 32) {
			return 6;
		}
		if (col > 16) {
			return 5;
		}
		if (col > 8) {
			return 4;
		}
		if (col > 4) {
			return 3;
		}
		if (col > 2) {
			return 2;
		}
		return 1;
	}

	/**
	 * RenderedOp形式からBufferedImage形式に変換.
	 * 
	 * @param in
	 *          変換対象のRenderedOpが設定されます.
	 * @return BufferedImage BufferedImageが返されます.
	 */
	private static final BufferedImage convertJaiToImage(final RenderedOp in) {
		// A null operation yields null; otherwise the image is rendered at this point.
		if (in != null) {
			return in.getAsBufferedImage();
		}
		return null;
	}

	/**
	 * SeekableStreamを取得.
	 * 
	 * @param stream
	 *          入力ストリームが設定されます.
	 * @return SeekableStream シークが可能なストリームが設定されます.
	 */
	private static final SeekableStream getSeekableStream(final InputStream stream) throws Exception {
		SeekableStream ret = null;
		// An already seekable stream is used directly; any other is wrapped so data read from it
		// is kept in memory and can be revisited.
		if (stream instanceof SeekableStream) {
			ret = (SeekableStream) stream;
		} else {
			ret = new MemoryCacheSeekableStream(stream);
		}
		return ret;
	}
}
