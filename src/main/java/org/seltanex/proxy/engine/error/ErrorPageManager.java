/*
 * Builds HTML error pages for the proxy from template files and a bundled default template, using
 * one shared instance. create must run first: it fixes the error template directory under a given
 * base directory and loads the default template. Template lookup walks from the directory matching
 * the request path up to the error directory root. It prefers a status-specific file such as
 * 404.html over error.html, with an 'm.' prefix for mobile clients, and ErrorPageTemplate then
 * fills in the placeholders. Mobile pages are encoded in Shift_JIS and sent with status 200,
 * others in UTF-8.
 */
package org.seltanex.proxy.engine.error;

import java.io.File;

import org.seltanex.proxy.engine.VersionDef;
import org.seltanex.proxy.engine.mobile.MobileInfo;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.HttpdTimestamp;
import org.seltanex.util.FileUtil;
import org.seltanex.util.GZIPBinary;
import org.seltanex.util.StringUtil;

/**
 * エラーページ管理.
 */
public class ErrorPageManager {
	/** デフォルトテンプレート. **/
	private static final String DEFAULT_TEMPLATE = "org/seltanex/proxy/engine/error/default.error";
	
	/** エラーページ. **/
	private static final String ERROR_PAGE = "error.html";
	
	/** エラーテンプレートの格納ディレクトリ. **/
	private static final String ERROR_DIR = "error/";
	
	/** モバイルエラーページのヘッダ. **/
	private static final String MOBILE_ERROR_HEADER = "m.";
	
	/** エラーページ用ディレクトリ. **/
	private String errorPageDir = null;
	
	/** デフォルトテンプレートの内容. **/
	private String defaultTemplate = null;
	
	/**
	 * コンストラクタ.
	 */
	private ErrorPageManager() {}
	
	/**
	 * ファイナライズ処理.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		// nullクリア.
		errorPageDir = null;
		defaultTemplate = null;
	}
	
	/** シングルトンクラス. **/
	private static final ErrorPageManager SNGL = new ErrorPageManager();
	
	/**
	 * インスタンスを取得.
	 * 
	 * @return
	 */
	public static final ErrorPageManager getInstance() {
		// Always the same instance, created at class load; its directory and default template are
		// empty until create is called.
		return SNGL;
	}
	
	/**
	 * 生成.
	 * 
	 * @param directory
	 * @throws Exception
	 */
	public void create(String directory) throws Exception {
		// Normalises the base directory, e.g. 'opt\proxy' becomes '/opt/proxy/' and errorPageDir
		// becomes '/opt/proxy/error/'; null or blank input throws instead.
		if(directory != null && (directory = directory.trim()).length() > 0) {
			directory = StringUtil.changeString(directory, "\\", "/");
			if(!directory.startsWith("/")) {
				directory = "/" + directory;
			}
			if(!directory.endsWith("/")) {
				directory = directory + "/";
			}
			this.errorPageDir = directory + ERROR_DIR;
			this.defaultTemplate = FileUtil.getScriptByResource(DEFAULT_TEMPLATE, null);
		}else {
			throw new IllegalArgumentException("カレントディレクトリは不正です");
		}
	}
	
