/*
 * Handles each HTTP request the proxy receives, either answering it locally or forwarding it to a
 * backend server. It first adds mobile-client headers to the request. It then serves admin pages,
 * built-in error images and emoji images locally, and drops refused addresses, requests without a
 * User-Agent, and client kinds the target host does not allow. Forwarded requests get a rewritten
 * Host header and, for mobile clients, charset-converted query and POST data, and go out through a
 * pooled server connector. A send that finds the server connection expired is retried with a new
 * connector, up to three sends, before a 504 error. Text-like responses for mobile-enabled hosts
 * are buffered, converted and written in one piece; other responses are streamed while they are
 * received.
 */
package org.seltanex.proxy.engine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.proxy.engine.admin.AdminException;
import org.seltanex.proxy.engine.admin.AdminManager;
import org.seltanex.proxy.engine.conf.AccessManager;
import org.seltanex.proxy.engine.conf.SeltanexProxyConfig;
import org.seltanex.proxy.engine.conf.RefusalAddressManager;
import org.seltanex.proxy.engine.error.ErrorDef;
import org.seltanex.proxy.engine.error.ErrorPageManager;
import org.seltanex.proxy.engine.mobile.ConvertMobile;
import org.seltanex.proxy.engine.mobile.MobileInfo;
import org.seltanex.proxy.engine.mobile.carrier.CarrierConfig;
import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.mobile.emoji.ConvertEmoji;
import org.seltanex.proxy.engine.mobile.emoji.EmojiConfig;
import org.seltanex.proxy.engine.mobile.emoji.image.EmojiImageCache;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.ConnectionInfo;
import org.seltanex.proxy.engine.net.http.Cookie;
import org.seltanex.proxy.engine.net.http.HttpCallbackReceive;
import org.seltanex.proxy.engine.net.http.HttpdTimestamp;
import org.seltanex.proxy.engine.net.server.ExpireServerConnectException;
import org.seltanex.proxy.engine.net.server.HttpConnector;
import org.seltanex.proxy.engine.net.server.HttpPoolingConnector;
import org.seltanex.proxy.engine.net.server.ProxyInfo;
import org.seltanex.proxy.engine.net.server.ProxyManager;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.CharsetMask;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * プロキシ受信コールバック.
 *
 */
class ProxyReceiveCallback implements HttpCallbackReceive {
	// ログ.
	private static final Log LOG = LogFactory.getLog(ProxyReceiveCallback.class);
	
	// サーバーからの応答待ちスリープ時間.
	private static final long WAIT_TIME = 15L;
	
	// サーバーへの最大送信回数.
	private static final int MAX_SEND = 3;
	
	// プロキシ管理.
	private ProxyManager manager = null;
	
	// 拒否アドレス管理.
	private RefusalAddressManager refusal = null;
	
	// 固有設定情報.
	private SeltanexProxyConfig seltanexProxyConfig = null;
	
	// アクセスログ管理.
	private AccessManager accessManager = null;
	
	// 管理者用管理.
	private AdminManager admin = null;
	
	// 携帯キャリア定義.
	private CarrierConfig carrierConfig = null;
	
	// 絵文字定義.
	private EmojiConfig emojiConfig = null;
	
	/**
	 * コンストラクタ.
	 * 
	 */
	private ProxyReceiveCallback() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param manager プロキシマネージャー.
	 * @param refusal 拒否アドレス.
	 * @param accessManager アクセス管理.
	 * @throws Exception
	 */
	public ProxyReceiveCallback(ProxyManager manager, RefusalAddressManager refusal, AccessManager accessManager) 
		throws Exception {
		// Construction fails unless the manager exists and reports itself in use. The refusal and
		// access managers are stored without checks, and execution and sendReceive call them
		// directly.
		if(manager == null || !manager.isUse()) {throw new IllegalArgumentException("引数は不正です");}
		this.manager = manager;
		this.refusal = refusal;
		this.accessManager = accessManager;
		// These helpers are created once per callback instance and shared by every request this
		// instance handles.
		this.admin = new AdminManager();
		this.carrierConfig = new CarrierConfig();
		this.emojiConfig = new EmojiConfig();
		this.seltanexProxyConfig = new SeltanexProxyConfig();
	}
	
