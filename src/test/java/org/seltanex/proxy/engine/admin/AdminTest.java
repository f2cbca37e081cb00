/*
 * Exercises the admin pages under /@admin/ through the running proxy: login and sessions, the auth
 * config, creating and removing proxied sites, and refusing client addresses. Requests use Host
 * admin.host. login() posts the credentials and takes the session key from the 303 redirect, and
 * later requests pass that key as _admin_session in the query or the form. Saved state is read
 * back through SerializableObject to check that changes persist.
 */
package org.seltanex.proxy.engine.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.seltanex.proxy.engine.TestProxy;
import org.seltanex.proxy.engine.conf.SeltanexProxyConfig;
import org.seltanex.proxy.engine.conf.SerializableObject;
import org.seltanex.proxy.engine.net.server.ProxyManager;

/**
 * 管理画面のテスト.
 */
class AdminTest {

	/** 作成するサイトのHost. **/
	private static final String URL = "admintest.test";

	/**
	 * GET要求.
	 */
	private static TestProxy.Res get(String bind, String host, String url) throws Exception {
		// The client address is chosen by bind, so tests can come from inside or outside
		// [admin-address].
		return TestProxy.send(bind, ("GET " + url + " HTTP/1.1\r\nHost: " + host
				+ "\r\nUser-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * フォームPOST要求.
	 */
	private static TestProxy.Res post(String url, String form) throws Exception {
		// Content-Length uses the UTF-8 byte count, which differs from form.length() for non-ASCII
		// input.
		byte[] b = form.getBytes(StandardCharsets.UTF_8);
		return TestProxy.send("127.0.0.1", ("POST " + url + " HTTP/1.1\r\nHost: admin.host\r\nUser-Agent: Mozilla/5.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n" + form).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * ボディ文字列.
	 */
	private static String body(TestProxy.Res res) {
		return new String(res.body, StandardCharsets.UTF_8);
	}

	/**
	 * ログインしてセッションキーを得る.
	 */
	private static String login() throws Exception {
		TestProxy.Res res = post("/@admin/", "user=admin&passwd=secret");
		assertEquals(303, res.status);
		String loc = res.header("Location");
		assertTrue(loc.startsWith("/@admin/AdminMenu?_admin_session="), loc);
		// Takes everything after the first '=': "/@admin/AdminMenu?_admin_session=k1" gives "k1".
		return loc.substring(loc.indexOf('=') + 1);
	}

	@Test
	void loginAndAccess() throws Exception {
		// 誤ったパスワード・空欄はメッセージ付きのフォーム.
		TestProxy.Res res = post("/@admin/", "user=admin&passwd=wrong");
		assertEquals(200, res.status);
		assertTrue(body(res).contains("ユーザ名またはパスワードが違います"));
		assertTrue(body(res).contains("name=\"passwd\""));
		assertTrue(body(post("/@admin/", "user=admin&passwd=")).contains("入力してください"));
		// 正しいパスワードのセッションでメニューが開く.
		String key = login();
		res = get("127.0.0.1", "admin.host", "/@admin/AdminMenu?_admin_session=" + key);
		assertEquals(200, res.status);
		assertTrue(body(res).contains("/@admin/AdminProxyList?_admin_session=" + key));
		// セッションなし・不明なセッションはログイン画面へ.
		res = get("127.0.0.1", "admin.host", "/@admin/AdminMenu");
		assertEquals(303, res.status);
		assertEquals("/@admin/", res.header("Location"));
		// An unknown key such as "x" redirects to the login page just as a missing one does.
		assertEquals("/@admin/", get("127.0.0.1", "admin.host", "/@admin/AdminMenu?_admin_session=x").header("Location"));
		// 存在しないページ.
		assertEquals(404, get("127.0.0.1", "admin.host", "/@admin/NoPage").status);
		// [admin-address]外のアドレスからは管理画面に届かない.
		res = get("127.0.0.2", "admin.host", "/@admin/");
		assertTrue(res == null || !body(res).contains("name=\"passwd\""));
	}

	@Test
	void authConfig() throws Exception {
		TestProxy.start();
		// Reads the conf/seltanexProxy.conf that TestProxy.start wrote.
		SeltanexProxyConfig conf = new SeltanexProxyConfig();
		// 設定されていないユーザは、空のパスワードでも認証しない.
		assertTrue(conf.isAuth("admin", "secret"));
		assertFalse(conf.isAuth("nobody", ""));
		// 設定ファイルが読めなくなっても、前回の設定のまま.
		Path file = Path.of("conf/seltanexProxy.conf");
		Path keep = Path.of("conf/seltanexProxy.conf.keep");
		// Replacing the file with a directory of the same name makes it unreadable. After the
		// wait, the earlier settings must still apply.
		Files.move(file, keep);
		Files.createDirectory(file);
		try {
			Thread.sleep(2600);
			assertTrue(conf.isAuthAdmin());
			assertFalse(conf.isAuth("admin", "wrong"));
		} finally {
			// The directory must be deleted before the original file can move back to that path.
			Files.delete(file);
			Files.move(keep, file);
		}
	}

	@Test
	void createAndRemoveProxy() throws Exception {
		// The site created below forwards to this server, so requests for its Host reach this
		// handler.
		TestProxy.site().createContext("/admin/", ex -> {
			byte[] b = "admin-site".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		String key = login();
		// The form ends at "port=", and each call appends a value: the real site port, or "abc" to
		// test validation.
		String form = "_admin_session=" + key + "&url=" + URL + "&destUrl=127.0.0.1&charset=UTF-8&port=";
		// 作成してサイトとして使える.
		TestProxy.Res res = post("/@admin/AdminCreateProxyTo", "name=admintest&" + form + TestProxy.sitePort());
		assertEquals(303, res.status);
		assertEquals("/@admin/AdminProxyList?_admin_session=" + key, res.header("Location"));
		// Shows the new site works at once, without a restart.
		res = get("127.0.0.1", URL, "/admin/page");
		assertEquals(200, res.status);
		assertEquals("admin-site", body(res));
		// 同じURL、数値でないポート、必須項目なしは作成画面にメッセージ.
		res = post("/@admin/AdminCreateProxyTo", "name=admintest2&" + form + TestProxy.sitePort());
		assertEquals(200, res.status);
		assertTrue(body(res).contains("既に同じURL"));
		assertTrue(body(res).contains("AdminCreateProxyTo"));
		assertTrue(body(post("/@admin/AdminCreateProxyTo", "name=admintest3&" + form + "abc")).contains("ポートは数値"));
		assertTrue(body(post("/@admin/AdminCreateProxyTo", "_admin_session=" + key + "&name=x")).contains("入力してください"));
		// 保存されている(再起動後も存在).
		ProxyManager saved = SerializableObject.getInstance().decodeSerializeByProxy();
		assertTrue(saved.isURL(URL));
		saved.clear();
		// 一覧に表示され、削除できる.
		String list = body(get("127.0.0.1", "admin.host", "/@admin/AdminProxyList?_admin_session=" + key));
		// Finds the remove link id after the URL cell. "." does not match a newline, so both must
		// sit on one line of the HTML.
		Matcher m = Pattern.compile(URL + "</td>.*?AdminRemoveProxyTo\\?id=(\\d+)").matcher(list);
		assertTrue(m.find(), list);
		res = get("127.0.0.1", "admin.host", "/@admin/AdminRemoveProxyTo?id=" + m.group(1) + "&_admin_session=" + key);
		assertEquals(303, res.status);
		assertFalse(body(get("127.0.0.1", "admin.host", "/@admin/AdminProxyList?_admin_session=" + key)).contains(URL));
		// After removal the Host matches no site, so the proxy answers 404.
		assertEquals(404, get("127.0.0.1", URL, "/admin/page").status);
		saved = SerializableObject.getInstance().decodeSerializeByProxy();
		assertFalse(saved.isURL(URL));
		saved.clear();
	}

	@Test
	void createRefusal() throws Exception {
		String key = login();
		// 不正なアドレスはメッセージ付きのフォーム.
		TestProxy.Res res = post("/@admin/AdminCreateRefusalTo", "_admin_session=" + key + "&address=abc&mask=32");
		assertEquals(200, res.status);
		assertTrue(body(res).contains("指定アドレスは不正です"));
		// 作成後はそのアドレスからの要求が切断される.
		assertNotNull(get("127.0.0.3", TestProxy.SITE, "/admin/none"));
		// mask=32 refuses exactly the single address 127.0.0.3.
		res = post("/@admin/AdminCreateRefusalTo", "_admin_session=" + key + "&address=127.0.0.3&mask=32");
		assertEquals(303, res.status);
		assertEquals("/@admin/AdminMenu?_admin_session=" + key, res.header("Location"));
		assertNull(get("127.0.0.3", TestProxy.SITE, "/admin/none"));
		// 保存されている(再起動後も存在).
		assertTrue(SerializableObject.getInstance().decodeSerializeByRefusalAddress().isRefusal("127.0.0.3"));
	}
}
