package org.seltanex.proxy.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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

	@BeforeAll
	static void setUp() throws Exception {
		for (int i = 0; i < BIG.length; i++) {
			BIG[i] = (byte) (i * 31 % 251);
		}
		// 受け取った要求をそのまま返す.
		TestProxy.site().createContext("/core/echo", ex -> reply(ex, 200, "text/plain",
				(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Host") + "|"
						+ ex.getRequestHeaders().getFirst("Cookie") + "|"
						+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8), false));
		TestProxy.site().createContext("/core/big", ex -> reply(ex, 200, "application/octet-stream", BIG,
				"chunked".equals(ex.getRequestURI().getQuery())));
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
		return (line + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: Mozilla/5.0\r\n" + extra)
				.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * GET要求(接続クローズ).
	 */
	private static TestProxy.Res get(String url) throws Exception {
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
		String host = "127.0.0.1:" + TestProxy.sitePort();
		// GETはサイトのHostで届き、URLのセッションIDはCookieとして渡る.
		TestProxy.Res res = get("/core/echo?JSESSIONID=s1");
		assertEquals(200, res.status);
		assertEquals("GET|" + host + "|JSESSIONID=s1|", text(res));
		// フォームPOSTのボディも届く.
		String form = "name=abc&x=1";
		res = TestProxy.send("127.0.0.1", request("POST /core/echo", TestProxy.SITE,
				"Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
						+ "\r\nConnection: close\r\n\r\n" + form));
		assertEquals(200, res.status);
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
			s.setSoTimeout(15000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write(request("GET /core/echo", TestProxy.SITE, "Connection: keep-alive\r\n\r\n"));
			TestProxy.Res res = TestProxy.read(in);
			assertEquals(200, res.status);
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
		Path dir = Path.of("error");
		boolean created = !Files.isDirectory(dir);
		Path page = Files.createDirectories(dir).resolve("error.html");
		Files.writeString(page, "custom [%ERROR_CODE%] [%ERROR_URL%]");
		try {
			TestProxy.Res res = get("/core/missing");
			assertEquals(404, res.status);
			assertEquals("custom 404 /core/missing", text(res));
		} finally {
			Files.delete(page);
			if (created) {
				Files.delete(dir);
			}
		}
	}

	@Test
	void noUserAgentClosed() throws Exception {
		assertNull(TestProxy.send("127.0.0.1", ("GET /core/echo HTTP/1.1\r\nHost: " + TestProxy.SITE
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
	}
}