	/**
	 * コールバック実行.
	 * 
	 * @param conn コネクションステータス.
	 * @param seqId シーケンスID.
	 * @param request リクエスト情報.
	 */
	public void execution(ConnectionInfo conn, int seqId, RequestInfo request) throws Exception {
		String host;
		String url;
		InetAddress connectAddress;
		String userAgent;
		
		// Only the first Host value is read. host and url are captured before
		// changeConnectionHostName rewrites the Host header, so error pages and access logs show
		// the host the client asked for.
		host = request.getHeader("Host", 0);
		url = request.getUrl();
		
		if (LOG.isInfoEnabled()) {
			LOG.info("## access-hostName(" + seqId + "):"+host+url);
		}
		
		// The client address comes from the socket behind the connection's channel. It is used for
		// the refusal check, the warnings and the access log.
		connectAddress = conn.getSocket().socket().getInetAddress();
		
		// The order of the steps below matters. smartRequest and getMobileInfo run first, so even
		// admin requests carry normalized headers. The admin check comes before the
		// refused-address and empty User-Agent checks, so an address accepted by isAdmin reaches
		// the admin screen even if it is listed as refused.
		userAgent = request.getHeader("User-Agent", 0);
		
		// リクエストのスマートメッセージ化.
		smartRequest(request);
		
		// モバイル情報の抽出処理.
		MobileInfo mobileInfo = getMobileInfo(request, seqId);
		
		// 管理者画面１.
		if(adminAccess(request, conn, seqId, mobileInfo, host, url)) { return; }
		
		// 拒否されたユーザの場合は処理しない.
		if(refusal.isRefusal(connectAddress)) {
			// A refused address gets no response at all; the connection is only marked to be
			// closed.
			LOG.warn("拒否アドレスからのアクセスを検知["+connectAddress.getHostAddress()+"]");
			conn.setCloseFlag(true);
			return;
		}
				
		// エージェントの存在が無い場合はエラー.
		if (userAgent == null || (userAgent = userAgent.trim()).length() <= 0) {
			// The trim inside the condition also replaces userAgent with its trimmed value, which
			// is what the later warning prints.
			LOG.warn("ユーザエージェントなしのアクセスを検知["+connectAddress.getHostAddress()+"]");
			conn.setCloseFlag(true);
			return;
		}

		// エラー画像出力.
		if(errorPageToIncludeData(request, conn, mobileInfo, host, url)) { return; }
		
		// 絵文字画像出力.
		if(emojiImageData(request, conn, mobileInfo, host, url)) { return; }
		
		// ホスト名に対するプロキシ情報を取得.
		ProxyInfo info = manager.get(request);
		// With no proxy entry for the request, a NOT_FOUND error page is sent and nothing is
		// forwarded.
		if (info == null) {
			sendErrorMessage(new StateException(host, ErrorDef.NOT_FOUND,
					"指定Host["+host+"]は存在しません"), conn, host + url, mobileInfo);
			return;
		} else {
			// アクセスしていいクライアントかチェック.
			if (noAccessClient(info, mobileInfo.getMobileData())) {
				// noAccessClient is true for a mobile client on a host without mobile access, or a
				// PC client on a host without PC access.
				LOG.warn("拒否ユーザエージェントのアクセスを検知["+userAgent+"]");
				conn.setCloseFlag(true);
				return;
			}
		}
		
		// The sequence id is passed on to the backend as a request header.
		request.putHeader("X-Sequence-Id", String.valueOf(seqId));
		
		// 絵文字変換(Request),携帯クライアントのみ.
		ConvertEmoji.convertRequestBody(request, mobileInfo.getEmojiConfig(), mobileInfo.getMobileData());
		
		// セッションサーバ存在する場合.
		Cookie.getSessionId(info, request);
		
		// pool and connector are declared outside the try block so the retry loop can reassign
		// connector on each attempt.
		HttpPoolingConnector pool = null;
		HttpConnector connector = null;
		try {
			// Every later step runs inside this try block, so a failure in the Host rewrite,
			// charset conversion or sending becomes an error page.
			pool = info.getHttpPoolingConnector();
			
			// コネクションホスト名を変更.
			changeConnectionHostName(request, info);
			
			// GETやPOSTのデータ(URLパラメータ)を文字コード変換.
			if (mobileInfo.getMobileData() != null) {
				// Charset conversion runs only for mobile clients. convertDataByCharset reads
				// mobileData's carrier when the request has no charset, so this null check must
				// stay.
				convertGetPostDataByCharset(request, info, mobileInfo.getMobileData(), mobileInfo.getEmojiConfig());
			}
			
			// 再送処理.
			int sendCount = 0;
			// Example: if the first and second sends hit an expired connection, sendCount becomes
			// 1 and then 2 and the loop retries. A third expiry makes it 3 and throws a 504
			// StateException, which the catch below turns into an error page.
			while(true) {
				// コネクターを取得.
				connector = pool.getConnector(conn);
				try {
					// 送信・受信に対する処理.
					sendReceive(request, conn, info, pool, connector, mobileInfo, connectAddress, host);
				} catch (ExpireServerConnectException ee) {
					// 切断された場合は、もう一度通信を行う.
					try {
						// The expired connector is discarded. Any error while destroying it is
						// ignored, so the retry can go ahead.
						connector.destroy();
					} catch (Exception e) {}
					// 最大送信回数まで応答が無い場合はエラー.
					if (++sendCount >= MAX_SEND) {
						throw new StateException(host, 504, "指定Hostから応答がありません:" + host);
					}
					continue;
				}
				// The loop is left only when sendReceive returns normally. Other exceptions skip
				// the retry and go straight to the catch blocks.
				break;
			}
			
		} catch (AdminException ae) {
			// 管理機能でのエラー.
			sendErrorMessage(ae, conn, host + url, mobileInfo);
			
		} catch (StateException se) {
			// Stateエラー.
			sendErrorMessage(se, conn, host + url, mobileInfo);
			
		} catch (Exception e) {
			// エラーメッセージの出力.
			LOG.error("## error", e);
			// Unexpected exceptions are logged with their stack trace and reported with the
			// default INTERNAL_SERVER_ERROR state and the exception's own message.
			sendErrorMessage(e, conn, host + url, mobileInfo);
			
		}
	}
	
