/*
 * Wraps a Socket and tunes it in the constructor: 128 KB send and receive buffers, TCP keep-alive,
 * no-delay, address reuse, a 15-second linger and a 500 ms read timeout. The creation time is
 * recorded as the last-use time. Input and output streams are created lazily under ioSync, and the
 * input is wrapped in a PushbackInputStream so ConnectionInfo.isCloseSocket can return a peeked
 * byte. update refreshes the last-use time, and isReceive rejects a socket idle for 30 seconds.
 * The close flag is a plain field kept apart from isClosed, which reads the real socket state.
 * destroy closes everything and also destroys the linked ConnectionInfo.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * Socket情報.
 * 
 *
 *
 */
public class HttpSocket {
	/** SOCKET タイムアウト値 (msec). **/
	public static final int RECEIVE_TIMEOUT = 500;
	
	/** SOCKET 削除タイムアウト値 (msec). **/
	private static final long DELETE_TIMEOUT = 30000L;
	
	/** SOCKET バッファサイズ. **/
	private static final int BUFFER = 1024 * 128; // 128k
	
	/** SOCKET LINGER値. **/
	private static final int LINGER = 15;
	
	/** SOCKETの入出力. **/
	private Socket socket = null;
	
	/** SOCKET入力ストリーム. **/
	private InputStream inputStream = null;
	
	/** SOCKET出力ストリーム. **/
	private OutputStream outputStream = null;
	
	/** コネクションマネージャ. **/
	private ConnectionInfo connectionInfo = null;
	
	/** 最終利用時間. **/
	private long time = -1L;
	
	/** クローズされたかチェック. **/
	private boolean isCloseSocket = false;
	
	/** inputStream/outputStream同期オブジェクト. **/
	private Object ioSync = new Object();
	
	/** コンストラクタ. **/
	@SuppressWarnings("unused")
	private HttpSocket() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 * @throws Exception
	 */
	protected HttpSocket(Socket socket) throws Exception {
		// A null or already closed socket is rejected, so a constructed object always starts with
		// a usable socket.
		if(socket == null || socket.isClosed()) {
			throw new IllegalArgumentException("コネクションは不正です");
		}
		this.socket = socket;
		this.inputStream = null;
		this.outputStream = null;
		this.socket.setSendBufferSize(BUFFER);
		this.socket.setReceiveBufferSize(BUFFER);
		this.socket.setKeepAlive(true);
		this.socket.setTcpNoDelay(true);
		this.socket.setReuseAddress(true);
		this.socket.setSoLinger(true, LINGER);
		// With this timeout, a read that gets no data for 500 ms throws SocketTimeoutException
		// instead of blocking.
		this.socket.setSoTimeout(RECEIVE_TIMEOUT);
		this.time = System.currentTimeMillis();
		this.connectionInfo = null;
	}
	
	/**
	 * オブジェクトの破棄.
	 * 
	 */
	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}
	
	/**
	 * このソケットを破棄.
	 * 
	 */
	public void destroy() {
		// Input, output and socket are closed in that order, with the output flushed first. Each
		// failure is ignored so the later steps still run.
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch(Exception e) {}
		}
		if(outputStream != null) {
			try {
				outputStream.flush();
			} catch(Exception e) {}
			try {
				outputStream.close();
			} catch(Exception e) {}
		}
		if(socket != null) {
			try {
				socket.close();
			} catch(Exception e) {}
		}
		if(connectionInfo != null) {
			// ConnectionInfo.destroy only clears its own fields and never calls back into this
			// socket, so the two destroy calls do not recurse.
			connectionInfo.destroy();
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		// The close flag is left as it was. Only the socket, streams and time are reset.
		time = -1L;
	}
	
	/**
	 * コネクションマネージャ情報をセット.
	 * 
	 * @param o
	 */
	public synchronized void setConnectionInfo(ConnectionInfo o) {
		// A null argument is ignored, so this setter cannot unlink a connection.
		if(o == null) {
			return;
		}
		this.connectionInfo = o;
	}
	
	/**
	 * コネクションマネージャ情報を取得.
	 * 
	 * @return
	 */
	public synchronized ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
	
	/**
	 * アップデート処理.
	 * 
	 * @throws Exception
	 */
	public void update() throws Exception {
		if(isClosed()) {
			// A closed socket gets -1, which makes the idle check in isReceive fail at once.
			this.time = -1L;
		} else {
			this.time = System.currentTimeMillis();
		}
	}
	
	/**
	 * 受信可能かチェック.
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isReceive() throws Exception {
		if(isClosed()) {
			throw new IOException("既にクローズされています");
		}
		// The idle limit is inclusive. For example, with a last use at 10,000 ms and the clock at
		// 40,000 ms, 10,000 + 30,000 <= 40,000, so the check throws.
		if((time + DELETE_TIMEOUT) <= System.currentTimeMillis()) {
			throw new IOException("指定オブジェクトは一定期間利用されていません");
		}
		boolean ret = false;
		// available() counts only bytes readable without blocking, so false means nothing has
		// arrived yet, not that the peer closed.
		if(inputStream().available() > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * socketを取得.
	 * 
	 * @return
	 */
	public Socket socket() {
		// Returns null when closed, so callers must check for null before using the socket.
		if(isClosed()) {
			return null;
		}
		return socket;
	}
	
	/**
	 * InputStreamを取得.
	 * 
	 * @return
	 * @throws Exception
	 * @throws IOException
	 */
	protected InputStream inputStream() throws Exception {
		if(isClosed()) {
			return null;
		}
		InputStream ret = null;
		synchronized(ioSync) {
			// inputStreamが設定されていない場合.
			if(inputStream == null) {
				// inputStreamの取得(クローズ確認で読んだ1バイトを戻せるようにする).
				inputStream = new PushbackInputStream(socket.getInputStream());
			}
			ret = inputStream;
		}
		return ret;
	}
	
	/**
	 * OutputStreamを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	protected OutputStream outputStream() throws Exception {
		if(isClosed()) {
			return null;
		}
		OutputStream ret = null;
		synchronized(ioSync) {
			// outputStreamが設定されていない場合.
			if(outputStream == null) {
				// outputStreamの取得.
				outputStream = socket.getOutputStream();
			}
			ret = outputStream;
		}
		return ret;
	}
	
	/**
	 * 最終更新時間を取得.
	 * 
	 * @return
	 */
	public long time() {
		if(isClosed()) {
			return -1L;
		}
		return time;
	}
	
	/**
	 * クローズフラグを設定.
	 * 
	 * @param flag boolean [true]の場合、クローズ設定.
	 */
	public void setCloseFlag(boolean flag) {
		this.isCloseSocket = flag;
	}
	
	/**
	 * クローズフラグを取得.
	 * 
	 * @return boolean [true]の場合、クローズ設定.
	 */
	protected boolean isCloseFlag() {
		return this.isCloseSocket;
	}
	
	/**
	 * クローズされているかチェック.
	 * 
	 * @return
	 */
	public boolean isClosed() {
		boolean ret = false;
		try {
			// Any exception while checking is treated as closed.
			ret = socket == null || socket.isClosed();
		} catch(Exception e) { ret = true; }
		return ret;
	}

}
