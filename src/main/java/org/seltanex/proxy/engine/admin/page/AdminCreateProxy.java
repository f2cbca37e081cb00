/*
 * Admin page that, once the inherited login check lets it through, fills the pcSelect and
 * mobileSelect view params with allow and deny option lists. Each list's selection follows the
 * request parameter of the same name.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;
import org.seltanex.proxy.engine.admin.AdminConnect;

/**
 * プロキシ作成.
 */
public class AdminCreateProxy extends AbstractAdminNextLogin {
	public AdminCreateProxy(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログインしていた場合に処理されます.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
		outputOptions(conn, "pcSelect", new String[]{"true", "PCアクセス許可"}, new String[]{"false", "PCアクセス不許可"});
		outputOptions(conn, "mobileSelect", new String[]{"true", "携帯アクセス許可"}, new String[]{"false", "携帯アクセス不許可"});
	}
}
