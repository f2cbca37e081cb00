/*
 * Writes one info-level access line per request with host, client address, method, URL, status and
 * length. The class has no instance fields, so a serialized instance holds no log data.
 */
package org.seltanex.proxy.engine.conf;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.ResponseInfo;

/**
 * アクセスログ管理.
 *
 */
public class AccessManager implements Serializable {

	private static final long serialVersionUID = -3127508264310597316L;

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(AccessManager.class);

	/**
	 * コンストラクタ.
	 */
	public AccessManager() {
	}

	/**
	 * アクセスログを出力.
	 * 
	 * @param host
	 *            アクセスホスト名を設定します.
	 * @param address
	 *            クライアントアドレスを設定します.
	 * @param request
	 *            リクエスト情報を設定します.
	 * @param response
	 *            レスポンス情報を設定します.
	 */
	public void add(final String host, final String address, final RequestInfo request,
		final ResponseInfo response) {
		// Nothing is formatted when info logging is off.
		if (LOG.isInfoEnabled()) {
			// ボディが無い場合(ストリーム送信)は、Content-Lengthを出力.
			String length = response.getHeader("Content-Length", 0);
			// A buffered body's real length takes priority over the header, and with neither one
			// "-" is logged.
			if (response.getBody() != null) {
				length = String.valueOf(response.getBody().length);
			}
			LOG.info("access " + host + " " + address + " " + request.getMethod() + " " +
				request.getUrl() + " " + response.getState() + " " + (length == null ? "-" : length));
		}
	}
}
