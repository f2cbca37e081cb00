/*
 * When admin authentication is off, goes straight to the menu. Otherwise it checks the trimmed
 * user name and password against the config, and on success creates a session and redirects to the
 * menu with the new key.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminPage;
import org.seltanex.proxy.engine.admin.AdminConnect;
import org.seltanex.proxy.engine.net.http.HttpParams;

/**
 * ログイン画面.
 */
public class AdminLogin extends AbstractAdminPage {
	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public AdminLogin(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログイン処理.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void execution(AdminConnect conn) throws Exception {
		// 認証不要の場合はメニューへ.
		if(conn.getConf().isAuthAdmin() == false) {
			forward(true, conn, "/AdminMenu");
			return;
		}
		final HttpParams params = conn.getParams();
		// 未入力の場合はログイン画面.
		if(params.isKey("user") == false && params.isKey("passwd") == false) {
			return;
		}
		String user = (String) params.get("user");
		String passwd = (String) params.get("passwd");
		if(user == null || (user = user.trim()).length() <= 0
			|| passwd == null || (passwd = passwd.trim()).length() <= 0) {
			addErrorMessage(conn, "ユーザ名とパスワードを入力してください");
			return;
		}
		if(conn.getConf().isAuth(user, passwd) == false) {
			addErrorMessage(conn, "ユーザ名またはパスワードが違います");
			return;
		}
		// セッションを生成してメニューへ.
		redirectAdmin(conn, "/AdminMenu", conn.getSession().create(user));
		conn.setForwardFlag(true);
	}
}
