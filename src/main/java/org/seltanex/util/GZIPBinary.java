package org.seltanex.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP圧縮.
 */
public class GZIPBinary {

	/** シングルトン. **/
	private static final GZIPBinary SNGL = new GZIPBinary();

	/**
	 * コンストラクタ.
	 */
	private GZIPBinary() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return GZIPBinary インスタンスが返されます.
	 */
	public static final GZIPBinary getInstance() {
		return SNGL;
	}

	/**
	 * バイナリをGZIP圧縮.
	 *
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @return byte[] GZIP圧縮されたバイナリが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] convertBinaryByGZIP(byte[] binary) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(binary);
		gz.close();
		return out.toByteArray();
	}
}