	/**
	 * 受け取ったエラーの内容を、プロキシ用エラーに書き換え.
	 * 
	 * @param res
	 * @param req
	 * @param info
	 * @throws Exception
	 */
	public void proxyErrorResponse(ResponseInfo res, RequestInfo req, MobileInfo info) 
		throws Exception {
		// The status string must be numeric or parseInt throws; codes below 400 leave the response
		// untouched.
		int state = Integer.parseInt(res.getState());
		if(state < ErrorDef.BAD_REQUEST) {
			return;
		}
		// If no template file matches, the upstream error body is kept as is; the default template
		// is not used here.
		final String template = getErrorTemplate(info, res.getState(), req.getUrl());
		if(template == null || template.length() <= 0) {
			return;
		}
		final String body = ErrorPageTemplate.createErrorPage(template,
			String.valueOf(state), ErrorDef.convertErrorMessage(state), null,
			req.getUrl());
		if(body != null) {
			// Mobile bodies are re-encoded as Shift_JIS, sent uncompressed by dropping
			// Content-Encoding, and given status 200.
			if(info.getMobileData() != null) {
				res.putHeader("Content-Type", "text/html; charset=SHIFT_JIS");
				res.setBody(body.getBytes("SHIFT_JIS"));
				res.removeHeader("Content-Encoding");
				res.setState("200");
			} else {
				res.putHeader("Content-Type", "text/html; charset=UTF8");
				res.setBody(body.getBytes("UTF8"));
				// If the upstream response declared an encoding containing 'zip', the new body is
				// gzipped to stay consistent with that header.
				if(res.getHeader("Content-Encoding",0) != null &&
					res.getHeader("Content-Encoding",0).indexOf("zip") >= 0) {
					res.setBody(GZIPBinary.getInstance().convertBinaryByGZIP(res.getBody()));
				}
			}
			// Computed after any compression so the length matches the bytes actually sent.
			res.putHeader("Content-Length", String.valueOf(res.getBody().length));
		}
		return;
	}
	
	/**
	 * エラーページのレスポンス情報を取得.
	 * 
	 * @param info
	 *            モバイル情報を設定.
	 * @param host
	 *            ホスト名を設定.
	 * @param code
	 *            返すエラーのステータスを設定.
	 * @return ResponseInfo: エラーページ情報を設定.
	 * @throws Exception
	 */
	public ResponseInfo getErrorResponse(MobileInfo info, String host, int code, String message, String detail)
		throws Exception {
		// A null or empty message falls back to the reason phrase, e.g. 503 gives 'Service
		// Unavailable'.
		if(message == null || message.length() <= 0) {
			message = ErrorDef.convertErrorMessage(code);
		}
		final ResponseInfo ret = new ResponseInfo();
		ret.setState(String.valueOf(code));
		ret.setStateMessage(message);
		ret.setVersion("1.1");
		ret.putHeader("Server", VersionDef.getPrintServerName());
		ret.putHeader("Date", HttpdTimestamp.getNowTimestamp());
		ret.putHeader("Expires", HttpdTimestamp.getTimestamp(0l));
		ret.putHeader("Pragma", "no-cache");
		ret.putHeader("Last-Modified", HttpdTimestamp.getNowTimestamp());
		ret.putHeader("Cache-Control", "private");
		ret.addHeader("Cache-Control", "no-cache");
		ret.addHeader("Cache-Control", "no-store");
		ret.addHeader("Cache-Control", "max-age=0");
		
		// モバイル対応.
		if(info.getMobileData() != null) {
			ret.putHeader("Content-Type", "text/html; charset=SHIFT_JIS");
		}else {
			ret.putHeader("Content-Type", "text/html; charset=UTF8");
		}
		
		String res = getErrorPage(info, host, code, message, detail);
		byte[] body = null;
		// モバイル対応.
		if(info.getMobileData() != null) {
			body = res.getBytes("SHIFT_JIS");
			ret.setState("200");
		}else {
			body = res.getBytes("UTF8");
		}
		res = null;
		ret.putHeader("Content-Length", String.valueOf(body.length));
		ret.setBody(body);
		return ret;
	}
	
