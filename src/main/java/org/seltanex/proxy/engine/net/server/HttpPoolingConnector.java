/*
 * Keeps a pool of idle HttpConnector sockets to one proxy target and lends them out. getConnector
 * takes the oldest pooled connector that is still open and has been idle under 3.5 seconds,
 * destroying stale ones on the way, or else opens a new socket; releaseConnector appends a
 * still-open connector at the tail with a fresh idle timestamp. Only idle connectors sit in the
 * list, since lent ones are removed from it. The list is synchronized, and the scan-and-remove
 * step locks it as a whole.
 */
package org.seltanex.proxy.engine.net.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.seltanex.proxy.engine.net.http.ConnectionInfo;

/**
 * Pooling管理.
 */
public class HttpPoolingConnector {
    //  タイムアウト.
    private static final int RECEIVE_TIMEOUT = 5000;
    // 通信バッファ.
    private static final int BUFFER = 131072;
    // ソケット解除時間.
    private static final int LINGER_TIME = 15;
    // クローズ確認時間(3.5秒).
    private static final long CLOSE_CONNECT_TIME = (1000L * 3L) + 500L;

    // プロキシ.
    private ProxyInfo proxy = null;

    // プールされたコネクション群.
    private List<HttpConnector> conns = null;

    // new.
    private HttpPoolingConnector() {
    }

    /**
     * コンストラクタ.
     *
     * @param proxy
     * @throws Exception
     */
    public HttpPoolingConnector(ProxyInfo proxy)
            throws Exception {
        if (proxy == null || !proxy.isUse()) {
            throw new IllegalArgumentException("引数は不正です");
        }
        this.proxy = proxy;
        conns = Collections.synchronizedList(new ArrayList<HttpConnector>());
        // Hands this pool to the proxy, so the proxy holds a reference back to it.
        this.proxy.setHttpPoolingConnector(this);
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
    public void destroy() {
        if (conns != null) {
            int len = conns.size();
            HttpConnector con;
            for (int i = 0; i < len; i++) {
                con = conns.get(i);
                if (con != null) {
                    con.destroy();
                }
            }
            conns.clear();
        }
        // With proxy null afterwards, isUse is false and getUseLength throws.
        conns = null;
        proxy = null;
    }

    /**
     * 該当プロキシURLのコネクションを取得.
     *
     * @return
     * @throws Exception
     */
    public HttpConnector getConnector(ConnectionInfo conn)
            throws Exception {
        if (conn == null) {
            throw new IOException("引数は不正です");
        }
        // Reuse is tried first; a new socket is opened only when no pooled connector passes
        // checkConnect.
        HttpConnector ret = getToRemove();
        if (ret == null) {
            ret = createConnector();
        }
        if (ret == null) {
            throw new IOException("コネクションの生成に失敗しました");
        }
        ret.setConnectionInfo(conn);
        return ret;
    }

    /**
     * コネクションの接続を解放.
     *
     * @param httpConnector コネクションオブジェクト.
     */
    public void releaseConnector(HttpConnector httpConnector) {
        if (httpConnector == null || !httpConnector.isUse()) {
            return;
        }
        // The info is cleared and the idle clock restarted here, so checkConnect measures idle
        // time from release; a destroyed connector is simply dropped.
        httpConnector.setConnectionInfo(null);
        httpConnector.setLastAccess();
        conns.add(httpConnector);
    }

    /**
     * 使用している長さを取得.
     *
     * @return int
     * @throws Exception
     */
    public int getUseLength()
            throws Exception {
        if (!isUse()) {
            throw new IOException("オブジェクトは既に破棄されています");
        }
        // Counts the connectors currently in the list, which are the idle ones, not those lent
        // out.
        return conns.size();
    }

    /**
     * このオブジェクトが使用可能かチェック.
     *
     * @return boolean [true]の場合、使用できます.
     */
    public boolean isUse() {
        if (proxy == null || !proxy.isUse()) {
            return false;
        }
        return true;
    }

    /**
     * プールされたコネクションが使用可能かチェック.
     *
     * @param conn コネクションオブジェクト.
     */
    public boolean checkConnect(HttpConnector conn) {
        // A connector idle for 3.5 seconds or more is refused: one released 4000 ms ago fails, one
        // released 3000 ms ago passes if its socket is still open.
        if (conn == null || !conn.isUse() ||
                conn.isPassage(CLOSE_CONNECT_TIME)) {
            return false;
        }
        return true;
    }

    /**
     * コネクション生成.
     *
     * @throws Exception
     */
    private HttpConnector createConnector()
            throws Exception {
        InetAddress addr = InetAddress.getByName(proxy.getDestUrl());
        // The host from getDestUrl is resolved and a connection opened to getPort; lookup or
        // connect failures propagate to getConnector's caller.
        Socket socket = new Socket(addr, proxy.getPort());

        socket.setSendBufferSize(BUFFER);
        socket.setReceiveBufferSize(BUFFER);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        socket.setReuseAddress(true);
        socket.setSoLinger(true, LINGER_TIME);
        // The 5000 ms read timeout makes a stalled read throw SocketTimeoutException, which
        // HttpConnector.receive handles; the 15 second linger bounds how long close waits for
        // unsent data.
        socket.setSoTimeout(RECEIVE_TIMEOUT);

        return new HttpConnector(socket);
    }

    /**
     * 先頭からコネクションを取り出す.
     *
     * @return
     */
    private HttpConnector getToRemove() {
        HttpConnector ret = null;
        // Locking the synchronized list itself makes the size check and remove one step with
        // respect to other list calls from other threads.
        synchronized (conns) {
            for (;;) {
                if (conns.size() <= 0) {
                    return null;
                }
                ret = conns.remove(0);
                // A stale connector fails the check and is destroyed below, and the loop moves on
                // to the new head.
                if (checkConnect(ret)) {
                    return ret;
                }
                // 使用できないコネクションは破棄.
                ret.destroy();
            }
        }
    }

}
