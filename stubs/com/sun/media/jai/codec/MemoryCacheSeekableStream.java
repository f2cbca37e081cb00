// JAI (Java Advanced Imaging) の代替: このプロジェクト用に書いたもの.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * 入力ストリームから読み込むストリーム.
 * 元のストリームは閉じません.
 */
public class MemoryCacheSeekableStream extends SeekableStream {
	// 元のストリーム.
	private final InputStream in;

	/**
	 * コンストラクタ.
	 * 
	 * @param in
	 *          元の入力ストリームが設定されます.
	 */
	public MemoryCacheSeekableStream(final InputStream in) {
		this.in = in;
	}

	/**
	 * 1バイト読み込み.
	 * 
	 * @return int 読み込まれた値(終端の場合は-1)が返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public int read() throws IOException {
		return in.read();
	}

	/**
	 * バイナリ読み込み.
	 * 
	 * @param b
	 *          読み込み先が設定されます.
	 * @param off
	 *          開始位置が設定されます.
	 * @param len
	 *          長さが設定されます.
	 * @return int 読み込まれた長さ(終端の場合は-1)が返されます.
	 * @exception IOException
	 *              IO例外.
	 */
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return in.read(b, off, len);
	}
}
