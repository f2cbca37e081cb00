/*
 * Holds an original path, a MIME type and a byte array, with the length fixed at construction. The
 * constructor rejects a blank path or type and a null array, and stores the trimmed strings. Each
 * call to getInputStream returns a new ByteArrayInputStream over the same array, so every reader
 * starts at offset 0 on its own.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Httpバイナリ情報.
 * 
 *
 */
public class HttpdBinary {
	/**
	 * 元のファイルパス
	 */
	private String originalName = null;
	
	/**
	 * mimeタイプ.
	 */
	private String mimeType = null;
	
	/**
	 * バイナリ情報. 
	 */
	private byte[] binary = null;
	
	/**
	 * データ長.
	 */
	private int length = 0;
	
	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private HttpdBinary() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param orgPath
	 * @param mimeType
	 * @param binary
	 * @throws Exception
	 */
	public HttpdBinary(String orgPath, String mimeType, byte[] binary) throws Exception {
		if(orgPath == null || (orgPath = orgPath.trim()).length() <= 0 ||
			mimeType == null || (mimeType = mimeType.trim()).length() <= 0 ||
			binary == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.originalName = orgPath;
		this.mimeType = mimeType;
		this.binary = binary;
		// The length is captured once. Since the array is kept without copying, it matches
		// binary.length unless the array is swapped elsewhere.
		this.length = binary.length;
	}
	
	/**
	 * 元のファイル名を取得.
	 * 
	 * @return
	 */
	public String getOriginalName() {
		return originalName;
	}
	
	/**
	 * mimeタイプを取得.
	 * 
	 * @return
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * バイナリ情報を取得.
	 * 
	 * @return
	 */
	public byte[] getBinary() {
		return binary;
	}
	
	/**
	 * InputStream情報を取得.
	 * 
	 * @return
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(this.binary);
	}
	
	/**
	 * データー長を取得.
	 * 
	 * @return
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * 出力.
	 * 
	 */
	@Override
	public String toString() {
		// The original path doubles as the text form, so logs show where the content came from.
		return originalName;
	}
}