	/**
	 * リクエストのスマートメッセージ化.
	 * 
	 * @param req
	 */
	private static final void smartRequest(RequestInfo req) {
		// When Transfer-Encoding is present, the stored body is sent as it stands, with a fixed
		// length. Example: a 12-byte body gives Content-Length 12. With a null body, only
		// Transfer-Encoding is removed.
		if(req.getHeader("Transfer-Encoding", 0) != null) {
			if(req.getBody() != null) {
				req.putHeader("Content-Length", String.valueOf(req.getBody().length));
			}
			req.removeHeader("Transfer-Encoding");
		}
	}
	
	/**
	 * モバイル固有情報を取得.
	 * 
	 * @param request リクエスト.
	 * @param seqId シーケンスID.
	 * @return MobileInfo
	 * @throws Exception
	 */
	private MobileInfo getMobileInfo(RequestInfo request, long seqId) throws Exception {
		// The User-Agent is looked up in the carrier table. An unmatched agent counts as a PC, and
		// md stays null for the rest of the request.
		String userAgent = request.getHeader("User-Agent", 0);
		
		// ユーザエージェントの種類を取得.
		MobileData md = carrierConfig.getAgent(userAgent);
		if (md == null) {
			request.putHeader("X-Mobile-Carrier", "pc");
			if (LOG.isInfoEnabled()) {
				LOG.info("access-client("+seqId+"):pc");
			}
		} else {
			// These X-Mobile headers are put on the request itself, so the backend server receives
			// the carrier, code, screen size and media support of the client.
			request.putHeader("X-Mobile-Carrier", md.getCarrier());
			request.putHeader("X-Mobile-Code", md.getCode());
			request.putHeader("X-Mobile-Type", md.getType());
			request.putHeader("X-Mobile-X", String.valueOf(md.getX()));
			request.putHeader("X-Mobile-Y", String.valueOf(md.getY()));
			request.putHeader("X-Mobile-Jpeg", String.valueOf(md.isJpegFlag()));
			request.putHeader("X-Mobile-Gif", String.valueOf(md.isGifFlag()));
			request.putHeader("X-Mobile-Png", String.valueOf(md.isPngFlag()));
			request.putHeader("X-Mobile-Flash", String.valueOf(md.isFlashFlag()));
			if (LOG.isInfoEnabled()) {
				LOG.info("access-client("+seqId+"):" + "mobile[" + md + "]");
			}
		}
		// The MobileInfo bundles the request, the shared emoji config and md (null for PCs), and
		// is passed to every later conversion and error page.
		return new MobileInfo(request, emojiConfig, md);
	}
	
