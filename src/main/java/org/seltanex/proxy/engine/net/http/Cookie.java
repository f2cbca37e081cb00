/*
 * Finds the session ID for a request, first in its Cookie headers and then in its query or form
 * parameters. When the ID comes only from the parameters, the Cookie header is rewritten so the
 * server still receives it as a cookie.
 */
package org.seltanex.proxy.engine.net.http;

import java.util.ArrayList;

import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.server.ProxyInfo;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.StringUtil;

/**
 * Cookie処理.
 */
public class Cookie {
	/** Cookieヘッダ. **/
	private static final String COOKIE = "Cookie";

	/**
	 * コンストラクタ.
	 */
	private Cookie() {
	}

	/**
	 * セッションIDを取得.
	 * <pre>
	 * Cookieにセッション名が無く、GET/POSTパラメータに存在する場合(Cookie非対応端末)は、
	 * サーバ向けにCookieヘッダへ追加します.
	 * </pre>
	 *
	 * @param info プロキシ情報.
	 * @param req リクエスト情報.
	 * @return String セッションIDが返されます. 存在しない場合はnull.
	 * @throws Exception
	 */
	public static final String getSessionId(ProxyInfo info, RequestInfo req) throws Exception {
		String name = info.getSessionName();
		if (name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		// Cookieから検索.
		StringBuilder buf = new StringBuilder();
		int len = req.headerSize(COOKIE);
		for (int i = 0; i < len; i++) {
			String c = req.getHeader(COOKIE, i);
			ArrayList<String> lst = StringUtil.cutString(c, ";");
			for (int j = 0; j < lst.size(); j++) {
				String one = lst.get(j).trim();
				int p = one.indexOf("=");
				// p > 0 skips pieces that have no "=" or an empty name, and the name match is
				// case-sensitive after trimming.
				if (p > 0 && name.equals(one.substring(0, p).trim())) {
					return one.substring(p + 1).trim();
				}
			}
			// Headers without a match are joined with "; " so that the rewritten header keeps
			// every earlier cookie.
			if (buf.length() > 0) {
				buf.append("; ");
			}
			buf.append(c);
		}
		// GET/POSTパラメータから検索.
		HttpParams params = new HttpParams();
		AnalysisUtil.convertAnalysisQuery(params, req);
		String id = (String) params.get(name, 0);
		if (id == null || (id = id.trim()).length() <= 0) {
			return null;
		}
		if (buf.length() > 0) {
			buf.append("; ");
		}
		// Example: headers "a=1" and "b=2", session name "sid" and query "?sid=xyz" give the
		// single header "a=1; b=2; sid=xyz".
		req.putHeader(COOKIE, buf.append(name).append("=").append(id).toString());
		return id;
	}
}
