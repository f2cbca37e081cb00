/*
 * Handles the create-proxy form for a logged-in admin. It trims the required fields, checks the
 * port, adds a ProxyOption to the proxy manager, saves the manager and redirects to the proxy
 * list. A missing field, a bad port or a rejection by the manager puts a message on the page and
 * forwards back to the create form without saving.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;
import org.seltanex.proxy.engine.admin.AdminConnect;
import org.seltanex.proxy.engine.conf.ProxyOption;
import org.seltanex.proxy.engine.conf.SerializableObject;
import org.seltanex.proxy.engine.net.http.HttpParams;
import org.seltanex.util.AnalysisUtil;

/**
 * プロキシ作成実行.
 */
public class AdminCreateProxyTo extends AbstractAdminNextLogin {
	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public AdminCreateProxyTo(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログインしていた場合に処理されます.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
		final HttpParams params = conn.getParams();
		final String name = getParam(params, "name");
		final String url = getParam(params, "url");
		final String destUrl = getParam(params, "destUrl");
		final String port = getParam(params, "port");
		final String charset = getParam(params, "charset");
		String message = null;
		if(name == null || url == null || destUrl == null || port == null || charset == null) {
			message = "名前、URL、接続先URL、ポート、文字コードを入力してください";
		} else if(AnalysisUtil.convertInt(port) <= 0) {
			message = "ポートは数値で入力してください";
		} else {
			// プロキシ情報を追加.
			final ProxyOption option = new ProxyOption();
			option.setName(name);
			option.setUrl(url);
			option.setDestUrl(destUrl);
			option.setPort(AnalysisUtil.convertInt(port));
			option.setCharset(charset);
			option.setSessionName(getParam(params, "sessionName"));
			// The access flags default to allowed: only the exact value "false" turns one off, so
			// a missing parameter means allowed.
			option.setAccessPcFlag("false".equals(params.get("pcSelect")) == false);
			option.setAccessMobileFlag("false".equals(params.get("mobileSelect")) == false);
			try {
				conn.getProxyManager().add(option);
			} catch(IllegalArgumentException e) {
				// The manager's own rejection message is shown to the user.
				message = e.getMessage();
			}
		}
		// エラーの場合は作成画面に戻す.
		if(message != null) {
			addErrorMessage(conn, message);
			forward(true, conn, "/AdminCreateProxy");
			return;
		}
		// Saving happens only after a successful add, so the stored data matches the manager in
		// memory.
		SerializableObject.getInstance().
			encodeSerializableByProxy(conn.getProxyManager());
		redirectAdmin(conn, "/AdminProxyList");
		conn.setForwardFlag(true);
	}
	
	/**
	 * パラメータを取得.
	 * 
	 * @param params パラメータ.
	 * @param key キー名.
	 * @return String 値が返されます.未入力の場合はnullが返されます.
	 */
	private static final String getParam(HttpParams params, String key) {
		String ret = (String) params.get(key);
		// Values are trimmed and blank ones become null, so a field holding only spaces counts as
		// missing.
		if(ret == null || (ret = ret.trim()).length() <= 0) {
			return null;
		}
		return ret;
	}
}
