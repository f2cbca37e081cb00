// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 画像形式の判別.
 */
public abstract class ImageCodec {
	/**
	 * ストリームを読める形式名("jpeg", "png", "gif", "bmp"など)を取得.
	 * 
	 * @param src
	 *          入力ストリームが設定されます.
	 * @return String[] 形式名が返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public static String[] getDecoderNames(final SeekableStream src) throws IOException {
		final List<String> ret = new ArrayList<String>();
		final ImageInputStream in = ImageIO.createImageInputStream(src);
		try {
			for (Iterator<ImageReader> it = ImageIO.getImageReaders(in); it.hasNext();) {
				ret.add(it.next().getFormatName().toLowerCase());
			}
		} finally {
			in.close();
		}
		return ret.toArray(new String[ret.size()]);
	}
}
