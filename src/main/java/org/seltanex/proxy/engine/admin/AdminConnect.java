package org.seltanex.proxy.engine.admin;

import java.util.HashMap;

import org.seltanex.proxy.engine.conf.RefusalAddressManager;
import org.seltanex.proxy.engine.conf.SeltanexProxyConfig;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.HttpParams;
import org.seltanex.proxy.engine.net.server.ProxyManager;

/**
 * 管理画面の1リクエスト分の処理情報.
 */
public class AdminConnect {
	/** 管理者用管理. **/
	private AdminManager manager = null;
	
	/** セッション管理. **/
	private AdminSession session = null;
	
	/** 固有設定情報. **/
	private SeltanexProxyConfig conf = null;
	
	/** プロキシ管理. **/
	private ProxyManager proxyManager = null;
	
	/** 拒否アドレス管理. **/
	private RefusalAddressManager refusal = null;
	
	/** リクエストパラメータ. **/
	private HttpParams params = null;
	
	/** ページ出力用パラメータ. **/
	private HashMap<String, String> viewParams = null;
	
	/** レスポンス. **/
	private ResponseInfo response = null;
	
	/** ページ出力済みフラグ. **/
	private boolean forwardFlag = false;
	
	/**
	 * コンストラクタ.
	 * 
	 * @param manager 管理者用管理.
	 * @param session セッション管理.
	 * @param conf 固有設定情報.
	 * @param proxyManager プロキシ管理.
	 * @param refusal 拒否アドレス管理.
	 * @param params リクエストパラメータ.
	 */
	public AdminConnect(AdminManager manager, AdminSession session, SeltanexProxyConfig conf,
		ProxyManager proxyManager, RefusalAddressManager refusal, HttpParams params) {
		this.manager = manager;
		this.session = session;
		this.conf = conf;
		this.proxyManager = proxyManager;
		this.refusal = refusal;
		this.params = params;
		this.viewParams = new HashMap<String, String>();
		this.response = new ResponseInfo();
		// セッションキーをページ出力用に設定.
		final String key = (String) params.get("_admin_session");
		if(key != null) {
			viewParams.put("_admin_session", key);
		}
	}
	
	/**
	 * 管理者用管理を取得.
	 * 
	 * @return AdminManager 管理者用管理が返されます.
	 */
	public AdminManager getManager() {
		return manager;
	}
	
	/**
	 * セッション管理を取得.
	 * 
	 * @return AdminSession セッション管理が返されます.
	 */
	public AdminSession getSession() {
		return session;
	}
	
	/**
	 * 固有設定情報を取得.
	 * 
	 * @return SeltanexProxyConfig 固有設定情報が返されます.
	 */
	public SeltanexProxyConfig getConf() {
		return conf;
	}
	
	/**
	 * プロキシ管理を取得.
	 * 
	 * @return ProxyManager プロキシ管理が返されます.
	 */
	public ProxyManager getProxyManager() {
		return proxyManager;
	}
	
	/**
	 * 拒否アドレス管理を取得.
	 * 
	 * @return RefusalAddressManager 拒否アドレス管理が返されます.
	 */
	public RefusalAddressManager getRefusalAddressManager() {
		return refusal;
	}
	
	/**
	 * リクエストパラメータを取得.
	 * 
	 * @return HttpParams リクエストパラメータが返されます.
	 */
	public HttpParams getParams() {
		return params;
	}
	
	/**
	 * ページ出力用パラメータを取得.
	 * 
	 * @return HashMap<String, String> ページ出力用パラメータが返されます.
	 */
	public HashMap<String, String> getViewParams() {
		return viewParams;
	}
	
	/**
	 * ページ出力用パラメータを設定.
	 * 
	 * @param viewParams ページ出力用パラメータを設定します.
	 */
	public void setViewParams(HashMap<String, String> viewParams) {
		this.viewParams = viewParams;
	}
	
	/**
	 * レスポンスを取得.
	 * 
	 * @return ResponseInfo レスポンスが返されます.
	 */
	public ResponseInfo getResponse() {
		return response;
	}
	
	/**
	 * ページ出力済みかチェック.
	 * 
	 * @return boolean [true]の場合、ページ出力済みです.
	 */
	public boolean isForwardFlag() {
		return forwardFlag;
	}
	
	/**
	 * ページ出力済みフラグを設定.
	 * 
	 * @param forwardFlag ページ出力済みの場合は[true]を設定します.
	 */
	public void setForwardFlag(boolean forwardFlag) {
		this.forwardFlag = forwardFlag;
	}
}
