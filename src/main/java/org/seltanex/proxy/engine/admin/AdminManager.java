/*
 * Dispatches admin-screen requests. The config maps the request URL to a page class name, and that
 * class is created by reflection once and cached. Query parameters are parsed into an AdminConnect
 * together with the managers and the single shared session store. The page runs, renders its view
 * unless it already forwarded, writes its response and marks the connection to close. Cached pages
 * are reused by every later request for the same class name.
 */
package org.seltanex.proxy.engine.admin;

import java.util.HashMap;

import org.seltanex.proxy.engine.StateException;
import org.seltanex.proxy.engine.conf.AccessManager;
import org.seltanex.proxy.engine.conf.RefusalAddressManager;
import org.seltanex.proxy.engine.conf.SeltanexProxyConfig;
import org.seltanex.proxy.engine.error.ErrorDef;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.http.ConnectionInfo;
import org.seltanex.proxy.engine.net.http.HttpParams;
import org.seltanex.proxy.engine.net.server.ProxyManager;
import org.seltanex.util.AnalysisUtil;

/**
 * 管理者用管理.
 */
public class AdminManager {
	/** 生成済みページ(クラス名, ページ). **/
	private final HashMap<String, AbstractAdminPage> pages = new HashMap<String, AbstractAdminPage>();
	
	/** セッション管理. **/
	private final AdminSession session = new AdminSession();
	
	/**
	 * コンストラクタ.
	 */
	public AdminManager() {
	}
	
	/**
	 * 管理画面のリクエストを処理.
	 * 
	 * @param conf 固有設定情報.
	 * @param manager プロキシ管理.
	 * @param refusal 拒否アドレス管理.
	 * @param accessManager アクセスログ管理.
	 * @param conn コネクション情報.
	 * @param seqId シーケンスID.
	 * @param request リクエスト情報.
	 * @throws Exception
	 */
	public void execution(SeltanexProxyConfig conf, ProxyManager manager, RefusalAddressManager refusal,
		AccessManager accessManager, ConnectionInfo conn, int seqId, RequestInfo request) throws Exception {
		// 対象ページを取得.
		final AbstractAdminPage page = getPage(conf.getAdminUrl(request.getUrl()));
		// An unknown or unloadable page class becomes a not-found error carrying the request's
		// first Host header.
		if(page == null) {
			throw new StateException(request.getHeader("Host", 0), ErrorDef.NOT_FOUND,
				"指定ページは存在しません:" + request.getUrl());
		}
		// パラメータを解析.
		final HttpParams params = new HttpParams();
		AnalysisUtil.convertAnalysisQuery(params, request);
		final AdminConnect adminConnect = new AdminConnect(this, session, conf, manager, refusal, params);
		// ページを実行.
		page.execution(adminConnect);
		// Pages that forward or redirect set this flag, so their own view is not rendered a second
		// time.
		if(adminConnect.isForwardFlag() == false) {
			page.viewController(adminConnect);
		}
		page.flushResponse(adminConnect.getResponse(), 200);
		// レスポンスを出力して切断.
		conn.getOutputStream().write(adminConnect.getResponse().responseByBinary());
		// Every admin response ends the connection after it is written.
		conn.setCloseFlag(true);
	}
	
	/**
	 * ページを取得.
	 * 
	 * @param conf 固有設定情報.
	 * @param path 「/@admin」以降のパス.
	 * @return AbstractAdminPage ページが返されます.
	 * @throws Exception
	 */
	public AbstractAdminPage getPage(SeltanexProxyConfig conf, String path) throws Exception {
		final AbstractAdminPage ret = getPage(conf.getAdminUrl("/@admin" + path));
		if(ret == null) {
			throw new StateException(null, ErrorDef.NOT_FOUND, "指定ページは存在しません:/@admin" + path);
		}
		return ret;
	}
	
	/**
	 * クラス名からページを取得.
	 * 
	 * @param name ページのクラス名.
	 * @return AbstractAdminPage ページが返されます.存在しない場合はnullが返されます.
	 */
	private AbstractAdminPage getPage(final String name) {
		// Holding the lock across lookup, creation and insertion means two threads never create
		// the same page twice.
		synchronized(pages) {
			AbstractAdminPage ret = pages.get(name);
			if(ret == null) {
				try {
					ret = Class.forName(name).asSubclass(AbstractAdminPage.class).
						getConstructor(String.class).newInstance(name);
				} catch(Exception e) {
					// Any reflection failure (class missing, not an AbstractAdminPage, no String
					// constructor) yields null and nothing is cached, so a later request tries
					// again.
					return null;
				}
				pages.put(name, ret);
			}
			return ret;
		}
	}
}
