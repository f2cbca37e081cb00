/*
 * Checked exception raised when a server connection is already closed, or a socket error hits
 * while a response header is read.
 */
package org.seltanex.proxy.engine.net.server;

/**
 * 切断サーバー通信例外.
 */
public class ExpireServerConnectException
extends Exception {
    private static final long serialVersionUID = 1579002175437779559L;

    public ExpireServerConnectException() {
        super();
    }

    public ExpireServerConnectException(String message) {
        super(message);
    }
}
