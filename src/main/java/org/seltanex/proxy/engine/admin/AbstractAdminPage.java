/*
 * Base for admin pages. The constructor normalizes the page directory under "/@admin/" and loads a
 * ".view" template whose resource path is the dotted name with dots turned into slashes.
 * viewController fills "[% key %]" placeholders from the connection's view params and writes the
 * result as a UTF-8 HTML body. The forward methods render this page or another one, and the
 * redirect methods set a 303 response with a Location header. The connection's forward flag
 * records that a response is already prepared, so later steps skip output. isLogin checks the
 * "_admin_session" parameter against the session store.
 */
package org.seltanex.proxy.engine.admin;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.proxy.engine.VersionDef;
import org.seltanex.proxy.engine.error.ErrorDef;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.HttpdTimestamp;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * Admin用パス情報.
 */
public abstract class AbstractAdminPage {
	/**
	 * ログオブジェクト.
	 */
	protected static final Log LOG = LogFactory.getLog(AbstractAdminPage.class);
	
	/**
	 * pageDir用定義.
	 */
	private static final String PAGE_DIR = "PAGE_DIR";
	
	/**
	 * session Key定義.
	 */
	private static final String SESSION = "SESSION";
	
	/**
	 * session Key定義.
	 */
	private static final String SESSION_KEY = "SESSION_KEY";
	
	/**
	 * 生成ページ情報のプラス付与名.
	 */
	private static final String PLUS = ".view";
	
	/**
	 * pageInfo情報.
	 * <pre>
	 * 処理名の「.」を「/」に置き換えた名前に「.view」を付与した
	 * リソースの内容を保持する。
	 * 尚、viewController実行時に viewParamsと対比させた変換結果として
	 * 出力する。
	 * </pre>
	 */
	protected String pageInfo = null;

	/**
	 * 現在ページ情報.
	 * <pre>
	 * このファイルの参照する先は全て、
	 * 「/@admin/」から始まるディレクトリとする。
	 * </pre>
	 */
	protected String pageDir = null;
	
