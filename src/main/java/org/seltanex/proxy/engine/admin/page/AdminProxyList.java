/*
 * Builds the HTML table rows for the proxy list view, one row per proxy, each with a delete link
 * that carries its index and the session parameter.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;
import org.seltanex.proxy.engine.admin.AdminConnect;
import org.seltanex.proxy.engine.net.server.ProxyInfo;
import org.seltanex.proxy.engine.net.server.ProxyManager;

/**
 * プロキシ一覧.
 */
public class AdminProxyList extends AbstractAdminNextLogin {
	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public AdminProxyList(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログインしていた場合に処理されます.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
		final ProxyManager man = conn.getProxyManager();
		final StringBuilder buf = new StringBuilder();
		ProxyInfo info;
		final int len = man.size();
		for(int i = 0; i < len; i++) {
			// Null slots are skipped but i still advances, so each delete link carries the
			// manager's own position.
			if((info = man.get(i)) == null) {
				continue;
			}
			// Columns are name, URL, destination as url:port, charset, PC access, mobile access
			// and the delete link.
			buf.append("<tr><td>").append(info.getName()).
				append("</td><td>").append(info.getUrl()).
				append("</td><td>").append(info.getDestUrl()).append(":").append(info.getPort()).
				append("</td><td>").append(info.getCharset()).
				append("</td><td>").append(info.isAccessPcFlag() ? "許可" : "不許可").
				append("</td><td>").append(info.isAccessMobileFlag() ? "許可" : "不許可").
				append("</td><td><a href='").append(getPageDir()).append("AdminRemoveProxyTo?id=").append(i).
				append("&").append(getSessionIdByGetParam(conn)).append("'>削除</a></td></tr>\n");
		}
		conn.getViewParams().put("proxyList", buf.toString());
	}
}
