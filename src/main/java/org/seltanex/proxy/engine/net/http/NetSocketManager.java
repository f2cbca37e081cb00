/*
 * Holds accepted sockets in a Roll sized by the connection limit and runs a fixed number of daemon
 * pool threads that keep taking sockets from it. A socket with request data is parsed and passed
 * to the callback with a fresh sequence ID, then either kept for keep-alive or destroyed. A socket
 * with nothing to read goes back into the Roll, so sockets cycle among the threads until they send
 * a request, fail or close.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.util.Roll;
import org.seltanex.util.SequenceSync;

/**
 * 受信待ちソケット管理.
 * <pre>
 * リクエスト受信を待つソケットを保持し、プールスレッドで
 * 受信可能なソケットのリクエストを処理します.
 * </pre>
 */
public class NetSocketManager implements Runnable {
	// ログ.
	private static final Log LOG = LogFactory.getLog(NetSocketManager.class);
	
	/** 受信可能なソケットが無い場合の待機時間(msec). **/
	private static final long WAIT_TIME = 5L;
	
	/** 受信待ちソケット. **/
	private Roll roll = null;
	
	/** 受信コールバック. **/
	private HttpCallbackReceive callback = null;
	
	/** keep-aliveタイマー管理. **/
	private KeepAliveTimerManager timerMan = null;
	
	/** シーケンスID. **/
	private final SequenceSync sequence = new SequenceSync();
	
	/**
	 * コンストラクタ.
	 * 
	 * @param maxConnect 最大接続数.
	 * @param maxPool プールスレッド数.
	 * @param callback 受信コールバック.
	 * @throws Exception
	 */
	public NetSocketManager(int maxConnect, int maxPool, HttpCallbackReceive callback) throws Exception {
		if(maxConnect <= 0 || maxPool <= 0 || callback == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.roll = new Roll(maxConnect);
		this.callback = callback;
		this.timerMan = new KeepAliveTimerManager();
		// プールスレッドを開始.
		for(int i = 0; i < maxPool; i ++) {
			Thread t = new Thread(this, "NetSocketManager-" + i);
			t.setDaemon(true);
			t.start();
		}
	}
	
	/**
	 * 受信待ちソケットを追加.
	 * <pre>
	 * 最大接続数を超える場合は、ソケットを破棄します.
	 * </pre>
	 * 
	 * @param socket
	 */
	public void append(HttpSocket socket) {
		if(socket == null) {
			return;
		}
		try {
			// A refusal or an exception from add both end in destroy, which is how the maximum
			// connection count is enforced.
			if(roll.add(socket)) {
				return;
			}
		} catch(Exception e) {}
		socket.destroy();
	}
	
	/**
	 * keep-aliveタイマー管理を取得.
	 * 
	 * @return
	 */
	protected KeepAliveTimerManager getTimerManager() {
		return timerMan;
	}
	
	/**
	 * プールスレッド処理.
	 */
	public void run() {
		int miss = 0;
		while(true) {
			HttpSocket socket = (HttpSocket)roll.get();
			if(socket != null && execution(socket)) {
				miss = 0;
				continue;
			}
			// 受信可能なソケットが一巡して無い場合は待機.
			if(socket == null || (++ miss) > roll.getSize()) {
				miss = 0;
				try {
					Thread.sleep(WAIT_TIME);
				} catch(InterruptedException e) {
					return;
				}
			}
		}
	}
	
	/**
	 * ソケットのリクエストを処理.
	 * 
	 * @param socket
	 * @return boolean [true]の場合、リクエストを処理しました.
	 */
	private boolean execution(HttpSocket socket) {
		ConnectionInfo conn = socket.getConnectionInfo();
		InputStream in = null;
		try {
			if(socket.isReceive()) {
				in = socket.inputStream();
			} else if(socket.socket() instanceof SSLSocket) {
				// SSLは読み込むまでavailableが0のため、タイムアウトまで読み込む.
				in = readFirst(socket.inputStream());
			}
			// The socket is neither readable nor SSL, or it is SSL and sent nothing before its
			// read timeout, so it is requeued unread.
			if(in == null) {
				append(socket);
				return false;
			}
		} catch(Exception e) {
			// クローズ済み、または一定期間利用されていないソケット.
			socket.destroy();
			return false;
		}
		boolean close = true;
		try {
			int seqId = sequence.getId();
			RequestInfo req = ReadHttpdRequest.receiveHttpRequest(in, seqId);
			if(req != null) {
				timerMan.remove(conn);
				conn.update();
				callback.execution(conn, seqId, req);
				// keep-alive待ちの時間は応答後から数える.
				socket.update();
				close = conn.isCloseFlag() || conn.getCount() <= 0;
			}
		} catch(Exception e) {
			LOG.warn("リクエスト処理で例外が発生しました", e);
		}
		// The socket is kept only if the connection is not marked for closing, its count is still
		// positive, and recyclingConnection succeeds. A null request or any exception leaves close
		// true, so the socket is destroyed.
		if(close || !conn.recyclingConnection()) {
			socket.destroy();
		}
		return true;
	}
	
	/**
	 * タイムアウトまで先頭1バイトを読み込み.
	 * 
	 * @param in
	 * @return InputStream 読み込めた場合、先頭1バイトを戻した入力ストリーム.
	 * @throws Exception
	 */
	private static final InputStream readFirst(InputStream in) throws Exception {
		// This cast assumes inputStream returns a PushbackInputStream; any other type throws here,
		// and execution then destroys the socket.
		final PushbackInputStream pin = (PushbackInputStream) in;
		int d;
		try {
			d = pin.read();
		} catch(SocketTimeoutException e) {
			return null;
		}
		if(d <= -1) {
			throw new IOException("クライアントが切断されました");
		}
		// The probe byte is pushed back so that the request parser sees the request from its first
		// byte.
		pin.unread(d);
		return pin;
	}
}
