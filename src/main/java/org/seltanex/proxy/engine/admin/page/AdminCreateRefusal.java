/*
 * Admin page that adds no processing beyond the inherited login check.
 */
package org.seltanex.proxy.engine.admin.page;

import org.seltanex.proxy.engine.admin.AbstractAdminNextLogin;

/**
 * 拒否URL作成.
 */
public class AdminCreateRefusal extends AbstractAdminNextLogin {
	public AdminCreateRefusal(String name) throws Exception {
		super(name);
	}
}