	/**
	 * 管理者用アクセスチェック.
	 * 
	 * @param request リクエスト.
	 * @param conn コネクション情報.
	 * @param seqId シーケンスID.
	 * @param mobileInfo モバイル情報.
	 * @param host アクセスホスト名.
	 * @param url アクセスURL.
	 * @return boolean [true]の場合、管理者画面へのアクセスで処理済み.
	 * @throws Exception
	 */
	private boolean adminAccess(RequestInfo request, ConnectionInfo conn, int seqId, MobileInfo mobileInfo, String host, String url) throws Exception {
		InetAddress connAddr = conn.getSocket().socket().getInetAddress();
		// Both conditions must hold: the URL must be an admin URL for this host, and the client
		// address must be an admin address.
		if(seltanexProxyConfig.isAdminUrl(host, request.getUrl()) && seltanexProxyConfig.isAdmin(connAddr)) {
			if(LOG.isInfoEnabled()) {
				LOG.info("管理者画面["+request.getUrl()+"]にアクセスを検知["+connAddr.getHostAddress()+"]");
			}
			// 管理者管理で実行する.
			try {
				// admin.execution produces the admin response itself. A failure becomes an error
				// page, and true is returned either way, so execution stops here.
				admin.execution(seltanexProxyConfig, manager, refusal, accessManager, conn, seqId, request);
			} catch(Exception e) {
				LOG.error("admin-error", e);
				sendErrorMessage(e, conn, host + url, mobileInfo);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 内部のエラー画像用処理.
	 * 
	 * @param request リクエスト.
	 * @param conn コネクション情報.
	 * @param mobileInfo モバイル情報.
	 * @param host アクセスホスト名.
	 * @param url アクセスURL.
	 * @return boolean [true]の場合、処理済み.
	 * @throws Exception
	 */
	private boolean errorPageToIncludeData(RequestInfo request, ConnectionInfo conn, MobileInfo mobileInfo, String host, String url) throws Exception {
		// エラーページ画像出力.
		if (request.getUrl().startsWith(ErrorDef.ERROR_URL_HEADER)) {
			// The URL is mapped onto a file under ./error only after its query string is cut off.
			try {
				String errImgUrl = AnalysisUtil.cutGetParam(request.getUrl());

				// The ERROR_URL_HEADER prefix is replaced with "/error"; every ".." is then
				// removed and "." is put in front, giving a path relative to the working
				// directory.
				errImgUrl = "/error" + errImgUrl.substring(ErrorDef.ERROR_URL_HEADER.length());

				// 親ディレクトリアクセスは出来ないようにする.
				errImgUrl = StringUtil.changeString(errImgUrl, "..", "");

				// カレントディレクトリからの相対パスにする.
				errImgUrl = "." + errImgUrl;

				// エラーディレクトリ配下のファイルかチェック.
				File errBaseDir = new File("./error").getCanonicalFile();
				// The resolved file must lie strictly below ./error. Adding the separator keeps a
				// sibling such as ./error2/x and the directory itself from passing the prefix
				// test.
				File errImgFile = new File(errImgUrl).getCanonicalFile();
				if (!errImgFile.getPath().startsWith(errBaseDir.getPath() + File.separator)) {
					// This bare exception is caught below and answered with NOT_FOUND. The same
					// happens when the file cannot be read.
					throw new Exception();
				}

				// エラー画像のファイルを取得.
				byte[] bin = FileUtil.getFile(errImgUrl);

				// 成功した場合は、画像を出力.
				ResponseInfo response = new ResponseInfo();
				response.setBody(bin);
				response.setState("200");
				response.setVersion("1.1");
				// The Content-Type comes from ErrorDef, based on the file name.
				response.addHeader("Content-Type", ErrorDef.getMimeType(errImgUrl));

				if (response.getBody() != null) {
					// Mobile conversion is applied only when a body was read.
					ConvertMobile.convert(response, mobileInfo);
				}

				// レスポンスを出力.
				settingResponse(response, conn, request);

			} catch (Exception e) {
				sendErrorMessage(new StateException(host, ErrorDef.NOT_FOUND, "指定画像は存在しません:"
						+ request.getUrl()), conn, host + url, mobileInfo);
			}
			// true is returned even when the image failed, because an error page has already been
			// sent.
			return true;
		}
		return false;
	}
	
	/**
	 * 絵文字画像用処理.
	 * 
	 * @param request リクエスト.
	 * @param conn コネクション情報.
	 * @param mobileInfo モバイル情報.
	 * @param host アクセスホスト名.
	 * @param url アクセスURL.
	 * @return boolean [true]の場合、処理済み.
	 * @throws Exception
	 */
	private boolean emojiImageData(RequestInfo request, ConnectionInfo conn, MobileInfo mobileInfo, String host, String url) throws Exception {
		// 絵文字画像.
		if (request.getUrl().startsWith(EmojiImageCache.URL_HEAD)) {
			try {
				// The query string is removed; the rest after URL_HEAD must be the emoji file
				// number.
				String emojiImgUrl = AnalysisUtil.cutGetParam(request.getUrl());

				// 絵文字画像のファイルNoを取得.
				emojiImgUrl = emojiImgUrl.substring(EmojiImageCache.URL_HEAD.length());
				// Only all-digit numbers pass. Example: "123" is accepted, while "12a" or an empty
				// rest leads to NOT_FOUND.
				if (!emojiImage(emojiImgUrl)) {
					throw new Exception();
				}

				// 絵文字画像を取得.
				byte[] bin = EmojiImageCache.getInstance().getImage(emojiImgUrl);

				// 成功した場合は、画像を出力.
				ResponseInfo response = new ResponseInfo();
				response.setBody(bin);
				response.setState("200");
				response.setVersion("1.1");
				// Emoji images are always labelled image/gif, and no mobile conversion is applied
				// to them.
				response.addHeader("Content-Type", "image/gif");
				settingResponse(response, conn, request);

			} catch (Exception e) {
				sendErrorMessage(new StateException(host, ErrorDef.NOT_FOUND, "指定絵文字は存在しません:"
						+ request.getUrl()), conn, host + url, mobileInfo);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 接続されているクライアントにアクセス権があるかチェック.
	 * 
	 * @param info 対応クライアント情報.
	 * @param mobileData モバイルデータ.
	 * @return boolean [true]の場合、アクセス出来ない.
	 */
	private boolean noAccessClient(ProxyInfo info, MobileData mobileData) {
		// Mobile clients are checked against the mobile flag, and PCs (mobileData null) against
		// the PC flag.
		if (!info.isAccessMobileFlag() && mobileData != null) {
			return true;
		} else if (!info.isAccessPcFlag() && mobileData == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * コネクションするホスト名を、本来接続するホスト名に変更.
	 * 
	 * @param request リクエスト.
	 * @param info プロキシ情報.
	 * @throws Exception
	 */
	private void changeConnectionHostName(RequestInfo request, ProxyInfo info) throws Exception {
		// Example: destination "backend" on port 80 gives Host "backend"; on port 8080 it gives
		// "backend:8080".
		if (info.getPort() == 80) {
			request.putHeader("Host", info.getDestUrl());
		} else {
			request.putHeader("Host", info.getDestUrl() + ":" + info.getPort());
		}
	}
	
	/**
	 * サーバコネクタを終了.
	 * 
	 * @param request リクエスト.
	 * @param pool プーリングコネクタ.
	 * @param connector コネクタ.
	 * @throws Exception
	 */
	private void exitServerConnector(RequestInfo request, HttpPoolingConnector pool, HttpConnector connector) throws Exception {
		// The connector goes back to the pool only when it is not local and the client did not
		// send Connection: close. Otherwise it is destroyed.
		if (!connector.isLocal() &&
			!"close".equals(request.getHeader("Connection", 0))) {
			pool.releaseConnector(connector);
		}else if(connector != null){
			connector.destroy();
		}
	}
	
	/**
	 * レスポンスを設定.<br>
	 * また出力処理もここで行う.<br>
	 * 
	 * @param res レスポンス情報.
	 * @param conn コネクション情報.
	 * @param req リクエスト情報.
	 * @throws Exception
	 */
	private static final void settingResponse(ResponseInfo res, ConnectionInfo conn, RequestInfo req) throws Exception {
		// The connection closes by default. Only a trimmed, exactly lowercase "keep-alive" keeps
		// it open, so "Keep-Alive" still closes it.
		boolean closeFlag = true;
		
		// コネクションがKeep-Alive接続かそれ以外のクローズかチェック.
		String connectionMode = req.getHeader("Connection", 0);
		if (connectionMode != null) {
			if((connectionMode = connectionMode.trim()).length() > 0
				&& "keep-alive".equals(connectionMode)) {
				closeFlag = false;
			}
		}
		
		res.removeHeader("Keep-Alive");
		res.removeHeader("Connection");
		res.removeHeader("Transfer-Encoding");
		// The framing headers from the server are dropped because the whole body is written at
		// once with a freshly computed Content-Length.
		res.removeHeader("Content-Length");
		
		if (closeFlag) {
			res.putHeader("Connection", "close");
			conn.setCloseFlag(true);
		} else {
			// The timeout is sent in seconds. Example: 15000 ms gives "timeout=15", and max is the
			// connection's count.
			res.putHeader("Keep-Alive", "timeout=" + (conn.getTimeout() / 1000L));
			res.addHeader("Keep-Alive", "max=" + conn.getCount());
			res.putHeader("Connection", "keep-alive");
		}
		
		// ボディサイズ.
		if (res.getBody() == null) {
			res.putHeader("Content-Length", "0");
		} else {
			res.putHeader("Content-Length", String.valueOf(res.getBody().length));
		}
		// サーバ情報.
		if (res.getHeader("Server", 0) == null) {
			res.putHeader("Server", VersionDef.getServerName());
		} else {
			// An existing Server header keeps its value, with the proxy name appended, for example
			// "X@(SeltanexProxy-b1.07)".
			res.putHeader("Server", res.getHeader("Server", 0) + "@("
					+ VersionDef.getServerName() + ")");
		}
		
		// 無効時間.
		res.putHeader("Expires", HttpdTimestamp.getTimestamp(0L));
		// Every response this method writes is marked as already expired and not cacheable.
		res.putHeader("Pragma", "no-cache");
		res.putHeader("Last-Modified", HttpdTimestamp.getNowTimestamp());
		res.putHeader("Cache-Control", "private");
		res.addHeader("Cache-Control", "no-cache");
		res.addHeader("Cache-Control", "no-store");
		res.addHeader("Cache-Control", "max-age=0");
		
		try {
			OutputStream outputStream = conn.getOutputStream();
			// A failed write is not rethrown; it only marks the connection to be closed.
			outputStream.write(res.responseByBinary());
		} catch (Exception e) {
			try {
				conn.setCloseFlag(true);
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * レスポンスヘッダを設定.
	 * 
	 * @param res レスポンス情報.
	 * @param conn コネクション情報.
	 * @param req リクエスト情報.
	 * @throws Exception
	 */
	private void settingHeader(ResponseInfo res, ConnectionInfo conn, RequestInfo req) throws Exception {
		// The keep-alive and no-cache handling matches settingResponse. This method keeps the
		// server's Content-Length and Transfer-Encoding and writes nothing, so a streamed body
		// passes through with its original framing.
		boolean closeFlag = true;

		String connectionMode = req.getHeader("Connection", 0);
		if (connectionMode != null) {
			if((connectionMode = connectionMode.trim()).length() > 0
				&& "keep-alive".equals(connectionMode)) {
				closeFlag = false;
			}
		}
		res.removeHeader("Keep-Alive");
		res.removeHeader("Connection");
		if (closeFlag) {
			res.putHeader("Connection", "close");
			conn.setCloseFlag(true);
		} else {
			res.putHeader("Keep-Alive", "timeout=" + (conn.getTimeout() / 1000L));
			res.addHeader("Keep-Alive", "max=" + conn.getCount());
			res.putHeader("Connection", "keep-alive");
		}
		
		if (res.getHeader("Server", 0) == null) {
			res.putHeader("Server", VersionDef.getServerName());
		} else {
			res.putHeader("Server", res.getHeader("Server", 0) + "@("
					+ VersionDef.getServerName() + ")");
		}
		
		res.putHeader("Expires", HttpdTimestamp.getTimestamp(0L));
		res.putHeader("Pragma", "no-cache");
		res.putHeader("Last-Modified", HttpdTimestamp.getNowTimestamp());
		res.putHeader("Cache-Control", "private");
		res.addHeader("Cache-Control", "no-cache");
		res.addHeader("Cache-Control", "no-store");
		res.addHeader("Cache-Control", "max-age=0");
	}
	
	/**
	 * エラーメッセージ送信.
	 * 
	 * @param e              例外.
	 * @param conn           コネクション情報.
	 * @param host           ホスト名.
	 * @param info           モバイル情報.
	 */
	private static final void sendErrorMessage(Exception e, ConnectionInfo conn,
			String host, MobileInfo info) {
		if (conn != null) {
			String message = null;
			// The state defaults to 500. A StateException supplies its own state and message, and
			// its host replaces the host argument.
			int state = ErrorDef.INTERNAL_SERVER_ERROR;
			if (e instanceof StateException) {
				StateException es = (StateException) e;
				message = es.getErrorMessage();
				state = es.getState();
				host = es.getHost();
				LOG.warn("host:" + host + " state:" + state + " message:" + message);
			} else {
				message = e.getMessage();
			}
			try {
				ResponseInfo res = ErrorPageManager.getInstance().getErrorResponse(
						info, host, state, null, message);
				// An error page for a mobile client is converted like a normal response before it
				// is written.
				if (res.getBody() != null) {
					ConvertMobile.convert(res, info);
				}

				OutputStream outputStream = conn.getOutputStream();
				// If the error page cannot be built or written, the connection is only marked to
				// be closed.
				outputStream.write(res.responseByBinary());
			} catch (Exception ee) {
				try {
					conn.setCloseFlag(true);
				} catch (Exception e1) {
				}
			}
		}
	}
	
	/**
	 * 絵文字画像かチェック.
	 * 
	 * @param url
	 *            チェック文字.
	 * 
	 * @return true の場合、絵文字画像.
	 */
	private boolean emojiImage(String url) {
		// Returns false for null or empty input, and true only when every character is a digit
		// from 0 to 9.
		if (url == null || url.length() <= 0) {
			return false;
		}
		int len = url.length();
		char c;
		for (int i = 0; i < len; i++) {
			c = url.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * GETやPOSTの文字コードをあわせる.
	 * 
	 * @param request リクエスト情報.
	 * @param info 対応サーバ情報.
	 * @param mobileData モバイル固有データ.
	 */
	private void convertGetPostDataByCharset(RequestInfo request, ProxyInfo info, MobileData mobileData, EmojiConfig emojiConfig
			) throws Exception {
		// POSTデータがある場合.
		if ("POST".equals(request.getMethod())) {
			// The body is decoded as ISO-8859-1, which maps each byte to one character, so the raw
			// bytes reach convertDataByCharset unchanged.
			if (request.getBody() != null && request.getBody().length > 0) {
				String bstr = convertDataByCharset(request, info, mobileData, emojiConfig, new String(request.getBody(), "ISO-8859-1"));
				
				// The converted text is encoded with the target host's charset.
				request.setBody(bstr.getBytes(info.getCharset()));
				bstr = null;
			}
		}
		
		// Only the text after the first '?' is converted; the path and the '?' itself are kept.
		int p = request.getUrl().indexOf("?");
		if (p >= 0) {
			// GETデータも同様に変換.
			String url = request.getUrl();
			String query = url.substring(p + 1);
			// 新しくURLを出力.
			query = convertDataByCharset(request, info, mobileData, emojiConfig, query);
			request.setUrl(url.substring(0, p + 1) + query);
		}
	}
	
	/**
	 * GETやPOSTの文字コードをあわせる.
	 * 
	 * @param request リクエスト情報.
	 * @param info 対応サーバ情報.
	 * @param mobileData モバイル固有データ.
	 * @param data 入力文字列.
	 * @return String 修正された文字列.
	 * @throws Exception
	 */
	private String convertDataByCharset(RequestInfo request, ProxyInfo info, MobileData mobileData, EmojiConfig emojiConfig, String data) 
		throws Exception {
		// The target is the host's charset. When the request has no charset, SoftBank-style
		// carriers use their emoji charset (Windows-31J becomes SHIFT_JIS) and others use
		// SHIFT_JIS. That choice is stored on the request, so a POST body and its query string use
		// the same source.
		String reqCharset = info.getCharset();
		String src;
		String dest;
		
		// GETデータを、文字コードがShift_JISへ(携帯用).
		if (request.getCharset() == null) {
			
			if (mobileData.getCarrier().startsWith("softbank")) {
				reqCharset = emojiConfig.getCharset(emojiConfig.getCarrierName(mobileData));
				if ("Windows-31J".equals(reqCharset)) {
					reqCharset = "SHIFT_JIS";
				}
			} else {
				reqCharset = "SHIFT_JIS";
			}
			request.setCharset(reqCharset);
		} else if (!isCharset(request.getCharset(), info
				.getCharset())) {
			// A request charset that differs from the host's becomes the source. If they match,
			// reqCharset stays the host charset and nothing is converted.
			reqCharset = request.getCharset();
		}
		
		if (!isCharset(reqCharset, info.getCharset())) {
			src = CharsetMask.getCharset(reqCharset);
			dest = CharsetMask.getCharset(info.getCharset());
			// If CharsetMask does not recognize either name, the data is returned unchanged.
			if (src != null && dest != null) {
				data = AnalysisUtil.convertBodyByCharset(data, src, dest);
			}
		}
		return data;
	}
	
	/**
	 * 同じ文字コードかチェック.
	 * 
	 * @param src 元になる文字コード名.
	 * @param dest 変換したい文字コード名.
	 * @return boolean [true]の場合、同じ文字になる.
	 */
	private boolean isCharset(String src, String dest) {
		// Names are compared after CharsetMask normalization. An unrecognized name counts as
		// different.
		src = CharsetMask.getCharset(src);
		dest = CharsetMask.getCharset(dest);
		if (src != null && dest != null) {
			return src.equals(dest);
		}
		return false;
	}
	
	/**
	 * 送信・受信.
	 * 
	 * @param request リクエスト.
	 * @param conn コネクション.
	 * @param info プロキシ情報.
	 * @param pool プーリング接続.
	 * @param connector 一般接続.
	 * @param mobileInfo モバイル情報.
	 * @param connectAddress 接続アドレス.
	 * @param host ホストアドレス.
	 * @throws Exception
	 */
	private void sendReceive(RequestInfo request, ConnectionInfo conn,
		ProxyInfo info, HttpPoolingConnector pool, HttpConnector connector,
		MobileInfo mobileInfo, InetAddress connectAddress, String host) throws Exception {
		
		// リクエストをサーバへ送信.
		connector.send(request);

		// レスポンスを受信.
		ResponseInfo response = null;
		int responseCont = 0;
		// Each pass first checks the connection. A null response means nothing has arrived yet, so
		// the loop sleeps WAIT_TIME ms. A lost connection throws ExpireServerConnectException,
		// which makes execution retry with a new connector.
		while (true) {
			// コネクションが切断された場合.
			if (!pool.checkConnect(connector)) {
				throw new ExpireServerConnectException("コネクションが切断されています");
			}
			// レスポンスを受信.
			response = connector.receive(null, null);
			if (response == null) {
				// コネクションが切断された場合.
				if (!pool.checkConnect(connector)) {
					throw new ExpireServerConnectException("コネクションが切断されています");
				}
				Thread.sleep(WAIT_TIME);
			} else {
				break;
			}
			responseCont++;
		}
		
		// レスポンス内容が不正な場合.
		if (response.getState() == null || response.getVersion() == null || response.headerSize() == 0) {
			// A response without a status, version or headers is treated as broken. The connector
			// is destroyed and a 500 error is raised.
			connector.destroy();
			throw new StateException(host, ErrorDef.INTERNAL_SERVER_ERROR, "指定Hostはエラーのため切断されました:" + host);
		}
		
		// レスポンスコンテンツタイプがHTML、テキストの場合.
		if (info.isAccessMobileFlag() && ReceiveAnalysisDefine.isAnalysis(
				response.getHeader("Content-Type", 0))) {
			
			// 全て受信.
			response = connector.receive(null, response);
			// 受信途中でタイムアウトした場合は、サーバコネクタを破棄.
			if (response == null) {
				// The second receive continues the partial response until the body is complete. A
				// null result means it timed out partway through.
				connector.destroy();
				throw new StateException(host, 504, "指定Hostから応答がありません:" + host);
			}
			
			// サーバコネクタを終了.
			exitServerConnector(request, pool, connector);
			// connector is cleared after it has been released or destroyed, so it is not used
			// again.
			connector = null;
			
			// モバイル変換.
			if (response.getBody() != null) {
				// Only buffered responses reach ConvertMobile and the proxy error charset handling
				// below.
				ConvertMobile.convert(response, mobileInfo);
			}
			
			// プロキシエラー文字コード変換.
			ErrorPageManager.getInstance().proxyErrorResponse(
					response, request, mobileInfo);
			
			// コネクションクローズなどを設定.
			settingResponse(response, conn, request);
			
			// アクセスログ出力.
			accessManager.add(host, connectAddress.getHostAddress(), request, response);
			
		} else {
			// それ以外の場合.
			OutputStream outputStream = null;
			try {
				// まずはヘッダ情報を送る.
				settingHeader(response, conn, request);
				
				// 送信.
				outputStream = new BufferedOutputStream(conn.getOutputStream());
				// The response is written in the form it was first received, with false passed;
				// receive then streams the rest of the body into the same buffered stream.
				outputStream.write(response.responseByBinary(false));
				
				// 受信しながら送信.
				connector.receive(outputStream, response);
				// The flush is needed because the BufferedOutputStream can still hold the last
				// part of the body.
				outputStream.flush();
				
				// サーバコネクタを終了.
				exitServerConnector(request, pool, connector);
				connector = null;
			} catch(Exception e) {
				// ここでエラーの場合はどうしようもないので、コネクションのみ切断.
				try {
					// Part of the response may already have reached the client, so no error page
					// is possible; the client connection is marked to close and the server
					// connector is destroyed.
					conn.setCloseFlag(true);
				} catch (Exception e1) {
				}
				
				// サーバコネクタを切断.
				if(connector != null) {
					connector.destroy();
				}
			}
			
			// アクセスログ出力.
			accessManager.add(host, connectAddress.getHostAddress(), request, response);
		}
	}
	
}
