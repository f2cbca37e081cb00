package org.seltanex.proxy.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * SeltanexProxy起動のテスト.
 */
class SeltanexProxyTest {
	
	/**
	 * SeltanexProxy.mainで起動したプロキシが、サイトの無いHostに
	 * デフォルトのエラーページ(404)を返す.
	 * 
	 * @throws Exception
	 */
	@Test
	void unknownHostGetsDefaultErrorPage() throws Exception {
		TestProxy.start();
		// ISO-8859-1 turns each header character into exactly one byte.
		TestProxy.Res res = TestProxy.send("127.0.0.1", ("GET /top HTTP/1.1\r\nHost: nosite.test\r\n"
			+ "User-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertNotNull(res);
		assertEquals(404, res.status);
		assertEquals(VersionDef.getPrintServerName(), res.header("Server"));
		String body = new String(res.body, StandardCharsets.UTF_8);
		// The error page must echo the requested Host value.
		assertTrue(body.contains("nosite.test"), body);
		assertTrue(body.contains(VersionDef.getCopyright()), body);
	}
}
