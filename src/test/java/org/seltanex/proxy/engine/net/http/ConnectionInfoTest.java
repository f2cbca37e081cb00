/*
 * Checks that ConnectionInfo's closed-socket check does not consume bytes of the next request. A
 * loopback server socket on a free port accepts one client, which writes a single byte and is then
 * closed.
 */
package org.seltanex.proxy.engine.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * クライアント接続のクローズ確認のテスト.
 */
class ConnectionInfoTest {

	@Test
	void closeCheckKeepsNextRequest() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket(InetAddress.getByName("127.0.0.1"), ss.getLocalPort())) {
			HttpSocket socket = new HttpSocket(ss.accept());
			ConnectionInfo conn = new ConnectionInfo(socket, null, new KeepAliveTimerManager());
			// 次の要求が届いていても、確認で読んだデータは失われない.
			client.getOutputStream().write('G');
			// With the peer open and one byte waiting, the check reports open. The read that
			// follows proves the 'G' was not lost.
			assertFalse(conn.isCloseSocket());
			assertEquals('G', socket.inputStream().read());
			client.close();
			// Once the client has closed, the check reports closed.
			assertTrue(conn.isCloseSocket());
			socket.destroy();
		}
	}
}
