/*
 * Growable byte buffer that starts at 4096 bytes, doubles when full and stops at 8 MiB. Bytes are
 * appended one at a time with write and read back by index, as a copy of the filled prefix, or as
 * the raw array.
 */
package org.seltanex.util;

import java.io.IOException;

/**
 * HTTPロジックに必要なヘルパーオブジェクト.
 */
public class ArrayBinary {

	/** 最大使用メモリサイズ. */
	private static final int MAX_MBYTE = 8;

	/** バッファーの最大サイズ(8M). */
	protected static final int MAX_LENGTH = 1024*1024*MAX_MBYTE;

	/** バッファー. */
	private static final int BUFFER = 4096;

	/** バイナリ. */
	private byte[] binary = null;

	/** データ長. */
	private int length = 0;

	/**
	 * コンストラクタ.
	 * 
	 */
	public ArrayBinary() {
		binary = new byte[BUFFER];
		length = 0;
	}

	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクト解放.
	 */
	public void destroy() {
		// 保持バイナリを解放.
		binary = null;
		// データ長をリセット.
		length = 0;
	}

	/**
	 * リセット.
	 */
	public void reset() {
		// 初期サイズ以外の場合は、バイナリを再作成.
		if (binary.length == BUFFER) {
			length = 0;
		} else {
			// A grown array is replaced so that a reused buffer drops back to 4096 bytes.
			binary = new byte[BUFFER];
			length = 0;
		}
	}

	/**
	 * データ書き込み.
	 * 
	 * @param b 対象のバイナリを設定.
	 */
	public void write(int b) throws Exception {
		// メッセージサイズの最大値を超えるとエラー.
		if(length >= MAX_LENGTH) {
			// The buffer is released and the length reset before throwing.
			destroy();
			throw new IOException("受信データ長が最大値[" + MAX_LENGTH + "]を越しています");
		}
		if (binary.length <= length) {
			// 受信バッファーが足りない場合は、現在のデータサイズの倍数サイズで作成.
			byte[] t = binary;
			final int iLen = t.length * 2;
			// Doubling from 4096 reaches exactly 8388608 after eleven steps, and the cap keeps the
			// array from growing past it.
			binary = new byte[ (iLen >= MAX_LENGTH) ? MAX_LENGTH : iLen ];
			System.arraycopy(t, 0, binary, 0, t.length);
			t = null;
		}
		binary[length] = (byte)(b & 0xff);
		length++;
	}

	/**
	 * データ取得.
	 * 
	 * @return
	 */
	public byte getByte(int no) {
		return binary[no];
	}
	
	/**
	 * データ取得.
	 * 
	 * @return
	 */
	public byte[] getRawBinary() {
		// Only the first length() bytes are data; the rest is unused capacity.
		return binary;
	}

	/**
	 * データ(引数指定長)取得.
	 * 
	 * @param len
	 * @return
	 */
	public byte[] getBinary(int len) {
		// A len of zero or less, or one above the data length, copies all stored bytes.
		if (len <= 0) {
			len = length;
		}
		// 現在のデータ長を超える場合は、現在のデータ長に合わせる.
		if (length < len) {
			len = length;
		}
		byte[] ret = new byte[len];
		System.arraycopy(binary, 0, ret, 0, len);
		return ret;
	}

	/**
	 * データ長取得.
	 * 
	 * @return
	 */
	public int length() {
		return length;
	}
}
