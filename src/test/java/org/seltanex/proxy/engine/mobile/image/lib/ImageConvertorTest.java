/*
 * Tests ImageConvertor on an in-memory image. It loads a 40x30 gradient PNG, shrinks it to 20x15
 * in RGB, and saves it as JPEG, GIF and PNG. It then reduces the same ImageInfo to a palette of at
 * most 16 colours and saves again. The palette version must reload from PNG with the same pixels.
 * saveAll performs each save round trip, and colors counts distinct pixel values.
 */
package org.seltanex.proxy.engine.mobile.image.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * ImageConvertorのテスト.
 */
class ImageConvertorTest {
	/**
	 * 読み込み、縮小、各形式での保存、16色への減色.
	 */
	@Test
	void convert() throws Exception {
		// 色が滑らかに変わる40x30の画像をPNGで作る.
		final BufferedImage src = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// Red is x*6 (0 to 234), green is y*8 (0 to 232) and blue is fixed at 128, so the
				// image has far more than 16 distinct colours.
				src.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | 128);
			}
		}
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(src, "png", bo);
		final ImageInfo img = ImageConvertor.loadImage(new ByteArrayInputStream(bo.toByteArray()));
		assertEquals(40, img.getWidth());
		assertTrue(colors(img.getImage()) > 16);

		// 縮小してRGBのまま各形式で保存.
		ImageConvertor.convert(img, 20, 15, -1);
		saveAll(img);

		// 16色に減色: パレット画像になり、使う色は16色以下.
		ImageConvertor.convert(img, 20, 15, 16);
		final BufferedImage dec = img.getImage();
		assertEquals(20, dec.getWidth());
		assertEquals(15, dec.getHeight());
		assertTrue(dec.getColorModel() instanceof IndexColorModel);
		final int n = colors(dec);
		// The lower bound of 4 catches a reduction that collapses the gradient to a few colours.
		assertTrue(n > 4 && n <= 16, "色数 " + n);
		// パレット画像も各形式で保存でき、PNGは同じ色のパレット画像のまま.
		final ImageInfo png = saveAll(img);
		assertTrue(png.getImage().getColorModel() instanceof IndexColorModel);
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 20; x++) {
				// PNG is lossless, so every pixel read back must equal the palette image exactly.
				assertEquals(dec.getRGB(x, y), png.getImage().getRGB(x, y));
			}
		}

		// 対象外の形式と読めないデータ.
		assertThrows(IOException.class, () -> ImageConvertor.saveImage(img, new ByteArrayOutputStream(), "BMP", 80));
		// Ten zero bytes match no image format, and loadImage must report that as an IOException.
		assertThrows(IOException.class, () -> ImageConvertor.loadImage(new ByteArrayInputStream(new byte[10])));
	}

	/**
	 * JPEG、GIF、PNGで保存し、形式名と大きさを読み戻して確認.
	 * 
	 * @return ImageInfo PNGから読み戻したイメージが返されます.
	 */
	private static ImageInfo saveAll(final ImageInfo img) throws Exception {
		ImageInfo ret = null;
		// PNG is last in the array, so the loop's final result, and the return value, is the PNG
		// round trip.
		for (String type : new String[] { ImageConvertor.JPEG_TYPE, ImageConvertor.GIF_TYPE, ImageConvertor.PNG_TYPE }) {
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ImageConvertor.saveImage(img, bo, type, 80);
			final byte[] bin = bo.toByteArray();
			// getImageFormat reports lowercase names, hence toLowerCase on the type constant.
			assertEquals(type.toLowerCase(), BaseImageConvertor.getImageFormat(new ByteArrayInputStream(bin)));
			ret = ImageConvertor.loadImage(new ByteArrayInputStream(bin));
			assertEquals(img.getWidth(), ret.getWidth());
			assertEquals(img.getHeight(), ret.getHeight());
		}
		return ret;
	}

	/**
	 * 使われている色数を数える.
	 * 
	 * @return int 色数が返されます.
	 */
	private static int colors(final BufferedImage image) {
		final HashSet<Integer> set = new HashSet<Integer>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				set.add(image.getRGB(x, y));
			}
		}
		// getRGB returns ARGB values, so the count is of distinct ARGB pixels.
		return set.size();
	}
}
