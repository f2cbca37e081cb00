package org.seltanex.proxy.engine.conf;

import org.seltanex.proxy.engine.net.server.ProxyManager;
import org.seltanex.util.FileUtil;

/**
 * Serializableファイルオブジェクト. 拒否するIPアドレス情報、アクセス可能なIPアドレス情報の保存や復元.
 * 
 */
public class SerializableObject {

	/** プロキシ情報のシリアライズ名. **/
	private static final String PROXY_SERIALIZABLE_NAME = "./.prxy";

	/** 拒否IPアドレス情報のシリアライズ名. **/
	private static final String REFUSAL_SERIALIZABLE_NAME = "./.rfsl";

	/** アクセス可能なIPアドレス情報のシリアライズ名. **/
	private static final String ACCESS_SERIALIZABLE_NAME = "./.acc";

	/** シングルトンクラス. **/
	private static final SerializableObject SNGL = new SerializableObject();

	/**
	 * コンストラクタ.
	 */
	private SerializableObject() {
	}

	/**
	 * インスタンス取得.
	 * 
	 * @return SerializableObject
	 *         インスタンスが格納されます.
	 */
	public static final SerializableObject getInstance() {
		return SNGL;
	}

	/**
	 * プロキシ情報をシリアライズ書き込み.
	 * 
	 * @param man
	 *            ProxyManagerを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void encodeSerializableByProxy(final ProxyManager man) throws Exception {
		if (man == null) {
			FileUtil.encodeSerializable(PROXY_SERIALIZABLE_NAME, new ProxyOptions());
			return;
		}
		FileUtil.encodeSerializable(PROXY_SERIALIZABLE_NAME, man.convertProxyOptions());
	}

	/**
	 * 拒否されるアドレス情報をシリアライズ書き込み.
	 * 
	 * @param conf
	 *            RefusalAddressManagerを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void encodeSerializableByRefusalAddress(final RefusalAddressManager conf) throws Exception {
		if (conf == null) {
			FileUtil.encodeSerializable(REFUSAL_SERIALIZABLE_NAME, new RefusalAddressManager());
			return;
		}
		FileUtil.encodeSerializable(REFUSAL_SERIALIZABLE_NAME, conf);
	}

	/**
	 * アクセス可能なアドレス情報をシリアライズ書き込み.
	 * 
	 * @param man
	 *            AccessManagerを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void encodeSerializableByAccess(final AccessManager man) throws Exception {
		if (man == null) {
			FileUtil.encodeSerializable(ACCESS_SERIALIZABLE_NAME, new AccessManager());
			return;
		}
		FileUtil.encodeSerializable(ACCESS_SERIALIZABLE_NAME, man);
	}

	/**
	 * プロキシ情報を取得.
	 * 
	 * @return ProxyManager
	 *         ProxyManagerが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized ProxyManager decodeSerializeByProxy() throws Exception {
		if (FileUtil.isFileExists(PROXY_SERIALIZABLE_NAME)) {
			Object o = FileUtil.decodeSerializable(PROXY_SERIALIZABLE_NAME);
			if (o != null && o instanceof ProxyOptions) {
				return new ProxyManager((ProxyOptions) o);
			}
		}
		return new ProxyManager();
	}

	/**
	 * 拒否されるアドレス情報を復元.
	 * 
	 * @return RefusalAddressManager
	 *         RefusalAddressManagerが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized RefusalAddressManager decodeSerializeByRefusalAddress() throws Exception {
		if (FileUtil.isFileExists(REFUSAL_SERIALIZABLE_NAME)) {
			Object o = FileUtil.decodeSerializable(REFUSAL_SERIALIZABLE_NAME);
			if (o != null && o instanceof RefusalAddressManager) {
				return (RefusalAddressManager) o;
			}
		}
		return new RefusalAddressManager();
	}

	/**
	 * アクセス可能なアドレス情報を復元.
	 * 
	 * @return AccessManager AccessManagerが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized AccessManager decodeSerializeByAccess() throws Exception {
		if (FileUtil.isFileExists(ACCESS_SERIALIZABLE_NAME)) {
			Object o = FileUtil.decodeSerializable(ACCESS_SERIALIZABLE_NAME);
			if (o != null && o instanceof AccessManager) {
				return (AccessManager) o;
			}
		}
		return new AccessManager();
	}

}
