/*
 * Starts the proxy. It reads the main settings file as a UTF-8 INI, builds the server and SSL
 * options, and sets up error pages from the working directory. It restores the saved proxy,
 * refusal and access managers and hands them to a single receive callback inside one socket
 * manager. An HTTP listener and, when SSL is configured, an HTTPS listener are both built on that
 * socket manager. main returns once the listeners are created.
 */
package org.seltanex.proxy.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.seltanex.proxy.engine.conf.AccessManager;
import org.seltanex.proxy.engine.conf.RefusalAddressManager;
import org.seltanex.proxy.engine.conf.SerializableObject;
import org.seltanex.proxy.engine.conf.ServerOption;
import org.seltanex.proxy.engine.conf.SslOption;
import org.seltanex.proxy.engine.error.ErrorPageManager;
import org.seltanex.proxy.engine.net.http.NetHttpServer;
import org.seltanex.proxy.engine.net.http.NetSocketManager;
import org.seltanex.proxy.engine.net.http.SslServerFactory;
import org.seltanex.proxy.engine.net.server.ProxyManager;
import org.seltanex.util.conf.Config;
import org.seltanex.util.conf.ReadIni;

/**
 * SeltanexProxy起動.
 * <pre>
 * conf/を持つディレクトリで実行します.
 * 受付スレッドで待ち受けを続けるため、mainは待ち受け開始後に戻ります.
 * </pre>
 */
public class SeltanexProxy {
	/** メイン設定ファイル名. **/
	private static final String CONF_NAME = "conf/seltanexProxy.conf";
	
	/**
	 * コンストラクタ.
	 */
	private SeltanexProxy() {}
	
	/**
	 * メイン.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// 設定ファイルを読み込み.
		Config conf = new Config();
		// The path is relative, so the process must be started from the directory that holds
		// conf/.
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(CONF_NAME), "UTF8"));
		try {
			ReadIni.analisys(conf, r);
		} finally {
			r.close();
		}
		// A null SslOption is what skips the HTTPS listener below.
		ServerOption serverOption = ServerOption.create(conf);
		SslOption sslOption = SslOption.create(conf);
		
		// エラーページ管理を生成.
		ErrorPageManager.getInstance().create(System.getProperty("user.dir"));
		
		// 保存された情報を復元.
		SerializableObject so = SerializableObject.getInstance();
		ProxyManager manager = so.decodeSerializeByProxy();
		RefusalAddressManager refusal = so.decodeSerializeByRefusalAddress();
		AccessManager accessManager = so.decodeSerializeByAccess();
		
		// 受信待ちソケット管理.
		NetSocketManager socketManager = new NetSocketManager(serverOption.getConnectLength(),
			serverOption.getPoolLength(), new ProxyReceiveCallback(manager, refusal, accessManager));
		
		// HTTP待ち受け.
		InetAddress address = null;
		// Without a bind address the address stays null and is passed on to NetHttpServer as null.
		if(serverOption.getBindAddress() != null) {
			address = InetAddress.getByName(serverOption.getBindAddress());
		}
		new NetHttpServer(new ServerSocket(), address, serverOption.getPort(), socketManager);
		System.out.println(VersionDef.getPrintServerName());
		System.out.println("http port:" + serverOption.getPort());
		
		// HTTPS待ち受け.
		if(sslOption != null) {
			// HTTPS reuses the same socket manager, so both ports share its connect and pool
			// lengths and the same callback.
			new NetHttpServer(new SslServerFactory(sslOption).serverSocket(),
				sslOption.getSslAddress(), sslOption.getSslPort(), socketManager);
			System.out.println("https port:" + sslOption.getSslPort());
		}
	}
}
