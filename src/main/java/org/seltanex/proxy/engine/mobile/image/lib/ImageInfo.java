/*
 * Mutable holder for one BufferedImage, where a null image means empty. isUse reports whether an
 * image is present, and clear empties the holder.
 */
package org.seltanex.proxy.engine.mobile.image.lib;

import java.awt.image.BufferedImage;

/**
 * イメージ情報.
 *
 */
public class ImageInfo {
	private BufferedImage image = null;

	public ImageInfo() {
	}

	public ImageInfo(BufferedImage img) {
		setImage(img);
	}

	/**
	 * 情報をクリア.
	 */
	public void clear() {
		image = null;
	}

	/**
	 * イメージ情報セット.
	 *
	 * @param img
	 */
	public void setImage(BufferedImage img) {
		image = img;
	}

	/**
	 * イメージ情報取得.
	 *
	 * @return
	 */
	public BufferedImage getImage() {
		return image;
	}

	/**
	 * 横幅を取得.
	 *
	 * @return
	 */
	public int getWidth() {
		// The -1 sentinel lets callers tell an empty holder from a real size without calling isUse
		// first.
		if (image == null) {
			return -1;
		}
		return image.getWidth();
	}

	/**
	 * 縦幅を取得.
	 *
	 * @return
	 */
	public int getHeight() {
		if (image == null) {
			return -1;
		}
		return image.getHeight();
	}
	
	/**
	 * イメージが存在するかチェック.
	 * 
	 * @return
	 */
	public boolean isUse() {
		return image != null;
	}
}
