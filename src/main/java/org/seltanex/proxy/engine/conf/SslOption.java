/*
 * Holds the SSL listener settings (address, port, protocol, random algorithm, client
 * authentication) and the key store and trust store types, manager algorithms, passwords and file
 * names. The static create method reads them from the [ssl], [keystore] and [truststore] sections
 * of a Config. It returns null when SSL is not enabled or no key file is configured. Every string
 * setter except the two password setters trims its argument and ignores null or blank input, so a
 * missing or empty config value leaves that field's default in place. toString renders the fields
 * on one line, adding the trust fields only while trustStore is non-null.
 */
package org.seltanex.proxy.engine.conf;

import java.net.InetAddress;

import org.seltanex.util.conf.Config;

/**
 * SSLオプション.
 */
public class SslOption {
	// [ssl]セクション.
	private static final String SSL_SECTION = "ssl";
	
	// [keystore],[truststore]セクション.
	private static final String KEYSTORE_SECTION = "keystore";
	/**
	 * Trust settings are read from this section only when its trust flag is true.
	 */
	private static final String TRUSTSTORE_SECTION = "truststore";
	
	// ストアファイルタイプ.
	// * JKS : javaの独自形式.
	// * JCEKS : 拡張JKS.
	// * PKCS12 : PKCS#12.
	public static final String DEFAULT_STORE = "JKS";
	
	// マネージャアルゴリズム.
	public static final String DEFAULT_MANAGER_ALGORITHM = "SunX509";
	
	// SSLプロトコルを定義.
	// * SSLv3 : SSL Ver3.0
	// * TLSv1 : TLS Ver1.0
	// * TLSv1.1 : TLS Ver1.1
	// * TLSv1.2 : TLS Ver1.2
	public static final String DEFAULT_SSL_PROTOCOL = "TLS";
	
	// キーストア.
	private String keyStore	= DEFAULT_STORE;
	/**
	 * Both store types start as JKS and are replaced only by a non-blank setter argument.
	 */
	private String trustStore = DEFAULT_STORE;
	
	// キーストアのパスワード.
	private String keyStorePasswd 	= null;
	/**
	 * Passwords are stored exactly as passed, without trimming, and stay null unless configured.
	 */
	private String trustPassword 	= null;
	
	// マネージャアルゴリズム.
	private String keyManagerAlgorithm = DEFAULT_MANAGER_ALGORITHM;
	/**
	 * Both manager algorithms default to SunX509 until a non-blank value is set.
	 */
	private String trustKeyManagerAlgorithm = DEFAULT_MANAGER_ALGORITHM;
	
	// SSLプロトコル.
	private String sslProtocol 		= DEFAULT_SSL_PROTOCOL;
	
	// ランダム要素(SecureRandomオブジェクト).
	private String randomAlgorithm = null;
	
	// キーストアファイル.
	private String keyStoreFile = null;
	/**
	 * File names stay null unless key-file or trust-file is configured.
	 */
	private String trustFile = null;
	
	// クライアント認証を行う場合.
	private boolean clientAuth = false;
	
	// sslのポート.
	private int sslPort = -1;
	
	// InetAddress.
	private InetAddress sslAddress = null;
	
