/*
 * Runs end-to-end HTTP tests through the proxy that TestProxy starts. The targets are handlers
 * under /core/ on the shared site server and one-shot raw socket sites. setUp registers the
 * handlers once. Each test builds raw HTTP/1.1 request bytes with request(), sends them through
 * TestProxy.send or its own socket, and checks the status, headers and body that come back. The
 * checks cover header forwarding, cookies, keep-alive, large and chunked bodies, error pages,
 * malformed site responses and requests with no User-Agent.
 */
package org.seltanex.proxy.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;

/**
 * プロキシのHTTP中核のテスト(サイトサーバは /core/ 配下).
 */
class ProxyCoreTest {

	/** 大きなボディ. **/
	private static final byte[] BIG = new byte[300 * 1024];

	/** サイトが返すCookie(expires付き). **/
	private static final String COOKIE_A = "a=1; Path=/; expires=Thu, 01 Jan 2037 00:00:00 GMT";

	/** サイトが返すCookie. **/
	private static final String COOKIE_B = "b=2; Path=/";

	/**
	 * TestProxy.site() starts the proxy if needed, so these contexts land on the server that the
	 * SITE entry forwards to.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		for (int i = 0; i < BIG.length; i++) {
			// Byte values depend on position, so a lost, duplicated or reordered block makes
			// assertArrayEquals fail. i*31 stays within int range for 300 KiB.
			BIG[i] = (byte) (i * 31 % 251);
		}
		// 受け取った要求をそのまま返す.
		TestProxy.site().createContext("/core/echo", ex -> reply(ex, 200, "text/plain",
				(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Host") + "|"
						+ ex.getRequestHeaders().getFirst("Cookie") + "|"
						+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8), false));
		// The query "chunked" makes reply pass length 0, which tells HttpExchange to use chunked
		// encoding. Otherwise the exact Content-Length is sent.
		TestProxy.site().createContext("/core/big", ex -> reply(ex, 200, "application/octet-stream", BIG,
				"chunked".equals(ex.getRequestURI().getQuery())));
		// Two separate Set-Cookie entries, so the test can check that the proxy keeps both lines
		// in order.
		TestProxy.site().createContext("/core/cookie", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", COOKIE_A);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE_B);
			reply(ex, 200, "text/plain", new byte[0], false);
		});
		TestProxy.site().createContext("/core/missing", ex -> reply(ex, 404, "text/html",
				"site-404".getBytes(StandardCharsets.UTF_8), false));
	}

	/**
	 * サイトサーバの応答.
	 */
	private static void reply(HttpExchange ex, int status, String type, byte[] body, boolean chunked)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, chunked ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * 要求(extraは残りのヘッダと空行・ボディ).
	 */
	private static byte[] request(String line, String host, String extra) {
		// Adds Host and User-Agent. extra must supply the remaining headers, the blank line that
		// ends the head, and any body. The proxy drops requests without a User-Agent, as
		// noUserAgentClosed shows.
		return (line + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: Mozilla/5.0\r\n" + extra)
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * GET要求(接続クローズ).
	 */
	private static TestProxy.Res get(String url) throws Exception {
		// Connection: close ends the exchange after one response, which is all that send reads.
		return TestProxy.send("127.0.0.1", request("GET " + url, TestProxy.SITE, "Connection: close\r\n\r\n"));
	}

	/**
	 * ボディ文字列.
	 */
	private static String text(TestProxy.Res res) {
		return new String(res.body, StandardCharsets.UTF_8);
	}

	@Test
	void getAndPostReachSite() throws Exception {
		// The echo shows the site's real address in Host, not SITE, so the proxy rewrites Host to
		// destUrl:port.
		String host = "127.0.0.1:" + TestProxy.sitePort();
		// GETはサイトのHostで届き、URLのセッションIDはCookieとして渡る.
		TestProxy.Res res = get("/core/echo?JSESSIONID=s1");
		assertEquals(200, res.status);
		// The session ID from the query reaches the site as a Cookie header. The empty GET body
		// leaves nothing after the last bar.
		assertEquals("GET|" + host + "|JSESSIONID=s1|", text(res));
		// フォームPOSTのボディも届く.
		String form = "name=abc&x=1";
		res = TestProxy.send("127.0.0.1", request("POST /core/echo", TestProxy.SITE,
				"Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
						+ "\r\nConnection: close\r\n\r\n" + form));
		assertEquals(200, res.status);
		// With no session ID, getFirst("Cookie") returns null, and the echo prints it as "null".
		assertEquals("POST|" + host + "|null|" + form, text(res));
	}

	@Test
	void setCookieLinesKept() throws Exception {
		// Set-Cookieは1行ずつサイトが送ったまま(サイトサーバは名前をSet-cookieで送る).
		assertTrue(get("/core/cookie").head.contains("\r\nSet-cookie: " + COOKIE_A + "\r\nSet-cookie: " + COOKIE_B + "\r\n"));
	}

	@Test
	void keepAliveAndUnknownHost() throws Exception {
		TestProxy.start();
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestProxy.port())) {
			// A 15-second read timeout makes a stuck proxy fail the test instead of hanging it.
			s.setSoTimeout(15000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write(request("GET /core/echo", TestProxy.SITE, "Connection: keep-alive\r\n\r\n"));
			TestProxy.Res res = TestProxy.read(in);
			assertEquals(200, res.status);
			// TestProxy.read stops at the end of one framed response, so the stream is positioned
			// at the start of the next reply on this connection.
			assertEquals("keep-alive", res.header("Connection"));
			// 同じ接続で2つ目の要求: 存在しないHostは404のエラーページ.
			out.write(request("GET /core/echo", "unknown.test", "Connection: keep-alive\r\n\r\n"));
			res = TestProxy.read(in);
			assertEquals(404, res.status);
			assertTrue(text(res).contains("unknown.test"));
		}
	}

	@Test
	void largeBodyStreamed() throws Exception {
		TestProxy.Res res = get("/core/big");
		// The site sent a fixed length, so the proxy must pass 307200 through as Content-Length.
		// With ?chunked it must keep chunked encoding.
		assertEquals(String.valueOf(BIG.length), res.header("Content-Length"));
		assertArrayEquals(BIG, res.body);
		res = get("/core/big?chunked");
		assertEquals("chunked", res.header("Transfer-Encoding"));
		assertArrayEquals(BIG, res.body);
	}

	@Test
	void siteErrorReplacedByErrorPage() throws Exception {
		// エラーページが無ければサイトの応答のまま.
		assertEquals("site-404", text(get("/core/missing")));
		// Page templates live under error/ in the working directory. [%ERROR_CODE%] and
		// [%ERROR_URL%] become the status and the request path.
		Path dir = Path.of("error");
		// Records whether this test created error/, so cleanup removes the directory only in that
		// case.
		boolean created = !Files.isDirectory(dir);
		Path page = Files.createDirectories(dir).resolve("error.html");
		Files.writeString(page, "custom [%ERROR_CODE%] [%ERROR_URL%]");
		Path nested = dir.resolve("core/missing/error.html");
		try {
			TestProxy.Res res = get("/core/missing");
			assertEquals(404, res.status);
			assertEquals("custom 404 /core/missing", text(res));
			// 途中の階層のエラーページはその配下のURLに使われる.
			Files.createDirectories(nested.getParent());
			Files.writeString(nested, "nested [%ERROR_CODE%]");
			assertEquals("nested 404", text(get("/core/missing/a")));
		} finally {
			// Files.delete fails on non-empty directories, so deletion runs from the nested file
			// up to core/, then the root page.
			Files.delete(nested);
			Files.delete(nested.getParent());
			Files.delete(nested.getParent().getParent());
			Files.delete(page);
			if (created) {
				Files.delete(dir);
			}
		}
	}

	/**
	 * 生サイトが1つの接続を受け、要求ヘッダを読んでから応答を書いて閉じる.
	 *
	 * @param waitClose trueの場合、応答後にプロキシが接続を閉じるのを2秒まで待つ.
	 * @return プロキシが接続を閉じたか.
	 */
	private static FutureTask<Boolean> rawSite(String response, boolean waitClose) throws Exception {
		// All calls share one ServerSocket. Each task accepts the next connection, so each call
		// must be followed by exactly one proxied request to RAW.
		ServerSocket ss = TestProxy.raw();
		FutureTask<Boolean> task = new FutureTask<>(() -> {
			try (Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				// Reads up to the blank line that ends the request head.
				while (!in.readLine().isEmpty()) {
				}
				s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				s.setSoTimeout(2000);
				try {
					// When waitClose is false this returns true without reading. Otherwise -1
					// within 2 s means the proxy closed the site connection.
					return !waitClose || in.read() == -1;
				} catch (SocketTimeoutException e) {
					return false;
				}
			}
		});
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}

	@Test
	void siteResponseRead() throws Exception {
		byte[] req = request("GET /raw", TestProxy.RAW, "Connection: close\r\n\r\n");
		// 理由句の無いステータス行、カンマと空白を含むヘッダ値.
		rawSite("HTTP/1.1 200\r\nContent-Type: application/octet-stream\r\nLink: </a.css>; rel=preload, </b.js>; rel=x\r\n"
				+ "Content-Length: 2\r\n\r\nok", false);
		TestProxy.Res res = TestProxy.send("127.0.0.1", req);
		assertEquals(200, res.status);
		// A value containing commas and spaces must arrive as one unsplit header.
		assertEquals("</a.css>; rel=preload, </b.js>; rel=x", res.header("Link"));
		assertEquals("ok", text(res));
		// chunkedの最後の改行の前にサイトが切断しても、そのまま送る場合・全て受信する場合とも応答は終わる.
		for (String type : new String[] { "application/octet-stream", "text/html" }) {
			// The stream ends after "0\r\n", with no final CRLF, when try-with-resources closes
			// the socket.
			rawSite("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n", false);
			assertEquals("abc", text(TestProxy.send("127.0.0.1", req)));
		}
		// ヘッダの無い応答はエラーで、サイトへの接続は閉じる.
		FutureTask<Boolean> site = rawSite("HTTP/1.1 200 OK\r\n\r\n", true);
		// The head has neither Content-Length nor Transfer-Encoding. site.get() blocks until the
		// raw site sees the close or its 2 s pass.
		assertEquals(500, TestProxy.send("127.0.0.1", req).status);
		assertTrue(site.get());
	}

	@Test
	void noUserAgentClosed() throws Exception {
		// With no User-Agent the proxy closes without replying, so read() hits EOF and send
		// returns null.
		assertNull(TestProxy.send("127.0.0.1", ("GET /core/echo HTTP/1.1\r\nHost: " + TestProxy.SITE
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
	}
}
