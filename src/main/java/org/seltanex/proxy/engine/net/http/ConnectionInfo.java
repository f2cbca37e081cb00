/*
 * Tracks one HttpSocket between requests, along with its keep-alive timeout, its remaining
 * keep-alive count and a lazily created NetOutputStream over the socket's output. The constructor
 * copies the timeout and count from the KeepAliveTimerManager. update refreshes the socket's
 * last-use time, drops the output wrapper and uses up one count. recyclingConnection drops the
 * wrapper, then registers this object with the timer manager and the socket with the
 * NetSocketManager. All methods except isCloseSocket are synchronized on this object. destroy
 * nulls the socket, so the socket-based methods need an object that has not been destroyed.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.SocketTimeoutException;

/**
 * ConnectionManager/KeepAliveTimerの保持情報.
 * 
 */
public class ConnectionInfo {
	
	/** 利用管理. **/
	private NetSocketManager manager = null;
	
	/** タイマー管理. **/
	private KeepAliveTimerManager timerMan = null;
	
	/** HttpSocket. **/
	private HttpSocket socket = null;
	
	/** 出力ストリーム. **/
	private NetOutputStream outputStream = null;
	
	/** タイムアウト期間. **/
	private long timeout = -1L;

	/** Keep-Alive対象の接続数. **/
	private int count = -1;
	
	/** コンストラクタ. **/
	@SuppressWarnings("unused")
	private ConnectionInfo() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 * @param man
	 * @param timerMan
	 */
	protected ConnectionInfo(
		HttpSocket socket, NetSocketManager man, KeepAliveTimerManager timerMan) {
		this.manager = man;
		this.timerMan = timerMan;
		this.socket = socket;
		// timerMan is dereferenced here, so it must be non-null. man may be null, but then
		// recyclingConnection and resetTimer do nothing.
		this.timeout = timerMan.getTimeout();
		this.count = timerMan.getKeepAliveCount();
		this.outputStream = null;
	}
	
	/**
	 * オブジェクト破棄.
	 * 
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * ソケットを破棄.
	 * 
	 */
	public synchronized void destroy() {
		// cancel runs first, while the stream reference is still set, so the wrapper is destroyed
		// before the fields are cleared and timeout and count drop to -1.
		cancel();
		manager = null;
		timerMan = null;
		socket = null;
		outputStream = null;
		timeout = -1L;
		count = -1;
	}
	
	/** 
	 * 出力ストリームを破棄.
	 **/
	public synchronized void cancel() {
		// 出力ストリームを切断.
		if(outputStream != null) {
			try {
				// Errors from destroying the wrapper are ignored. The field is cleared regardless,
				// so the next getOutputStream call builds a fresh wrapper.
				outputStream.destroy();
			} catch(Exception e) {}
			outputStream = null;
		}
	}
	
	/** 
	 * HttpSocketを取得.
	 **/
	public synchronized HttpSocket getSocket() {
		return socket;
	}

	/**
	 * タイムアウト値をセット.
	 * 
	 * @param timeout
	 */
	public synchronized void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Keep-Alive可能な設定数を設定.
	 * 
	 * @param cnt
	 */
	public synchronized void setCount(int cnt) {
		this.count = cnt;
	}
	
	/**
	 * タイムアウト値を取得.
	 * 
	 * @return
	 */
	public synchronized long getTimeout() {
		return timeout;
	}
	
	/**
	 * Keep-Alive可能な設定数を取得.
	 * 
	 * @return
	 */
	public synchronized int getCount() {
		return count;
	}
	
	/**
	 * ソケットタイマー情報を更新.
	 * 
	 * @throws Exception
	 */
	public synchronized void update() throws Exception {
		// ソケットの更新.
		socket.update();
		// 出力ストリームを切断.
		cancel();
		// Each update uses up one keep-alive slot. For example, a count of 100 copied from the
		// manager becomes 99. The count is not checked here.
		count --;
	}
	
	/**
	 * 対象のソケットをKeepAlive状態に戻す.
	 * 
	 * @return boolean [true]の場合、成功.
	 */
	public synchronized boolean recyclingConnection() {
		// timerMan、manager 情報が設定されていない場合.
		if(timerMan == null || manager == null) {
			// If either manager is missing, for example after destroy, the method returns false
			// without touching the stream or any queue.
			return false;
		}
		// 出力ストリームを切断.
		cancel();
		// Keep-Alive待ちに接続.
		timerMan.append(this);
		// 存在ソケット管理に接続.
		manager.append(socket);
		// end.
		return true;
	}
	
	/**
	 * タイムアウトを再度指定時間に再セット.
	 * 
	 */
	public synchronized void resetTimer() {
		if(timerMan == null || manager == null) {
			return;
		}
		// Reloads the manager's timeout and overrides any value set earlier through setTimeout.
		this.timeout = timerMan.getTimeout();
	}
	
	/**
	 * タイマー情報を取得.
	 * 
	 * @return
	 */
	public synchronized long getTimer() {
		return socket.time();
	}
	
	/**
	 * 出力ストリームを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public synchronized OutputStream getOutputStream() throws Exception {
		if(outputStream == null) {
			// The wrapper is created once and reused until cancel clears it.
			outputStream = new NetOutputStream(socket.outputStream());
		}
		return outputStream;
	}
	
	/**
	 * Connection "Closed" フラグを設定.
	 * 
	 * @param mode
	 */
	public synchronized void setCloseFlag(boolean mode) {
		socket.setCloseFlag(mode);
	}
	
	/**
	 * Connection "Closed" フラグを取得.
	 * 
	 * @return boolean [true]の場合、Connection: closed.
	 */
	public synchronized boolean isCloseFlag() {
		return socket.isCloseFlag();
	}
	
	/**
	 * 出力ストリームを保持しているかチェック.
	 * 
	 * @return boolean
	 */
	public synchronized boolean isOutputStream() {
		return outputStream != null;
	}
	
	/**
	 * 対象のソケットを使用しているかチェック.
	 * 
	 * @return boolean [true]の場合、使用に問題が無い.
	 */
	public synchronized boolean isUse() {
		return socket != null && !socket.isClosed();
	}
	
	/**
	 * ソケットのクローズをチェック.
	 * 
	 * @return
	 */
	public boolean isCloseSocket() {
		int n = -1;
		try {
			// The cast holds because HttpSocket.inputStream wraps the socket input in a
			// PushbackInputStream. The method runs without the object lock.
			final PushbackInputStream in = (PushbackInputStream) socket.inputStream();
			n = in.read();
			// A read of -1 means the peer closed the connection. Any byte read is pushed back so
			// the next request parse still sees it.
			if (n <= -1) {
				return true;
			}
			// 読み込んだデータは次の要求のため戻す.
			in.unread(n);
		} catch (SocketTimeoutException e) {
		} catch (IOException io) {
			// A SocketTimeoutException, raised after HttpSocket's 500 ms read timeout, counts as
			// open. Other IOExceptions count as closed, and any other exception also yields false.
			return true;
		} catch (Exception e) {}
		return false;
	}
}
