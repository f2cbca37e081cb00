/*
 * Admin page that, after the login check, removes the proxy named by the numeric "id" request
 * parameter. It then saves the proxy manager through SerializableObject and redirects to
 * "/@admin/AdminProxyList".
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;
import org.seltanex.proxy.engine.admin.AdminConnect;
import org.seltanex.proxy.engine.conf.SerializableObject;
import org.seltanex.proxy.engine.net.http.HttpParams;
import org.seltanex.util.AnalysisUtil;

/**
 * プロキシ削除.
 */
public class AdminRemoveProxyTo extends AbstractAdminNextLogin {
	public AdminRemoveProxyTo(String name) throws Exception {
		super(name);
	}
	
	/**
	 * An id that is missing, blank, or converts to -1 or less skips the removal and the save, and
	 * only redirects to the list.
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
		final HttpParams params = conn.getParams();
		String id = (String) params.get("id");
		// プロキシ: ID情報を取得.
		if (id == null || (id = id.trim()).length() <= 0
				|| AnalysisUtil.convertInt(id) <= -1) {
			redirectAdmin(conn, "/AdminProxyList");
			return;
		}
		// プロキシ情報を削除.
		try {
			// Any failure in remove is swallowed, so the save and the redirect still happen.
			conn.getProxyManager().
				remove(AnalysisUtil.convertInt(id));
		} catch(Exception e) {}
		SerializableObject.getInstance().
			encodeSerializableByProxy(conn.getProxyManager());	
		redirectAdmin(conn, "/AdminProxyList");
		return;
	}
}
