/*
 * Binds a server socket and runs its own accept thread, which wraps each incoming socket in an
 * HttpSocket carrying a ConnectionInfo and hands it to the NetSocketManager. The loop ends once
 * destroy closes the server socket, since accept then throws and isClosed returns true.
 */
package org.seltanex.proxy.engine.net.http;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpServer実装.
 * <pre>
 * サーバーソケット(HTTP、またはSslServerFactoryのHTTPS)をバインドし、
 * 受付スレッドで接続したソケットをNetSocketManagerに渡します.
 * </pre>
 */
public class NetHttpServer implements HttpServer, Runnable {
	// ログ.
	private static final Log LOG = LogFactory.getLog(NetHttpServer.class);
	
	/** サーバーソケット. **/
	private ServerSocket server = null;
	
	/** 受信待ちソケット管理. **/
	private NetSocketManager manager = null;
	
	/**
	 * コンストラクタ.
	 * <pre>
	 * バインドして、受付スレッドを開始します.
	 * </pre>
	 * 
	 * @param server 未バインドのサーバーソケット.
	 * @param address バインドアドレス(nullの場合は全て).
	 * @param port ポート番号.
	 * @param manager 受信待ちソケット管理.
	 * @throws Exception
	 */
	public NetHttpServer(ServerSocket server, InetAddress address, int port, NetSocketManager manager)
		throws Exception {
		if(server == null || manager == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A null address binds to the wildcard address, and if bind fails the constructor throws
		// before the accept thread starts.
		server.bind(new InetSocketAddress(address, port));
		this.server = server;
		this.manager = manager;
		// 受付スレッドを開始.
		new Thread(this, "NetHttpServer-" + port).start();
	}
	
	/**
	 * サーバソケットを破棄.
	 */
	public void destroy() {
		try {
			server.close();
		} catch(Exception e) {}
	}
	
	/**
	 * accept処理.
	 * 
	 * @return
	 * @throws Exception
	 */
	public HttpSocket accept() throws Exception {
		Socket socket = server.accept();
		try {
			HttpSocket ret = new HttpSocket(socket);
			ret.setConnectionInfo(new ConnectionInfo(ret, manager, manager.getTimerManager()));
			return ret;
		} catch(Exception e) {
			// The raw socket is closed here because no HttpSocket has taken ownership of it.
			socket.close();
			throw e;
		}
	}
	
	/**
	 * サーバーソケットを取得.
	 * 
	 * @return
	 */
	public ServerSocket serverSocket() {
		return server;
	}
	
	/**
	 * クローズチェック.
	 * 
	 * @return
	 */
	public boolean isClosed() {
		return server.isClosed();
	}
	
	/**
	 * 受付スレッド処理.
	 */
	public void run() {
		while(!isClosed()) {
			try {
				manager.append(accept());
			} catch(Exception e) {
				// Failures after destroy come from the closed socket and are expected, so they are
				// not logged.
				if(!isClosed()) {
					LOG.warn("接続の受付に失敗しました", e);
				}
			}
		}
	}
}
