package org.seltanex.proxy.engine.admin;

import java.util.HashMap;

import org.seltanex.util.RandomUtil;

/**
 * 管理画面のセッション管理.
 */
public class AdminSession {
	/** セッションキーの長さ. **/
	private static final int KEY_LENGTH = 32;
	
	/** ログイン中のセッション(キー, ユーザ名). **/
	private final HashMap<String, String> sessions = new HashMap<String, String>();
	
	/**
	 * コンストラクタ.
	 */
	public AdminSession() {
	}
	
	/**
	 * セッションを取得.
	 * 
	 * @param key セッションキーを設定します.
	 * @return String ログイン中の場合はユーザ名が返されます.
	 */
	public synchronized String getSession(final String key) {
		return sessions.get(key);
	}
	
	/**
	 * 新しいセッションを生成.
	 * 
	 * @param user ログインしたユーザ名を設定します.
	 * @return String 新しいセッションキーが返されます.
	 */
	public synchronized String create(final String user) {
		String key;
		do {
			key = RandomUtil.randomString(KEY_LENGTH, true, true, true);
		} while(sessions.containsKey(key));
		sessions.put(key, user);
		return key;
	}
}
