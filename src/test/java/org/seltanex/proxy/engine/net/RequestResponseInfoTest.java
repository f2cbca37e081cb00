/*
 * Checks how RequestInfo and ResponseInfo write themselves out as HTTP bytes. Requests are written
 * through outputStream with a local flag, and responses through responseByBinary with and without
 * the body.
 */
package org.seltanex.proxy.engine.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * リクエスト・レスポンスの出力形式のテスト.
 */
class RequestResponseInfoTest {

	/**
	 * リクエストの出力.
	 */
	private static String output(RequestInfo req, boolean local) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		req.outputStream(local, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void requestOutput() throws Exception {
		RequestInfo req = new RequestInfo();
		req.setMethod("POST");
		req.setUrl("/a?b=1");
		req.setVersion("HTTP/1.1");
		req.addHeader("Host", "h");
		req.addHeader("Content-length", "3");
		req.addHeader("Connection", "keep-alive");
		req.addHeader("Accept", "a");
		req.addHeader("Accept", "b");
		req.addHeader("Accept", "");
		req.setBody("hello".getBytes(StandardCharsets.UTF_8));
		// 変換後のボディ長、ローカル接続はclose.
		assertEquals("POST /a?b=1 HTTP/1.1\r\nHost: h\r\nContent-length: 5\r\nConnection: close\r\n"
				+ "Accept: a, b\r\n\r\nhello", output(req, true));
		assertEquals("POST /a?b=1 HTTP/1.1\r\nHost: h\r\nContent-length: 5\r\nConnection: keep-alive\r\n"
				+ "Accept: a, b\r\n\r\nhello", output(req, false));
		// 元のヘッダは変わらない(ヘッダ名は大文字小文字を区別しない).
		assertEquals("3", req.getHeader("Content-Length", 0));
		assertEquals("keep-alive", req.getHeader("Connection", 0));
		// ヘッダが無い場合は追加.
		req.removeHeader("Content-Length");
		req.removeHeader("Connection");
		// putHeader replaces all three Accept values with the single value c. The missing
		// Content-Length and Connection are then appended after the stored headers.
		req.putHeader("Accept", "c");
		assertEquals("POST /a?b=1 HTTP/1.1\r\nHost: h\r\nAccept: c\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello",
				output(req, true));
	}

	@Test
	void responseBinary() throws Exception {
		ResponseInfo res = new ResponseInfo();
		res.setVersion("1.1");
		res.setState("200");
		res.addHeader("Content-Type", "text/plain");
		res.setBody("ok".getBytes(StandardCharsets.UTF_8));
		// The bare version "1.1" gets an HTTP/ prefix, and status 200 with no message set gets OK.
		assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nok",
				new String(res.responseByBinary(), StandardCharsets.UTF_8));
		// 読み込んだ応答のバージョン・メッセージ、ボディ無し出力.
		res.setVersion("HTTP/1.1");
		res.setState("404");
		res.setStateMessage("Nothing");
		// A version already starting with HTTP/ is used as is. responseByBinary(false) stops right
		// after the blank line.
		assertEquals("HTTP/1.1 404 Nothing\r\nContent-Type: text/plain\r\n\r\n",
				new String(res.responseByBinary(false), StandardCharsets.UTF_8));
	}
}