	/**
	 * デフォルトコンストラクタ.
	 */
	private AbstractAdminPage() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param name パッケージ＋クラス込みの処理名.
	 * @throws Exception
	 */
	public AbstractAdminPage(final String name) throws Exception {
		this(name, null);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param name パッケージ＋クラス込みの処理名.
	 * @param dir ファイルが格納されているディレクトリ.
	 * @throws Exception
	 */
	protected AbstractAdminPage(final String name, String dir) throws Exception {
		// Any dir not already under "/@admin/" is rebased there. For example, null becomes
		// "/@admin/", "conf" becomes "/@admin/conf/", and "/conf/" becomes "/@admin/conf/"; the
		// trailing slash is added below.
		if(dir == null || dir.startsWith("/@admin/") == false) {
			if(dir == null) {
				dir = "/@admin/";
			} else {
				if(dir.startsWith("/")) {
					dir = dir.substring(1);
				}
				dir = "/@admin/" + dir;
			}
		}
		if(dir.startsWith("/") == false) {
			dir = "/" + dir;
		}
		if(dir.endsWith("/") == false) {
			dir = dir + "/";
		}
		// For example, the name "a.b.AdminMenu" loads the resource "a/b/AdminMenu.view". Any load
		// failure leaves pageInfo null, and viewController then writes nothing.
		final String preName = StringUtil.changeString(name, ".", "/");
		try {
			pageInfo = FileUtil.getScriptByResource(preName + PLUS, "UTF8");
		} catch(Exception e) {
			pageInfo = null;
		}
		this.pageDir = dir;
	}
	

	/**
	 * オーバーライド用処理.
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public abstract void execution(AdminConnect conn) throws Exception;
	
	/**
	 * レスポンスを開放.
	 * 
	 * @param response
	 * @param result
	 * @throws AdminException
	 */
	public void flushResponse(ResponseInfo response, final int result) throws AdminException {
		// A non-null version means the status line is already set, so a second call keeps the
		// first status and headers.
		if(response.getVersion() != null) {
			return ;
		}
		try {
			response.setState(String.valueOf(result));
			response.setStateMessage(ErrorDef.convertErrorMessage(result));
			response.setVersion("1.1");
			response.putHeader("Server", VersionDef.getPrintServerName());
			response.putHeader("Date", HttpdTimestamp.getNowTimestamp());
			response.putHeader("Expires", HttpdTimestamp.getTimestamp(0L));
			response.putHeader("Pragma", "no-cache");
			response.putHeader("Last-Modified",
				HttpdTimestamp.getNowTimestamp());
			response.putHeader("Cache-Control", "private");
			response.addHeader("Cache-Control", "no-cache");
			response.addHeader("Cache-Control", "no-store");
			response.addHeader("Cache-Control", "max-age=0");
			response.putHeader("Connection", "close");
		} catch(Exception e) {
			// Any failure is rethrown as AdminException with only the original message text.
			throw new AdminException("管理画面処理中にエラーが発生しました:" + e.getMessage());
		}
	}
	
	/**
	 * pageDirを取得.
	 * 
	 * @return
	 */
	public String getPageDir() {
		return pageDir;
	}

	/**
	 * AdminConnectに対して設定されたviewParamsの情報を出力する.
	 * 
	 * @param conn
	 * @throws AdminException
	 */
	public void viewController(AdminConnect conn) throws AdminException {
		// Both a missing template (null) and an empty one produce no body.
		if(pageInfo == null) {
			return ;
		}
		if(pageInfo.length() > 0) {
		HashMap<String, String> map = conn.getViewParams();
		ResponseInfo response = conn.getResponse();
		try {
			// A new map is stored back on the connection so later callers share it.
			if(map == null) {
				map = new HashMap<String, String>();
				conn.setViewParams(map);
			}
			// Defaulting to "" makes an unused "[% errorMessage %]" placeholder vanish.
			if(map.get("errorMessage") == null) {
				map.put("errorMessage", "");
			}
			StringBuilder buf = new StringBuilder();
			String key, val;
			int p;
			int b = 0;
			int x;
			// Here b marks where copying resumes, p is the next "[%", and x is the "%]" after it.
			while(true) {
				p = pageInfo.indexOf("[%", b);
				if(p <= -1) {
					break;
				}
				x = pageInfo.indexOf("%]", p + 1);
				// With no closing "%]", the text up to and including "[%" is copied literally and
				// the scan continues after it.
				if(x <= -1) {
					buf.append(pageInfo.substring(b, p + 2));
					b = p + 2;
					continue;
				}
				key = pageInfo.substring(p + 2, x);
				buf.append(pageInfo.substring(b, p));
				// The trimmed key is looked up first in the view params, using only non-empty
				// values. Then come PAGE_DIR, SESSION (if a session value exists) and SESSION_KEY
				// (the parameter name); unknown or empty keys emit nothing. For example, "[%
				// PAGE_DIR %]menu" with pageDir "/@admin/" becomes "/@admin/menu".
				if(key != null && (key = key.trim()).length() > 0) {
					if((val = map.get(key)) != null && val.length() > 0) {
						buf.append(val);
					} else if(PAGE_DIR.equals(key)) {
						buf.append(pageDir);
					} else if(SESSION.equals(key) && map.get("_admin_session") != null) {
						buf.append(map.get("_admin_session"));
					} else if(SESSION_KEY.equals(key)) {
						buf.append("_admin_session");
					}
				}
				b = x + 2;
			}
			buf.append(pageInfo.substring(b));
			final String body = buf.toString();
			buf = null;
			// Content-Length is the UTF-8 byte count, not the character count, so multibyte text
			// is measured correctly.
			final byte[] src = body.getBytes("UTF8");
			response.setBody(src);
			response.putHeader("Content-Type", "text/html; charset=utf-8");
			response.putHeader("Content-Length", String.valueOf(src.length));
		} catch(Exception e) {
			throw new AdminException("ページ[" + pageDir +
				"]の生成中にエラーが発生しました:" + e.getMessage());
		}
		}
	}

	/**
	 * 再実行処理
	 * 
	 * @param conn       AdminConnectが設定されます.
	 * @throws Exception
	 */
	public void forward(final AdminConnect conn) throws Exception {
		forward(false, conn, null, null);
	}
	
	/**
	 * 再実行処理
	 * 
	 * @param conn       AdminConnectが設定されます.
	 * @param path       移動先のパスが設定されます.
	 * @throws Exception
	 */
	public void forward(final AdminConnect conn, String path) throws Exception {
		forward(false, conn, path, null);
	}
	
	/**
	 * 再実行処理(再度のログイン処理有り）.
	 * 
	 * @param loginCheck true の場合はログインチェックを行う.
	 * @param conn       AdminConnectが設定されます.
	 * @throws Exception
	 */
	public void forward(final boolean loginCheck, final AdminConnect conn, String path) throws Exception {
		forward(loginCheck, conn, path, null);
	}
	
	/**
	 * 再実行処理(再度のログイン画面有り).
	 * 
	 * @param loginCheck true の場合はログインチェックを行う.
	 * @param conn       AdminConnectが設定されます.
	 * @throws Exception
	 * @param sessionKey セッション情報が設定されます.
	 */
	public void forward(final boolean loginCheck, final AdminConnect conn, String path, String sessionKey)
		throws Exception {
		// Without a login check, an already prepared response makes this a no-op.
		if(loginCheck == false && conn.isForwardFlag()) {
			return ;
		}
		// パラメータのセッションキー再登録.
		if(sessionKey != null && (sessionKey = sessionKey.trim()).length() > 0) {
			conn.getViewParams().put("_admin_session", sessionKey);
			conn.getParams().add("_admin_session", sessionKey);
		}
		// indexに移動.
		if(path == null || (path = path.trim()).length() <= 0) {
			viewController(conn);
			conn.setForwardFlag(true);
			return;
		}
		// Otherwise the target page is looked up from the manager by conf and path.
		final AbstractAdminPage p = conn.getManager().getPage(conn.getConf(), path);
		// With loginCheck, the flag is cleared and the target's execution runs first. That step
		// may redirect and set the flag; the target's view is rendered only if it did not.
		if(loginCheck) {
			conn.setForwardFlag(false);
			p.execution(conn);
			if(conn.isForwardFlag() == false) {
				p.viewController(conn);
				conn.setForwardFlag(true);
			}
		} else {
			p.viewController(conn);
			conn.setForwardFlag(true);
		}
	}
	
	/**
	 * Adminパス情報の移動.
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void redirectAdmin(AdminConnect conn, String url) throws Exception {
		redirectAdmin(conn, url, null);
	}
	
	/**
	 * Adminパス情報の移動.
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void redirectAdmin(AdminConnect conn, String url, String sessionKey) throws Exception {
		// For example, "menu" and "/menu" both become "/@admin/menu", while "/@admin/x" is kept as
		// it is.
		if(url.startsWith("/@admin/") == false) {
			if(url.startsWith("/")) {
				url = url.substring(1);
			}
			url = "/@admin/" + url;
		}
		redirect(conn, url, sessionKey);
	}
	
	/**
	 * リダイレクト情報.
	 * 
	 * @param conn
	 * @param url
	 * @throws Exception
	 */
	public void redirect(AdminConnect conn, String url) throws Exception {
		redirect(conn, url, null);
	}
	
	/**
	 * リダイレクト情報.
	 * 
	 * @param conn       AdminConnectが設定されます.
	 * @param url        新たに設定するURLが設定されます.
	 * @param sessionKey セッション情報が設定されます.
	 * 
	 * @throws Exception
	 */
	public void redirect(AdminConnect conn, String url, String sessionKey) throws Exception {
		// Without an explicit key, the request's "_admin_session" parameter is used.
		if(sessionKey == null) {
			sessionKey = (String)conn.getParams().get("_admin_session");
		}
		if (sessionKey != null) {
			// The key is appended only when the session store knows it. For example,
			// "/@admin/list?id=1" becomes "/@admin/list?id=1&_admin_session=K".
			if (conn.getSession().getSession(sessionKey) != null) {
				if (url.indexOf("?") >= 0) {
					// もし?が存在する場合は「&」のみを追加.
					url += "&_admin_session=" + sessionKey;
				} else {
					url += "?_admin_session=" + sessionKey;
				}
			}
		}
		// If the response was already flushed, the status stays unchanged, but Location is still
		// set.
		this.flushResponse(conn.getResponse(), 303);
		conn.getResponse().putHeader("Location", url);
	}
	
	/**
	 * セッションIDを取得.
	 * 
	 * @param conn
	 * @return
	 */
	public String getSessionId(AdminConnect conn) {
		return (String) conn.getParams().get("_admin_session");
	}

	
	/**
	 * セッションIDをGetパラメータ形式で取得.
	 * 
	 * @param conn
	 * @return
	 */
	public String getSessionIdByGetParam(AdminConnect conn) {
		// String concatenation yields "_admin_session=null" when the parameter is absent.
		return "_admin_session=" + conn.getParams().get("_admin_session");
	}
	
	/**
	 * attributeにエラーメッセージを積む.
	 * 
	 * @param message
	 */
	public void addErrorMessage(AdminConnect conn, String message) {
		// Null or blank messages are ignored.
		if(message == null || (message = message.trim()).length() <= 0) {
			return ;
		}
		final HashMap<String, String> p = conn.getViewParams();
		// Messages accumulate joined by "<BR>"; adding "A" then "B" gives "A<BR>B".
		String bef = p.get("errorMessage");
		if(bef != null) {
			bef = bef + "<BR>" + message;
		} else {
			bef = message;
		}
		p.put("errorMessage", bef);
	}
	
	/**
	 * ログイン確認.
	 * 
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public boolean isLogin(final AdminConnect conn) throws Exception {
		// ログイン不要の場合.
		if(conn.getConf().isAuthAdmin() == false) {
			// When admin authentication is off, false lets execution go on to nextLogin.
			return false;
		}
		// セッションが存在しない場合.
		final String key = (String) conn.getParams().get("_admin_session");
		// For an unknown session, the method redirects to the "/@admin/" index, sets the forward
		// flag and returns true, which tells the caller to stop.
		if(conn.getSession().getSession(key) == null) {
			// indexに飛ばす.
			this.redirectAdmin(conn, "/");
			conn.setForwardFlag(true);
			return true;
		}
		return false;
	}

	/**
	 * プロキシ用情報設定.
	 * 
	 * <pre>
	 * 例）outputOptions(AdminConnect, "pcSelect", {"true", "PCアクセス許可"}, {"false", "PCアクセス不許可"});
	 * Key条件に対応するパラメータを取得して、その条件に合致する条件を
	 * selectedとして処理します。
	 * </pre>
	 * @param conn
	 * @param name
	 * @param options
	 * @throws Exception
	 */
	public void outputOptions(final AdminConnect conn, final String name, final Object... options) throws Exception {
		// Passes no default, so only the request parameter can select an option.
		outputOptions(conn, name, null, options);
	}
	
	/**
	 * プロキシ用情報設定.
	 * 
	 * <pre>
	 * 例）outputOptions(AdminConnect, "pcSelect", "true", {"true", "PCアクセス許可"}, {"false", "PCアクセス不許可"});
	 * Key条件に対応するパラメータを取得して、その条件に合致する条件を
	 * 「selected」として処理します。
	 * 「値」を指定すると、対象となる「Key情報」が存在しない場合、
	 * その値を選択値として処理します。
	 * </pre>
	 * @param conn
	 * @param name
	 * @param value
	 * @param options
	 * @throws Exception
	 */
	public void outputOptions(final AdminConnect conn, final String name, final String value, final Object... options)
		throws Exception {
		// With no options, the view param under name is left unchanged.
		if(options == null || options.length <= 0) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		
		// The request parameter picks the selected option, with value as the fallback when it is
		// absent or empty.
		String data = (String) conn.getParams().get(name);
		if(data == null || data.length() <= 0) {
			data = value;
		}
		
		final int len = options.length;
		String[] vals;
		for (int i = 0; i < len; i++) {
			// Each option must be a String[] of {value, label}. Each one produces "<option
			// value='v'>label", plus " selected" when v equals data; no closing tag is written.
			vals = (String[]) options[i];
			buf.append("<option value='").append(vals[0]).append("'");
			if(vals[0].equals(data)) {
				buf.append(" selected");
			}
			buf.append(">").append(vals[1]);
		}
		final String s = buf.toString();
		buf = null;
		// Stored under name so that "[% name %]" in the template is replaced by the option list.
		conn.getViewParams().put(name, s);
	}
}