	/**
	 * 設定を生成.
	 * 
	 * @param conf
	 * @return
	 */
	public static final SslOption create(Config conf) {
		// Stays null unless every condition below holds, so callers receive null when SSL is off.
		SslOption sslOpt = null;
		// An SslOption is built only when [ssl] exists with ssl=true and [keystore] exists with a
		// key-file entry; if the flag is false or the key store has no file, the result is null.
		if(conf.isSection(SSL_SECTION) &&
			conf.getBoolean(SSL_SECTION, "ssl", 0) &&
			conf.isSection(KEYSTORE_SECTION) &&
			conf.get(KEYSTORE_SECTION, "key-file", 0) != null) {
			sslOpt = new SslOption();
			// One Object holder is reused for each lookup, and each cast matches the typed getter
			// used; for example, the Integer from getInt is unboxed into setSslPort.
			Object val = null;
			if((val = conf.getInetAddress(SSL_SECTION, "address", 0)) != null) {
				sslOpt.setSslAddress((InetAddress)val);
			}
			// Without a port key sslPort keeps -1, and without an address key sslAddress stays
			// null.
			if((val = conf.getInt(SSL_SECTION, "port", 0)) != null) {
				sslOpt.setSslPort((Integer)val);
			}
			if((val = conf.get(SSL_SECTION, "protocol", 0)) != null) {
				sslOpt.setSslProtocol((String)val);
			}
			if((val = conf.get(SSL_SECTION, "random-algorithm", 0)) != null) {
				sslOpt.setRandomAlgorithm((String)val);
			}
			// Client authentication is only ever switched on here; an absent or false entry leaves
			// the default false.
			if(conf.getBoolean(SSL_SECTION, "client-auth", 0)) {
				sslOpt.setClientAuth(true);
			}
			// キーストア情報のセット.
			if((val = conf.get(KEYSTORE_SECTION, "key-store", 0)) != null) {
				sslOpt.setKeyStore((String)val);
			}
			if((val = conf.get(KEYSTORE_SECTION, "key-manager-algorithm", 0)) != null) {
				sslOpt.setKeyManagerAlgorithm((String)val);
			}
			if((val = conf.get(KEYSTORE_SECTION, "key-passwd", 0)) != null) {
				sslOpt.setKeyStorePasswd((String)val);
			}
			// key-file was already required to be non-null above; setKeyStoreFile still trims it
			// and keeps null if it is blank.
			if((val = conf.get(KEYSTORE_SECTION, "key-file", 0)) != null) {
				sslOpt.setKeyStoreFile((String)val);
			}
			// トラストストア情報のセット.
			if(conf.isSection(TRUSTSTORE_SECTION) && 
				conf.getBoolean(TRUSTSTORE_SECTION, "trust", 0)) {
				// Reached only when [truststore] exists and trust=true; each absent key leaves
				// that trust field at its default.
				if((val = conf.get(TRUSTSTORE_SECTION, "trust-store", 0)) != null) {
					sslOpt.setTrustStore((String)val);
				}
				if((val = conf.get(TRUSTSTORE_SECTION, "trust-manager-algorithm", 0)) != null) {
					sslOpt.setTrustKeyManagerAlgorithm((String)val);
				}
				if((val = conf.get(TRUSTSTORE_SECTION, "trust-passwd", 0)) != null) {
					sslOpt.setTrustPassword((String)val);
				}
				if((val = conf.get(TRUSTSTORE_SECTION, "trust-file", 0)) != null) {
					sslOpt.setTrustFile((String)val);
				}
			}else {
				sslOpt.setTrustStore(null);
				sslOpt.setTrustPassword(null);
				sslOpt.setTrustKeyManagerAlgorithm(null);
				sslOpt.setTrustFile(null);
			}
		}
		return sslOpt;
	}
	
	/**
	 * キーマネージャの暗号化アルゴリズムを取得.
	 * 
	 * @return
	 */
	public String getKeyManagerAlgorithm() {
		return keyManagerAlgorithm;
	}
	
	/**
	 * キーマネージャの暗号化アルゴリズムを設定.
	 * 
	 * @param keyManagerAlgorithm
	 */
	public void setKeyManagerAlgorithm(String keyManagerAlgorithm) {
		// Trims before testing the length, so ' SunX509 ' is stored as 'SunX509', while a
		// whitespace-only value leaves the current algorithm unchanged.
		if(keyManagerAlgorithm != null &&
			(keyManagerAlgorithm = keyManagerAlgorithm.trim()).length() > 0) {
			this.keyManagerAlgorithm = keyManagerAlgorithm;
		}
	}

	/**
	 * トラストキーマネージャの暗号化アルゴリズムを取得.
	 * 
	 * @return
	 */
	public String getTrustKeyManagerAlgorithm() {
		return trustKeyManagerAlgorithm;
	}
	
	/**
	 * トラストキーマネージャの暗号化アルゴリズムを設定.
	 * 
	 * @param trustKeyManagerAlgorithm
	 */
	public void setTrustKeyManagerAlgorithm(String trustKeyManagerAlgorithm) {
		if(trustKeyManagerAlgorithm != null &&
			(trustKeyManagerAlgorithm = trustKeyManagerAlgorithm.trim()).length() > 0) {
			this.trustKeyManagerAlgorithm = trustKeyManagerAlgorithm;
		}
	}
	
	/**
	 * キーストアタイプを取得.
	 * 
	 * @return
	 */
	public String getKeyStore() {
		return keyStore;
	}
	
	/**
	 * キーストアタイプを設定.
	 * 
	 * @param keyStore
	 */
	public void setKeyStore(String keyStore) {
		// setKeyStore(" PKCS12 ") stores PKCS12, while a blank argument or null keeps JKS.
		if(keyStore != null &&
			(keyStore = keyStore.trim()).length() > 0) {
			this.keyStore = keyStore;
		}
	}
	
	/**
	 * トラストストアタイプを取得.
	 * 
	 * @return
	 */
	public String getTrustStore() {
		return trustStore;
	}
	
	/**
	 * トラストストアタイプを設定.
	 * 
	 * @param trustStore
	 */
	public void setTrustStore(String trustStore) {
		if(trustStore != null &&
			(trustStore = trustStore.trim()).length() > 0) {
			this.trustStore = trustStore;
		}
	}
	
