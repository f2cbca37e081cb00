/*
 * Holds the clamped keep-alive timeout and the per-connection request count that each new
 * ConnectionInfo copies. It forwards append and remove of connections to a KeepAliveTimeoutThread
 * built in the constructor.
 */
package org.seltanex.proxy.engine.net.http;

/**
 * keep-alive用のタイマー管理.
 * 
 *
 */
class KeepAliveTimerManager {

	/** Keep-Aliveスレッドのタイムアウト期間の最小値. **/
	private static final long MIN_TIMEOUT = 1000L;
	/** Keep-Aliveスレッドのタイムアウト期間の最大値. **/
	private static final long MAX_TIMEOUT = 120000L;
	/** Keep-Aliveスレッドのタイムアウト期間のデフォルト値. **/
	private static final long DEF_TIMEOUT = 3000L;

	/** Keep-Alive回数の最小値. **/
	private static final int MIN_KEEP_ALIVE_COUNT = 5;
	/** Keep-Alive回数の最大値. **/
	private static final int MAX_KEEP_ALIVE_COUNT = 999;
	/** Keep-Alive回数のデフォルト値. **/
	private static final int DEF_KEEP_ALIVE_COUNT = 100;
	
	/** タイマータイムアウト値. **/
	private long timeout = -1L;

	/** Keep-Alive最大数. **/
	private int keepAliveCount = -1;

	/** タイムアウトスレッド. **/
	private KeepAliveTimeoutThread timeoutThread = null;

	/**
	 * コンストラクタ.
	 * 
	 */
	public KeepAliveTimerManager() {
		this(DEF_TIMEOUT);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param timeout
	 */
	public KeepAliveTimerManager(long timeout) {
		this(timeout, DEF_KEEP_ALIVE_COUNT);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param timeout
	 * @param keepAliveCount
	 */
	public KeepAliveTimerManager(long timeout, int keepAliveCount) {
		// keep-alive のタイムアウト設定.
		if (timeout <= MIN_TIMEOUT) {
			timeout = MIN_TIMEOUT;
		} else if (timeout >= MAX_TIMEOUT) {
			timeout = MAX_TIMEOUT;
		}
		// keep-aliveの最大実行回数.
		if(keepAliveCount <= MIN_KEEP_ALIVE_COUNT) {
			keepAliveCount = MIN_KEEP_ALIVE_COUNT;
		}else if(keepAliveCount >= MAX_KEEP_ALIVE_COUNT) {
			keepAliveCount = MAX_KEEP_ALIVE_COUNT;
		}
		this.timeout = timeout;
		this.keepAliveCount = keepAliveCount;
		// タイムアウトチェックスレッドを生成.
		timeoutThread = new KeepAliveTimeoutThread();
	}

	/**
	 * コネクションを追加.
	 * 
	 * @param conn
	 */
	public void append(ConnectionInfo conn) {
		timeoutThread.append(conn);
	}

	/**
	 * コネクションを削除.
	 * 
	 * @param conn
	 */
	public void remove(ConnectionInfo conn) {
		timeoutThread.remove(conn);
	}

	/**
	 * タイムアウト値を取得.
	 * 
	 * @return
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Keep-Alive回数を取得.
	 * 
	 * @return
	 */
	public int getKeepAliveCount() {
		return keepAliveCount;
	}
}
