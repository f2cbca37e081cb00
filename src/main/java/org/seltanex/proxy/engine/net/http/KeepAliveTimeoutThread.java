/*
 * Daemon thread that checks, every 250 ms, the connections registered through append as waiting
 * for keep-alive. It destroys the socket of any connection whose timer plus timeout has passed,
 * and the set is guarded by its own lock.
 */
package org.seltanex.proxy.engine.net.http;

import java.util.HashSet;

/**
 * keep-alive用のタイムアウト監視スレッド.
 * <pre>
 * keep-alive待ちのコネクションが、タイムアウト値を超えて
 * 利用されなかった場合に破棄します.
 * </pre>
 */
class KeepAliveTimeoutThread extends Thread {
	
	/** チェック間隔(msec). **/
	private static final long CHECK_TIME = 250L;
	
	/** keep-alive待ちのコネクション. **/
	private final HashSet<ConnectionInfo> list = new HashSet<ConnectionInfo>();
	
	/**
	 * コンストラクタ.
	 * <pre>
	 * デーモンスレッドとして開始します.
	 * </pre>
	 */
	protected KeepAliveTimeoutThread() {
		super("KeepAliveTimeoutThread");
		this.setDaemon(true);
		// Polling starts as soon as the object is constructed, and as a daemon thread it does not
		// keep the JVM alive.
		this.start();
	}
	
	/**
	 * コネクションを追加.
	 * 
	 * @param conn
	 */
	public void append(ConnectionInfo conn) {
		if(conn == null) {
			return;
		}
		synchronized(list) {
			list.add(conn);
		}
	}
	
	/**
	 * コネクションを削除.
	 * 
	 * @param conn
	 */
	public void remove(ConnectionInfo conn) {
		synchronized(list) {
			list.remove(conn);
		}
	}
	
	/**
	 * タイムアウト監視.
	 */
	@Override
	public void run() {
		ConnectionInfo[] lst;
		while(true) {
			try {
				Thread.sleep(CHECK_TIME);
			} catch(InterruptedException e) {
				return;
			}
			// コネクションのロックと交差しないよう、複製してからチェック.
			synchronized(list) {
				lst = list.toArray(new ConnectionInfo[list.size()]);
			}
			long now = System.currentTimeMillis();
			for(ConnectionInfo conn : lst) {
				try {
					// Connections no longer in use are only dropped. Example: timer 1000 and
					// timeout 5000 is destroyed at the first check where now is 6000 or more, so
					// up to one interval late.
					if(!conn.isUse()) {
						remove(conn);
					} else if(conn.getTimer() + conn.getTimeout() <= now) {
						// タイムアウトしたコネクションを破棄.
						remove(conn);
						conn.getSocket().destroy();
					}
				} catch(Exception e) {
					remove(conn);
				}
			}
		}
	}
}
