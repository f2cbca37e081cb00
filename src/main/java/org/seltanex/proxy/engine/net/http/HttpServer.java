package org.seltanex.proxy.engine.net.http;

import java.net.ServerSocket;

/**
 * HttpServer.
 * 
 */
public interface HttpServer {
	/**
	 * サーバソケットを破棄.
	 * 
	 */
	public void destroy();
	
	/**
	 * accept処理.
	 * 
	 * @return
	 * @throws Exception
	 */
	public HttpSocket accept() throws Exception;
	
	/**
	 * サーバーソケットを取得.
	 * 
	 * @return
	 */
	public ServerSocket serverSocket();
	
	/**
	 * クローズチェック.
	 * 
	 * @return
	 */
	public boolean isClosed();

}