	/**
	 * キーストアファイル名を取得.
	 * 
	 * @return
	 */
	public String getKeyStoreFile() {
		return keyStoreFile;
	}
	
	/**
	 * キーストアファイル名を設定.
	 * 
	 * @param keyStoreFile
	 */
	public void setKeyStoreFile(String keyStoreFile) {
		if(keyStoreFile != null &&
			(keyStoreFile = keyStoreFile.trim()).length() > 0) {
			this.keyStoreFile = keyStoreFile;
		}
	}
	
	/**
	 * キーストアのパスワードを取得.
	 * 
	 * @return
	 */
	public String getKeyStorePasswd() {
		return keyStorePasswd;
	}
	
	/**
	 * キーストアのパスワードを設定.
	 * 
	 * @param keyStorePasswd
	 */
	public void setKeyStorePasswd(String keyStorePasswd) {
		// Unlike the other string setters, there is no trim or null check: null or an empty
		// password is stored as is.
		this.keyStorePasswd = keyStorePasswd;
	}
	
	/**
	 * トラストストアのパスワードを取得.
	 * 
	 * @return
	 */
	public String getTrustPassword() {
		return trustPassword;
	}
	
	/**
	 * トラストストアのパスワードを設定.
	 * 
	 * @param trustPassword
	 */
	public void setTrustPassword(String trustPassword) {
		this.trustPassword = trustPassword;
	}
	
	/**
	 * ランダムアルゴリズムを取得.
	 * 
	 * @return
	 */
	public String getRandomAlgorithm() {
		return randomAlgorithm;
	}
	
	/**
	 * ランダムアルゴリズムを設定.
	 * 
	 * @param randomAlgorithm
	 */
	public void setRandomAlgorithm(String randomAlgorithm) {
		// randomAlgorithm has no default, so it stays null unless a non-blank name is given.
		if(randomAlgorithm != null &&
			(randomAlgorithm = randomAlgorithm.trim()).length() > 0) {
			this.randomAlgorithm = randomAlgorithm;
		}
	}
	
	/**
	 * SSLプロトコルを取得.
	 * 
	 * @return
	 */
	public String getSslProtocol() {
		return sslProtocol;
	}
	
	/**
	 * SSLプロトコルを設定.
	 * 
	 * @param sslProtocol
	 */
	public void setSslProtocol(String sslProtocol) {
		// A blank protocol keeps the previous value, TLS by default.
		if(sslProtocol != null &&
			(sslProtocol = sslProtocol.trim()).length() > 0) {
			this.sslProtocol = sslProtocol;
		}
	}
	
	/**
	 * トラストファイルを取得.
	 * 
	 * @return ファイル名が渡されます.
	 */
	public String getTrustFile() {
		return trustFile;
	}
	
	/**
	 * トラストファイルを設定.
	 * 
	 * @param trustFile
	 */
	public void setTrustFile(String trustFile) {
		if(trustFile != null && 
			(trustFile = trustFile.trim()).length() > 0) {
			this.trustFile = trustFile;
		}
	}
	
	/** クライアント認証を行う場合は、trueを設定. **/
	public void setClientAuth(boolean clientAuth) {
		this.clientAuth = clientAuth;
	}
	
	/** クライアント認証を行う場合. **/
	public boolean isClientAuth() {
		return clientAuth;
	}
	
	/** sslのポートを設定. **/
	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}
	
	/** sslのポートを取得. **/
	public int getSslPort() {
		return sslPort;
	}
	
	/** sslのInetAddressを設定. **/
	public void setSslAddress(InetAddress sslAddress) {
		this.sslAddress = sslAddress;
	}
	
	/** sslのInetAddressを取得. **/
	public InetAddress getSslAddress() {
		return sslAddress;
	}
	
	/**
	 * 文字変換.
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// Each field is prefixed with a space and its name, e.g. ' sslProtocol:TLS sslPort:-1
		// ...'; passwords are not included.
		StringBuilder buf = new StringBuilder();
		buf.append(" sslProtocol:").append(sslProtocol);
		buf.append(" sslPort:").append(sslPort);
		buf.append(" sslAddress:").append(sslAddress);
		buf.append(" clientAuth:").append(clientAuth);
		buf.append(" randomAlgorithm:").append(randomAlgorithm);
		buf.append(" keyStore:").append(keyStore);
		buf.append(" keyManagerAlgorithm:").append(keyManagerAlgorithm);
		buf.append(" keyStoreFile:").append(keyStoreFile);
		if(trustStore != null) {
			buf.append(" trustStore:").append(trustStore);
			buf.append(" trustKeyManagerAlgorithm:").append(trustKeyManagerAlgorithm);
			buf.append(" trustFile:").append(trustFile);
		}
		return buf.toString();
	}
}
