package org.seltanex.proxy.engine.admin;

/**
 * 次の処理に進む前にログイン確認をするパス情報.
 */
public abstract class AbstractAdminNextLogin extends AbstractAdminPage {
	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public AbstractAdminNextLogin(String name) throws Exception {
		super(name);
	}
	
	/**
	 * ログインしているかチェック.
	 * 
	 */
	public void execution(AdminConnect conn) throws Exception {
		if(isLogin(conn)) {
			return ;
		}
		nextLogin(conn);
	}
	
	/**
	 * ログインしていた場合に処理されます.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void nextLogin(AdminConnect conn) throws Exception {
	}
}