	/**
	 * エラーページを取得.
	 * 
	 * @param info
	 *            モバイル情報を設定.
	 * @param host
	 *            ホスト名を設定.
	 * @param code
	 *            返すエラーのステータスを設定.
	 * @param message
	 *            エラーメッセージを設定.
	 *            nullか空の場合は、エラーステータスに応じたメッセージが設定されます.
	 * @param detail
	 *            詳細.
	 * @return String
	 *         エラーページのソース.
	 * @throws Exception
	 */
	public String getErrorPage(MobileInfo info, String host, int code, String message, String detail)
		throws Exception {
		if(host == null || host.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}else if(message == null || message.length() <= 0) {
			message = ErrorDef.convertErrorMessage(code);
		}
		// host is also the lookup path for getErrorTemplate; a host without '/' leaves that path
		// empty, so only the top error directory is searched.
		String template = getErrorTemplate(info, String.valueOf(code), host);
		// Falls back to the bundled default template loaded by create.
		if(template == null || template.length() <= 0) {
			template = defaultTemplate;
		}
		return ErrorPageTemplate.createErrorPage(template, String.valueOf(code), message, detail, host);
	}
	
	/**
	 * デフォルトのエラーページを取得.
	 * 
	 * @param host
	 *            ホスト名を設定.
	 * @param code
	 *            返すエラーのステータスを設定.
	 * @param message
	 *            エラーメッセージを設定.
	 * @param detail
	 *            詳細. nullでも可.
	 * @return String
	 *         エラーページのソース. 作成できない場合はnull.
	 */
	public String getDefaultErrorPage(String host, int code, String message, String detail) {
		// Any failure, such as a null or blank message or a template not yet loaded, turns into a
		// null result; the message is not defaulted here.
		try {
			return ErrorPageTemplate.createErrorPage(defaultTemplate, String.valueOf(code), message, detail,
				host);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * エラーページテンプレートの取得.
	 * 
	 * @param info
	 * @param state
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private String getErrorTemplate(MobileInfo info, String state, String url)
		throws Exception {
		// Drops everything up to and including the first '/', e.g. 'example.com/a/b' gives 'a/b';
		// a URL without '/' gives the empty path.
		String path = url;
		int p = path.indexOf("/");
		if(p >= 0) {
			path = path.substring(p + 1);
		}else {
			path = "";
		}
		
		// モバイル対応.
		String codePage = null;
		if(info.getMobileData() != null) {
			codePage = MOBILE_ERROR_HEADER + state + ".html";
		} else {
			codePage = state + ".html";
		}
		String errorPage = null;
		if(info.getMobileData() != null) {
			errorPage = MOBILE_ERROR_HEADER + ERROR_PAGE;
		} else {
			errorPage = ERROR_PAGE;
		}
		
		// For path 'a/b' the candidates are errorPageDir+'a/b/', then errorPageDir+'a/', then the
		// root itself; in each, the status file (e.g. 404.html) wins over error.html. The loop
		// returns null once the empty path has been checked.
		while(true) {
			String target = errorPageDir + path;
			if (!target.endsWith("/")) {
				target = target + "/";
			}
			// Directories whose canonical path lies outside errorPageDir, e.g. through '..'
			// segments, are skipped, but the walk continues upward.
			if (isInErrorPageDir(target)) {
				if (FileUtil.isFileExists(target + codePage)) {
					return FileUtil.getFileByString(target + codePage, "UTF8");
				} else if (FileUtil.isFileExists(target + errorPage)) {
					return FileUtil.getFileByString(target + errorPage, "UTF8");
				}
			}
			if(path.length() <= 0) {
				return null;
			}
			p = path.lastIndexOf("/");
			if (p != -1) {
				path = path.substring(0, p);
			} else {
				path = "";
			}
		}
	}
	
	/**
	 * 指定パスがエラーページ用ディレクトリ配下かチェック.
	 * 
	 * @param target
	 * @return
	 * @throws Exception
	 */
	private boolean isInErrorPageDir(String target) throws Exception {
		// Canonical paths resolve '.', '..' and symbolic links, so the comparison is by real
		// location; appending the separator keeps '/x/error2' from matching base '/x/error'.
		final String base = new File(errorPageDir).getCanonicalPath();
		final String tgt = new File(target).getCanonicalPath();
		return tgt.equals(base) || tgt.startsWith(base.endsWith(File.separator) ?
			base : base + File.separator);
	}
}
