/*
 * Adds an address and mask to the refusal list for a logged-in admin, saves the list and redirects
 * to the menu. Any exception from the add sends the user back to the create form with one generic
 * error.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;
import org.seltanex.proxy.engine.admin.AdminConnect;
import org.seltanex.proxy.engine.conf.SerializableObject;

/**
 * 拒否アドレス作成実行.
 */
public class AdminCreateRefusalTo extends AbstractAdminNextLogin {
	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public AdminCreateRefusalTo(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログインしていた場合に処理されます.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
		final String address = (String) conn.getParams().get("address");
		final String mask = (String) conn.getParams().get("mask");
		// 拒否アドレスを追加.
		try {
			// The raw parameters go in untrimmed and may be null, so checking them is left to the
			// manager.
			conn.getRefusalAddressManager().add(address, mask);
		} catch(Exception e) {
			addErrorMessage(conn, "指定アドレスは不正です");
			forward(true, conn, "/AdminCreateRefusal");
			return;
		}
		SerializableObject.getInstance().
			encodeSerializableByRefusalAddress(conn.getRefusalAddressManager());
		redirectAdmin(conn, "/AdminMenu");
		conn.setForwardFlag(true);
	}
}
