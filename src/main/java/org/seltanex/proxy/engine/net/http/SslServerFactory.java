/*
 * Builds one SSLContext from an SslOption and creates SSL server sockets from it. The constructor
 * loads key managers from a key store, but only when its file, store type and algorithm are all
 * set. Trust managers come from a trust store under the same condition, and a SecureRandom is made
 * only when an algorithm is named. Any of these left null is passed as null to SSLContext.init, so
 * the JSSE defaults apply. serverSocket then creates sockets from the resulting factory and
 * applies the client-authentication setting from the same option.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.seltanex.proxy.engine.conf.SslOption;

/**
 * サーバ用のSSL通信処理.
 */
public class SslServerFactory {
	
	/**
	 * サーバソケットファクトリ.
	 */
	private SSLServerSocketFactory sslServerSocketFactory = null;
	
	/**
	 * SSLOption.
	 */
	private SslOption sslOption = null;
	
	/**
	 * コンストラクタ.
	 */
	private SslServerFactory() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param option
	 * @throws Exception
	 */
	public SslServerFactory(SslOption option) throws Exception {
		KeyManagerFactory keyFactory = null;
		
		if(option == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		
		// KeyManagerFactory.
		if(option.getKeyStoreFile() != null && option.getKeyStore() != null && option.getKeyManagerAlgorithm() != null) {
			char[] keyStorePasswd = null;
			// A missing or empty password is passed as null to both load and init.
			if(option.getKeyStorePasswd() != null && option.getKeyStorePasswd().length() > 0) {
				keyStorePasswd = option.getKeyStorePasswd().toCharArray();
			}
			KeyStore keyStore = KeyStore.getInstance(option.getKeyStore());
			keyStore.load(new FileInputStream(option.getKeyStoreFile()), keyStorePasswd);
			keyFactory = KeyManagerFactory.getInstance(option.getKeyManagerAlgorithm());
			keyFactory.init(keyStore, keyStorePasswd);
		}
		TrustManagerFactory trustFactory = null;
		if(option.getTrustFile() != null && option.getTrustStore() != null && option.getTrustKeyManagerAlgorithm() != null) {
			char[] trustPasswd = null;
			if(option.getTrustPassword() != null && option.getTrustPassword().length() > 0) {
				trustPasswd = option.getTrustPassword().toCharArray();
			}
			KeyStore trust = KeyStore.getInstance(option.getTrustStore());
			trust.load(new FileInputStream(option.getTrustFile()), trustPasswd);
			trustFactory = TrustManagerFactory.getInstance(option.getTrustKeyManagerAlgorithm());
			// Trust managers are initialised from the store alone; the password is used only to
			// load it.
			trustFactory.init(trust);
		}
		
		// ランダム値.
		SecureRandom prng = null;
		// With no algorithm, prng stays null and SSLContext.init picks its default source of
		// randomness.
		if(option.getRandomAlgorithm() != null) {
			prng = SecureRandom.getInstance(option.getRandomAlgorithm());
		}
		
		// SSLContext.
		SSLContext context = SSLContext.getInstance(option.getSslProtocol());
		// init.
		context.init((keyFactory == null) ? null : keyFactory.getKeyManagers(),
			(trustFactory == null) ? null : trustFactory.getTrustManagers(), prng);
		
		// The fields are set only after every step has succeeded; any failure throws out of the
		// constructor with nothing stored.
		sslServerSocketFactory = context.getServerSocketFactory();
		sslOption = option;
	}
	
	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		sslServerSocketFactory = null;
		sslOption = null;
	}
	
	/**
	 * サーバーソケット生成.
	 * @return
	 * @throws Exception
	 */
	public ServerSocket serverSocket() throws Exception {
		// The no-argument createServerSocket returns an unbound socket, so the caller must bind it
		// before accepting connections.
		ServerSocket ret = sslServerSocketFactory.createServerSocket();
		if(sslOption.isClientAuth()) {
			((SSLServerSocket)ret).setNeedClientAuth(true);
		}
		return ret;
	}
	
	/**
	 * ssl設定取得.
	 * 
	 * @return
	 */
	public SslOption getSslOption() {
		// Returns the option object given to the constructor.
		return sslOption;
	}
}
