package org.seltanex.proxy.engine.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.seltanex.util.FileUtil;
import org.seltanex.util.NetMask;
import org.seltanex.util.StringUtil;
import org.seltanex.util.conf.Config;
import org.seltanex.util.conf.ReadIni;

/**
 * Seltanex Proxyのメインコンフィグ.
 * 
 */
public class SeltanexProxyConfig {
	/** メイン設定ファイル名. **/
	private static final String CONF_NAME = "conf/seltanexProxy.conf";
	/** 管理処理設定. **/
	private static final String ADMIN_SECTION = "admin";
	/** 管理処理設定アドレスセクション. **/
	private static final String ADMIN_ADDRESS_SECTION = "admin-address";
	/** 認証モード. **/
	private static final String AUTH_MODE = "auth";
	/** ホスト名. **/
	private static final String ADMIN_HOST = "host";
	/** ユーザやパスワード. **/
	private static final String AUTH_USER_PASSWD = "user";
	/** アドレス設定値名. **/
	private static final String KEY_NAME = "value";
	/** 管理URLパッケージ名. **/
	private static final String ADMIN_URL_PACKAGE = "org.seltanex.proxy.engine.admin.page";

	/** ファイルのアクセスチェック間隔. **/
	private static final long CHECK_TIMING = 2500L;

	/** 管理のホスト名を設定します. **/
	private String adminHost = null;

	/** 認証ユーザとパスワード. **/
	private HashMap<String, String> adminUserPasswd = null;

	/** 管理者のIPアドレス設定. **/
	private ArrayList<NetMask> adminList = null;

	/** 前回の設定ファイルのタイムスタンプ. **/
	private long fileTime = -1L;

	/** 前回のチェック時間. **/
	private long beforeCheckTime = -1L;

	/**
	 * コンストラクタ.
	 *
	 */
	public SeltanexProxyConfig() {
		adminList = new ArrayList<NetMask>();
	}

	@Override
	protected void finalize() throws Exception {
		adminList = null;
	}

