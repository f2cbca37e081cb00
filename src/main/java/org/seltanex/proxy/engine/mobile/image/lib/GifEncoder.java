package org.seltanex.proxy.engine.mobile.image.lib;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * GIF形式書き込み.
 */
public class GifEncoder {
	// 書き込むイメージ.
	private final BufferedImage image;

	/**
	 * コンストラクタ.
	 * 
	 * @param image
	 *          書き込むイメージが設定されます.
	 */
	public GifEncoder(final BufferedImage image) {
		this.image = image;
	}

	/**
	 * GIF形式で書き込み.
	 * 
	 * @param out
	 *          書き込み先出力ストリームが設定されます.
	 * @exception IOException
	 *              IO異常.
	 */
	public void write(final OutputStream out) throws IOException {
		if (!ImageIO.write(image, "gif", out)) {
			throw new IOException("GIF形式で書き込めません");
		}
	}
}
