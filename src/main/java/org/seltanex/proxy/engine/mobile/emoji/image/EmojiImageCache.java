/*
 * Loads emoji GIF images from classpath resources under one fixed package path and keeps each one
 * in memory for the life of the process. The single instance is built eagerly, and getImage
 * normalizes the requested name, returns the cached bytes when present, and otherwise loads and
 * stores them.
 */
package org.seltanex.proxy.engine.mobile.emoji.image;

import java.util.HashMap;

import org.seltanex.util.FileUtil;

/**
 * 絵文字画像キャッシュ情報.
 */
public class EmojiImageCache {
	/** 絵文字イメージURLヘッダー. **/
	public static final String URL_HEAD = "/@emoji/";
	
	/** emojiファイルパス. **/
	private static final String PATH =
		"org/seltanex/proxy/engine/mobile/emoji/image";
	
	// 画像情報キャッシュ.
	private HashMap<String, byte[]> cache = null;
	
	/**
	 * コンストラクタ.
	 */
	private EmojiImageCache() {
		cache = new HashMap<String, byte[]>();
	}
	private static final EmojiImageCache SNGL =
		new EmojiImageCache();
	
	/**
	 * インスタンスの取得.
	 * 
	 * @return EmojiImageCache
	 * 				インスタンスが返されます.
	 */
	public static final EmojiImageCache getInstance() {
		return SNGL;
	}
	
	/**
	 * 絵文字画像を取得.
	 * 
	 * @param name
	 * 			ファイル名が格納されます.
	 * @return byte[]
	 * 			イメージが返されます.
	 * @exception IllegalArgumentException
	 * 			指定パスが不正な場合に発生されます.
	 */
	public synchronized byte[] getImage(String name)
		throws Exception {
		// Rejects null or blank names; for example "sun" becomes "/sun.gif" below and is loaded
		// from PATH + "/sun.gif".
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("指定パスは不正です");
		}
		if(!name.startsWith("/")) {
			name = "/" + name;
		}
		// .gifファイル.
		if(!name.endsWith(".gif")) {
			name = name + ".gif";
		}
		
		// Keys are normalized names, so "sun" and "/sun.gif" share one entry; the stored array
		// itself is returned, so callers must not modify it, and a missing resource is not cached
		// and throws on every call.
		byte[] ret = cache.get(name);
		
		if(ret == null) {
			ret = FileUtil.getFileByResource(PATH + name);
			if(ret == null) {
				throw new IllegalArgumentException("指定内容[" + name + "]は存在しません");
			}
			cache.put(name, ret);
		}
		return ret;
	}
}
