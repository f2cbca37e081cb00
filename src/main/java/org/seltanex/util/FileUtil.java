package org.seltanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

/**
 * ファイルユーティリティ.
 */
public class FileUtil {

	/**
	 * コンストラクタ.
	 */
	private FileUtil() {
	}

	/**
	 * ファイルを取得.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @return byte[] ファイルの内容が返されます.
	 * @exception Exception
	 *                ファイルが存在しない場合など.
	 */
	public static final byte[] getFile(String name) throws Exception {
		return Files.readAllBytes(new File(name).toPath());
	}

	/**
	 * ファイルを文字列で取得.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @param charset
	 *            キャラセットを設定します.
	 * @return String ファイルの内容が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getFileByString(String name, String charset) throws Exception {
		return new String(getFile(name), charset);
	}

	/**
	 * ファイルを出力.
	 *
	 * @param name
	 *            ファイル名を設定します. 親ディレクトリが無い場合は作成します.
	 * @param binary
	 *            出力内容を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void setFile(String name, byte[] binary) throws Exception {
		File file = new File(name).getAbsoluteFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), binary);
	}

	/**
	 * ファイルを削除.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 */
	public static final void removeFile(String name) {
		new File(name).delete();
	}

	/**
	 * ファイルの存在チェック.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @return boolean [true]の場合、ファイルが存在します.
	 */
	public static final boolean isFileExists(String name) {
		return new File(name).isFile();
	}

	/**
	 * ファイルの最終更新時間を取得.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @return long 最終更新時間が返されます. ファイルが存在しない場合は0が返されます.
	 */
	public static final long getLastTime(String name) {
		return new File(name).lastModified();
	}

	/**
	 * ファイル長を取得.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @return long ファイル長が返されます. ファイルが存在しない場合は0が返されます.
	 */
	public static final long getLength(String name) {
		return new File(name).length();
	}

	/**
	 * リソースを取得.
	 *
	 * @param name
	 *            クラスパス上のリソース名を設定します.
	 * @return byte[] リソースの内容が返されます. 存在しない場合はnullが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final byte[] getFileByResource(String name) throws Exception {
		InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * リソースを文字列で取得.
	 *
	 * @param name
	 *            クラスパス上のリソース名を設定します.
	 * @param charset
	 *            キャラセットを設定します. nullの場合はUTF-8になります.
	 * @return String リソースの内容が返されます.
	 * @exception Exception
	 *                リソースが存在しない場合など.
	 */
	public static final String getScriptByResource(String name, String charset) throws Exception {
		byte[] bin = getFileByResource(name);
		if (bin == null) {
			throw new IOException("指定リソース[" + name + "]は存在しません");
		}
		return new String(bin, (charset == null) ? "UTF-8" : charset);
	}

	/**
	 * オブジェクトをシリアライズしてファイルに出力.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @param obj
	 *            対象のオブジェクトを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void encodeSerializable(String name, Object obj) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(name));
		try {
			out.writeObject(obj);
		} finally {
			out.close();
		}
	}

	/**
	 * ファイルからオブジェクトを復元.
	 *
	 * @param name
	 *            ファイル名を設定します.
	 * @return Object 復元されたオブジェクトが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Object decodeSerializable(String name) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(name));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
