/*
 * Admin page that relies entirely on the inherited login check and template rendering.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;

/**
 * メニュー画面.
 */
public class AdminMenu extends AbstractAdminNextLogin {
	public AdminMenu(String name) throws Exception {
		super(name);
	}
}
