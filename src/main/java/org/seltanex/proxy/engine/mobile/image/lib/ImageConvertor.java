/*
 * Loads images from a file path or an InputStream into ImageInfo holders, writes them back out in
 * a chosen format and quality, and resizes or reduces colors in place. Decoding, encoding and
 * pixel work go to BaseImageConvertor. This class adds the argument checks, the opening and
 * closing of file streams, and the quality clamp. The file-name overloads open a buffered stream,
 * pass it to the matching stream overload and close it themselves, while the stream overloads
 * leave closing to the caller.
 */
package org.seltanex.proxy.engine.mobile.image.lib;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * イメージ操作関連のコンバータ.
 */
public class ImageConvertor {
	// DEFAULTの圧縮率.
	private static final int DEFAULT_RATE = 75;

	// 最小の圧縮率.
	private static final int MIN_RATE = 35;
	
	// 最大の圧縮率.
	private static final int MAX_RATE = 100;

	// DEFAULTのイメージタイプ.
	private static final String DEFAULT_TYPE = "JPEG";

	/** JPEGを指定. **/
	public static final String JPEG_TYPE = "JPEG";

	/** GIFを指定. **/
	public static final String GIF_TYPE = "GIF";

	/** PNGを指定. **/
	public static final String PNG_TYPE = "PNG";

	/**
	 * The private constructor blocks instantiation, so the class is used only through its static
	 * methods.
	 */
	private ImageConvertor() {
	}

	/**
	 * ファイルからイメージ読み込み.
	 *
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static final ImageInfo loadImage(String name) throws IOException {
		// The name is trimmed before the length check, so a whitespace-only name is rejected, and
		// the trimmed name is the one opened.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IOException("指定ファイル名は不正です");
		}
		// If the file cannot be opened, FileInputStream throws before the try block, so there is
		// nothing to close in that case.
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream(name));
		ImageInfo ret;
		try {
			ret = loadImage(stream);
			// Closing on success and then nulling the variable makes the finally block skip a
			// second close. On failure the finally block closes the stream and swallows any close
			// error, so the read error is the one that propagates.
			stream.close();
			stream = null;
		} catch (IOException io) {
			throw io;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * ストリームからイメージを読み込み.
	 *
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static final ImageInfo loadImage(InputStream stream) throws IOException {
		if (stream == null) {
			throw new IOException("指定ストリーム条件は不正です");
		}
		// A null result from the reader ends in the IOException below, so callers get a filled
		// ImageInfo or an exception, never null.
		BufferedImage image = BaseImageConvertor.readImage(stream);
		if (image != null) {
			return new ImageInfo(image);
		}
		throw new IOException("イメージのロードに失敗しました");
	}

	/**
	 * イメージの保存.
	 *
	 * @param img
	 * @param name
	 * @param type
	 * @param rate
	 * @throws IOException
	 */
	public static final void saveImage(ImageInfo img, String name, String type, int rate) throws IOException {
		// Both checks run before FileOutputStream is constructed, so an empty ImageInfo or a bad
		// name creates no output file.
		if (img == null || !img.isUse()) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		} else if (name == null || (name = name.trim()).length() <= 0) {
			throw new IOException("指定ファイル名は不正です");
		}
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(name));
		try {
			saveImage(img, stream, type, rate);
			stream.close();
			stream = null;
		} catch (IOException io) {
			throw io;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * イメージの保存.
	 *
	 * @param img
	 * @param stream
	 * @param type
	 * @param tmpRate
	 * @throws IOException
	 */
	public static final void saveImage(ImageInfo img, OutputStream stream,
		String type, int tmpRate) throws IOException {
		if (img == null || !img.isUse()) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		} else if (stream == null) {
			throw new IOException("指定ストリームは不正です");
		} else if (type == null || (type = type.trim()).length() <= 0) {
			// A null or blank type falls back to JPEG. Any other type is passed on trimmed, with
			// its case unchanged.
			type = DEFAULT_TYPE;
		}
		final int rate;
		// The value -1 is tested before the range checks, so it selects 75 rather than being
		// clamped to 35. For example, 20 becomes 35, 120 becomes 100 and 80 stays 80.
		if(tmpRate == -1) {
			rate = DEFAULT_RATE;
		}else if(tmpRate <= MIN_RATE) {
			rate = MIN_RATE;
		}else if(tmpRate >= MAX_RATE) {
			rate = MAX_RATE;
		}else {
			rate = tmpRate;
		}
		try {
			BufferedImage image = img.getImage();
			if (image == null) {
				throw new IOException("セーブ対象のイメージ情報は存在しません");
			}
			// The percentage is passed as a fraction, so 80 becomes 0.8. The flush pushes buffered
			// bytes to the caller's stream, which stays open.
			BaseImageConvertor.writeImage(stream, image, type, rate / 100.0);
			stream.flush();
		} catch (IOException io) {
			throw io;
		}
	}

	/**
	 * リサイズ変換、カラー変換処理.
	 *
	 * @param img
	 * @param width
	 * @param height
	 * @param color
	 * @throws IOException
	 */
	public static final void convert(ImageInfo img, int width, int height, int color) throws IOException {
		if (img == null || !img.isUse()) {
			throw new IOException("セーブ対象のイメージ情報は存在しません");
		}
		try {
			BufferedImage src = img.getImage();
			if (src == null) {
				throw new IOException("対象のイメージ情報は存在しません");
			} else if (src.getWidth() != width || src.getHeight() != height) {
				src = BaseImageConvertor.convertImage(src, width, height);
			}
			// A color value of zero or less skips color reduction. The result then replaces the
			// image held by the same ImageInfo.
			if (color > 0) {
				src = BaseImageConvertor.decColorImage(src, color);
			}
			img.setImage(src);
		} catch (IOException io) {
			throw io;
		}
	}
}