	/**
	 * 管理用URLかチェック.
	 *
	 * @param host
	 *            接続しているホスト名を設定します.
	 * @param url
	 *            URLを設定.
	 * @return [true]の場合、管理領域です.
	 */
	public synchronized boolean isAdminUrl(String host, String url) throws Exception {
		if (host == null || (host = host.trim()).length() <= 0 || url == null || (url = url.trim()).length() <= 0) {
			return false;
		}

		// 最新の設定をチェックする.
		updateCheck();

		if (adminHost == null || (adminHost = adminHost.trim()).length() <= 0) {
			if (url.startsWith("/@admin/")) {
				return true;
			}
		} else if (adminHost.equals(host)) {
			if (url.startsWith("/@admin/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 管理者モードの場合、認証が必要かをチェック.
	 * 
	 * @return [true]の場合、認証が必要です.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized boolean isAuthAdmin() throws Exception {
		// 最新の設定をチェックする.
		updateCheck();

		if (adminUserPasswd != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 認証チェック.
	 * 
	 * @param user
	 *            ユーザ名を設定します.
	 * @param passwd
	 *            パスワードを設定します.
	 * @return [true]の場合、認証OKです.
	 * @throws Exception
	 *             例外.
	 */
	public synchronized boolean isAuth(String user, String passwd) throws Exception {
		// 最新の設定をチェックする.
		updateCheck();

		if (adminUserPasswd == null) {
			return true;
		} else if (user == null || (user = user.trim()).length() <= 0) {
			return false;
		}
		String chk = adminUserPasswd.get(user);
		// 設定されていないユーザは認証しない.
		if (chk == null) {
			return false;
		} else if ((chk = chk.trim()).length() <= 0) {
			chk = "";
		}
		if (passwd == null || (passwd = passwd.trim()).length() <= 0) {
			passwd = "";
		}
		return chk.equals(passwd);
	}

	/**
	 * 管理可能かチェック.
	 * 
	 * @param addr
	 *            接続元アドレスを設定します.
	 * @return boolean [true]の場合、管理接続可能です.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized boolean isAdmin(final InetAddress addr) throws Exception {
		if (addr == null) {
			return false;
		}
		final boolean ret = isListMask(adminList, addr.getHostAddress());
		if (adminList.size() <= 0) {
			return true;
		}
		return ret;
	}

	/**
	 * 管理可能かチェック.
	 * 
	 * @param addr
	 *            接続元アドレスを設定します.
	 * @return boolean [true]の場合、管理接続可能です.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized boolean isAdmin(final String addr) throws Exception {
		if (addr == null || addr.length() <= 0) {
			return false;
		}
		final boolean ret = isListMask(adminList, addr);
		if (adminList.size() <= 0) {
			return true;
		}
		return ret;
	}

	/**
	 * 管理ページ取得.
	 * 
	 * @param url
	 *            URLを設定.
	 * @return String 管理ページのクラス名が返されます.
	 */
	public String getAdminUrl(final String url) {
		if (!url.startsWith("/@admin/")) {
			return null;
		}
		String ret = url.substring("/@admin/".length());
		final int paramPoint;
		if ((paramPoint = ret.indexOf("?")) >= 0) {
			ret = ret.substring(0, paramPoint);
		}
		if (ret == null || (ret = ret.trim()).length() <= 0) {
			ret = "";
		} else {
			ret = StringUtil.changeString(ret, "/", ".");
		}
		if (ret.length() <= 0 || ret.endsWith(".")) {
			if (!ret.endsWith(".")) {
				ret += ".";
			}
			ret += "AdminLogin";
		}
		if (!ret.startsWith(".")) {
			ret = "." + ret;
		}
		return ADMIN_URL_PACKAGE + ret;
	}

	/**
	 * 設定アドレスのチェック.
	 * 
	 * @param list
	 *            リストを設定します.
	 * @param addr
	 *            判別したいアドレスを設定します.
	 * @return [true]の場合、存在します.
	 * @exception Exception
	 *                例外.
	 */
	private synchronized boolean isListMask(final ArrayList<NetMask> list, final String addr) throws Exception {
		if (addr != null && addr.length() > 0) {
			// 最新の設定をチェックする.
			updateCheck();

			NetMask mask;
			final int len = list.size();
			for (int i = 0; i < len; i++) {
				mask = list.get(i);
				if (mask.isRange(addr)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 設定ファイルの更新チェック.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	private final void updateCheck() throws Exception {
		if ((beforeCheckTime + CHECK_TIMING) > System.currentTimeMillis()) {
			return;
		}
		beforeCheckTime = System.currentTimeMillis();
		final long time = FileUtil.getLastTime(CONF_NAME);
		// ファイルが存在しない場合.
		if (time <= 0L) {
			// 前回のタイムスタンプは無効にする.
			fileTime = -1L;
			// 管理設定情報をクリア.
			clearData();
		}
		// ファイルのタイムスタンプが前回と違う場合.
		else if (time != fileTime) {
			// 最新の設定を読み込む.
			read();
			// 最新の設定のタイムスタンプとする.
			fileTime = time;
		}
	}

	/**
	 * 管理者設定を読み込む.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	private final void read() throws Exception {
		Config conf = getConfig(CONF_NAME);

		// 構成ファイルが読み込めなければ、前回の設定のまま処理しない.
		if (conf == null) {
			return;
		}
		// データクリア.
		clearData();

		// 管理処理セクションを読み込む.
		readAdmin(conf);
		// 管理処理アドレスを読み込む.
		readList(adminList, conf, ADMIN_ADDRESS_SECTION);
	}

	/**
	 * 管理データをクリア.
	 */
	private final void clearData() {
		adminList.clear();
		adminHost = null;
		adminUserPasswd = null;
	}

	/**
	 * 管理セクションを読み込む.
	 * 
	 * @param conf
	 *            コンフィグを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private void readAdmin(Config conf) throws Exception {
		adminHost = conf.get(ADMIN_SECTION, ADMIN_HOST, 0);

		adminUserPasswd = null;
		if (conf.getBoolean(ADMIN_SECTION, AUTH_MODE, 0)) {
			// ユーザ名とパスワードのリストを取得.
			String[] userList = conf.getAll(ADMIN_SECTION, AUTH_USER_PASSWD);
			if (userList != null && userList.length > 0) {
				HashMap<String, String> lst = new HashMap<String, String>();
				String value;
				int p, len = userList.length;
				for (int i = 0; i < len; i++) {
					value = userList[i];
					if (value != null && (value = value.trim()).length() > 0) {
						p = value.indexOf("|");
						if (p <= -1) {
							lst.put(value, "");
						} else {
							lst.put(value.substring(0, p).trim(), value.substring(p + 1).trim());
						}
					}
				}
				if (lst.size() > 0) {
					adminUserPasswd = lst;
				}
			}
		}
	}

	/**
	 * リストに読み込み.
	 * 
	 * @param list
	 *            リストを設定します.
	 * @param conf
	 *            コンフィグを設定します.
	 * @param section
	 *            セクション名を設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final void readList(final ArrayList<NetMask> list, final Config conf, final String section)
			throws Exception {
		// セクションのキーのアドレスを取得.
		String[] values = conf.getAll(section, KEY_NAME);
		if (values == null || values.length <= 0) {
			return;
		}

		// ArrayListにセット.
		int len = values.length;
		String value;
		NetMask mask;
		for (int i = 0; i < len; i++) {
			value = values[i];
			if (value != null && (value = value.trim()).length() > 0) {
				mask = new NetMask(value);
				list.add(mask);
			}
		}
	}

	/**
	 * コンフィグを取得.
	 * 
	 * @param name
	 *            コンフィグ名を設定します.
	 * @return Config コンフィグが返されます.
	 */
	private static final Config getConfig(String name) {
		BufferedReader r = null;
		try {
			Config ret = new Config();
			r = new BufferedReader(new InputStreamReader(new FileInputStream(name), "UTF8"));
			ReadIni.analisys(ret, r);
			r.close();
			r = null;
			return ret;
		} catch (Exception e) {
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
