/*
 * Wraps one outbound socket in buffered streams and records when it last went idle, so a pool can
 * judge whether to reuse it. A caller writes a request with send, then calls receive twice: first
 * with a null response to parse the header, then with that response to read the body. The pool
 * attaches a ConnectionInfo while the connector is lent out and clears it on return. After
 * destroy, isUse is false and both send and receive throw.
 */
package org.seltanex.proxy.engine.net.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.ResponseInfo;
import org.seltanex.proxy.engine.net.http.CloseClientException;
import org.seltanex.proxy.engine.net.http.ConnectionInfo;

/**
 * コネクション管理.
 */
public class HttpConnector {
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ConnectionInfo connectionInfo = null;
    /**
     * Milliseconds at construction or at the last release to the pool; -1 after destroy, which
     * isPassage treats as expired.
     */
    private long lastAccess = -1L;

    // new.
    public HttpConnector() {
    }

    /**
     * コンストラクタ.
     *
     * @param s Socket
     */
    public HttpConnector(Socket s)
            throws Exception {
        if (s == null) {
            throw new IllegalArgumentException("引数は不正です");
        }

        socket = s;
        inputStream = new BufferedInputStream(socket.getInputStream());
        outputStream = new BufferedOutputStream(socket.getOutputStream());
        connectionInfo = null;
        lastAccess = System.currentTimeMillis();
    }

    /**
     * 破棄.
     */
    protected void finalize()
            throws Exception {
        destroy();
    }

    /**
     * 破棄処理.
     */
    public synchronized void destroy() {
        // Each close is tried on its own with its error ignored, so a failing stream close still
        // lets the socket close; the fields are then nulled so isUse reports false.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        lastAccess = -1L;
        connectionInfo = null;
    }

    /**
     * コネクション情報を設定.
     *
     * @param connectionInfo
     */
    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * 最終アクセス日を設定.
     *
     */
    public void setLastAccess() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * 最終アクセス日を取得.
     *
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * データ送信.
     *
     * @param req リクエスト情報.
     * @throws Exception
     */
    public void send(RequestInfo req)
            throws Exception {
        if (!isUse()) {
            throw new ExpireServerConnectException("既にオブジェクトはクローズされています");
        }
        req.outputStream(isLocal(), outputStream);
    }

    /**
     * データ受信.
     *
     * @param out 書き込み可能なOutputStream.
     * @param res 入力用のレスポンスオブジェクト.
     * @return [１番目：ヘッダ情報は格納される、２番目以降：ヘッダ受信からデータ部分の出力]を行います.
     * @throws Exception
     */
    public ResponseInfo receive(OutputStream out, ResponseInfo res)
            throws Exception {
        try {
            if (!isUse()) {
                throw new ExpireServerConnectException("既にオブジェクトはクローズされています");
            }
            // 新しい読み込みの場合.
            if (res == null) {
                // First phase: reads up to the blank line that ends the header and returns a new
                // ResponseInfo, or null if the stream ended before any byte.
                return ReadHttpResponse.readResponseByHeader(inputStream);
            }
            // ヘッダ情報の読み込みは行われている場合は、ボディを解析し、out出力.
            if (out == null) {
                // Without a caller stream the body is gathered in memory; ReadHttpResponse sees a
                // ByteArrayOutputStream and stores the bytes into res with setBody.
                out = new ByteArrayOutputStream();
            }
            ReadHttpResponse.readResponseByBody(out, res, inputStream);
            out = null;
            return res;
        } catch (SocketTimeoutException se) {
            // ソケットタイムアウトの場合、例外が発生するので、確認事項.
            if (connectionInfo.isCloseSocket()) {
                destroy();
                throw new CloseClientException("クライアントが切断されました");
            }
            return null;
        } catch (Exception e) {
            // Any other failure leaves the stream position unknown, so the socket is destroyed;
            // releaseConnector then refuses it and it is not pooled again.
            destroy();
            throw e;
        }
    }

    /**
     * このオブジェクトが使用可能かチェック.
     *
     * @return boolean [true]の場合、使用できます.
     */
    public boolean isUse() {
        if (socket == null || inputStream == null || outputStream == null) {
            return false;
        }
        return true;
    }

    /**
     * 指定時間を超えて通過したかチェック.
     *
     * @param time チェック対象の時間を設定します(ミリ秒).
     * @return boolean [true]の場合、指定時間を超えて時間が過ぎました.
     */
    public boolean isPassage(long time) {
        // Example: lastAccess 10000, time 3500: at now 13000 the sum 13500 is still ahead, so
        // false; from now 13500 on, true.
        if (lastAccess != -1L && lastAccess + time > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * このSocketの接続先がローカル内でのアクセスかどうかをチェック.
     *
     * @return boolean [true]の場合、ローカルアクセスです.
     */
    public boolean isLocal() {
        if (socket == null) {
            return false;
        }
        InetAddress addr = socket.getInetAddress();
        // Only the exact IPv4 loopback text counts as local; other loopback forms, such as the
        // IPv6 one, give false.
        return "127.0.0.1".equals(addr.getHostAddress());
    }
}
