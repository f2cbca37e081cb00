package org.seltanex.proxy.engine.conf;

import org.seltanex.util.conf.Config;

/**
 * サーバー情報.
 *
 */
public class ServerOption {
	// 接続数の最大値.
	private static final int MAX_CONNECT_LENGTH = 999;

	// 接続数のデフォルト値.
	private static final int DEF_CONNECT_LENGTH = 128;

	// プール数の最大値.
	private static final int MAX_POOL_LENGTH = 250;

	// プール数のデフォルト値.
	private static final int DEF_POOL_LENGTH = 15;

	// デフォルトのポート番号.
	private static final int DEF_PORT = 80;

	// サーバーセクション.
	private static final String SERVER_SECTION = "server";

	/** 最大接続数. **/
	private int connectLength = -1;

	/** プール接続数. **/
	private int poolLength = -1;

	/** ポート番号. **/
	private int port = -1;

	/** サーバでbindするIPアドレス. **/
	private String bindAddress = null;

	/**
	 * コンストラクタ.
	 */
	private ServerOption() {
	}

	/**
	 * コンフィグからサーバー情報を作成.
	 * 
	 * @param conf
	 *            コンフィグを設定します.
	 * @return ServerOption サーバー情報が返されます.
	 */
	public static final ServerOption create(final Config conf) {
		int connectLength = conf.getInt(SERVER_SECTION, "max-connect", 0);
		int poolLength = conf.getInt(SERVER_SECTION, "max-pool", 0);
		int port = conf.getInt(SERVER_SECTION, "server-port", 0);
		String bindAddress = conf.get(SERVER_SECTION, "server-address", 0);
		if (bindAddress != null && (bindAddress = bindAddress.trim()).length() <= 0) {
			bindAddress = null;
		}

		// 最大同時接続数チェック.
		if (connectLength <= -1) {
			connectLength = DEF_CONNECT_LENGTH;
		}
		if (connectLength >= MAX_CONNECT_LENGTH) {
			connectLength = MAX_CONNECT_LENGTH;
		}

		// プール接続数チェック.
		if (poolLength <= -1) {
			poolLength = DEF_POOL_LENGTH;
		}
		if (poolLength >= MAX_POOL_LENGTH) {
			poolLength = MAX_POOL_LENGTH;
		}

		// ポート番号.
		if (port <= -1 || port > 65535) {
			port = DEF_PORT;
		}

		// 最大接続数に対するプール設定数のバランス調整を行う.
		if ((poolLength * 8) >= connectLength) {
			poolLength = (connectLength / 8);
		}

		// プール設定なしの場合は１とする.
		if (poolLength <= 0) {
			poolLength = 1;
		}

		// サーバオプション作成.
		final ServerOption ret = new ServerOption();
		ret.connectLength = connectLength;
		ret.poolLength = poolLength;
		ret.port = port;
		ret.bindAddress = bindAddress;
		return ret;
	}

	/** 特定のIPにバインドする場合のアドレス. **/
	public String getBindAddress() {
		return bindAddress;
	}

	public int getConnectLength() {
		return connectLength;
	}

	public int getPoolLength() {
		return poolLength;
	}

	public int getPort() {
		return port;
	}

}
