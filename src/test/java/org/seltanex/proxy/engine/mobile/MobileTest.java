/*
 * Tests the proxy's handling of mobile handsets from end to end. A site registered once on
 * TestProxy's HTTP server echoes what it receives, serves a page with an emoji tag, and serves two
 * 480x360 images. Each test writes a raw HTTP request through the proxy with either a docomo or a
 * PC User-Agent, then checks what reached the site or what came back to the client. The image test
 * also writes into the working directory's cache and error folders. The last two tests call
 * CarrierConfig and EmojiEncode directly.
 */
package org.seltanex.proxy.engine.mobile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.seltanex.proxy.engine.TestProxy;
import org.seltanex.proxy.engine.mobile.carrier.CarrierConfig;
import org.seltanex.proxy.engine.mobile.carrier.MobileData;
import org.seltanex.proxy.engine.mobile.emoji.EmojiConfig;
import org.seltanex.proxy.engine.mobile.emoji.EmojiEncode;

import com.sun.net.httpserver.HttpExchange;

/**
 * 携帯対応のテスト.
 */
class MobileTest {

	/** docomoのUser-Agent. **/
	private static final String DOCOMO = "DoCoMo/2.0 P903i(c100;TB;W24H12)";

	/** PCのUser-Agent. **/
	private static final String PC = "Mozilla/5.0";

	/**
	 * サイトのページ: echo は受けた要求を、emoji.html は絵文字タグ入りのHTMLを、img.gif と img.png は480x360の画像を返す.
	 */
	@BeforeAll
	static void site() throws Exception {
		// The echo joins the four X-Mobile headers, the query and the decoded body with single
		// spaces, so one string shows everything the proxy added. A header the proxy did not set
		// is printed as "null".
		TestProxy.site().createContext("/mobile/echo", ex -> {
			// ISO-8859-1 keeps each body byte as one char, so the percent escapes survive
			// unchanged until URLDecoder decodes them as UTF-8.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			reply(ex, "application/octet-stream", (ex.getRequestHeaders().getFirst("X-Mobile-Carrier") + " "
					+ ex.getRequestHeaders().getFirst("X-Mobile-Code") + " " + ex.getRequestHeaders().getFirst("X-Mobile-X") + " "
					+ ex.getRequestHeaders().getFirst("X-Mobile-Y")
					+ " " + ex.getRequestURI().getQuery() + " " + URLDecoder.decode(body, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8));
		});
		TestProxy.site().createContext("/mobile/emoji.html",
				ex -> reply(ex, "text/html; charset=UTF-8", "<p>晴れ[emoji:001]</p>".getBytes(StandardCharsets.UTF_8)));
		// The images are encoded once at setup, and every request gets the same bytes. At 480x360
		// the 4:3 ratio makes the expected handset size easy to compute.
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB), "gif", gif);
		TestProxy.site().createContext("/mobile/img.gif", ex -> reply(ex, "image/gif", gif.toByteArray()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB), "png", png);
		TestProxy.site().createContext("/mobile/img.png", ex -> reply(ex, "image/png", png.toByteArray()));
	}

	/**
	 * サイトの応答.
	 */
	private static void reply(HttpExchange ex, String type, byte[] b) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A fixed length equal to the byte count lets the client read the body without chunking.
		// close() ends the exchange and sends the reply.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * プロキシへの要求(bodyがある場合はフォームPOST).
	 */
	private static TestProxy.Res send(String host, String agent, String url, String body) throws Exception {
		// Connection: close lets each call carry exactly one request.
		String req = (body == null ? "GET " : "POST ") + url + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: " + agent
				+ "\r\nConnection: close\r\n";
		if (body != null) {
			// Content-Length counts chars. That equals the byte count only because the body is
			// sent as ISO-8859-1 and the test bodies are ASCII percent escapes.
			req += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
		}
		return TestProxy.send("127.0.0.1", (req + "\r\n" + (body == null ? "" : body)).getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * ボディ文字列.
	 */
	private static String text(TestProxy.Res res) {
		// Only suitable for UTF-8 replies. Shift_JIS replies to the handset are compared as raw
		// bytes instead.
		return new String(res.body, StandardCharsets.UTF_8);
	}

	@Test
	void requestToSite() throws Exception {
		// 携帯の端末情報とShift_JISのクエリ(あ)はUTF-8で、PCはpcでサイトに届く.
		assertEquals("docomo P903i 240 320 name=あ ", text(send(TestProxy.SITE, DOCOMO, "/mobile/echo?name=%82%A0", null)));
		assertEquals("pc null null null null ", text(send(TestProxy.SITE, PC, "/mobile/echo", null)));
		// POSTされた絵文字は[emoji:NNN]で届く.
		assertEquals("docomo P903i 240 320 null text=[emoji:001]あ",
				text(send(TestProxy.SITE, DOCOMO, "/mobile/echo", "text=%F8%9F%82%A0")));
		// 携帯接続不可のサイトは切断.
		assertNull(send(TestProxy.PC_ONLY, DOCOMO, "/mobile/echo", null));
	}

	@Test
	void emojiToClient() throws Exception {
		// 携帯にはキャリアの絵文字とキャリアの文字コードで.
		TestProxy.Res res = send(TestProxy.SITE, DOCOMO, "/mobile/emoji.html", null);
		// The declared charset is rewritten along with the body. The emoji becomes the same two
		// bytes, 0xF8 0x9F, that the POST in requestToSite turned into [emoji:001].
		assertEquals("text/html; charset=Shift_JIS", res.header("Content-Type"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("<p>晴れ".getBytes("Windows-31J"));
		b.write(new byte[] { (byte) 0xf8, (byte) 0x9f });
		b.write("</p>".getBytes("Windows-31J"));
		assertArrayEquals(b.toByteArray(), res.body);
		// PCには画像タグで.
		assertEquals("<p>晴れ<img src=\"/@emoji/001\"></p>", text(send(TestProxy.SITE, PC, "/mobile/emoji.html", null)));
		// 絵文字画像と、番号でない場合の404.
		res = send(TestProxy.SITE, PC, "/@emoji/001", null);
		assertEquals("image/gif", res.header("Content-Type"));
		// The resource path is relative to this class's package, so the expected image is
		// emoji/image/001.gif beside the mobile package.
		assertArrayEquals(getClass().getResourceAsStream("emoji/image/001.gif").readAllBytes(), res.body);
		assertEquals(404, send(TestProxy.SITE, PC, "/@emoji/abc", null).status);
	}

	@Test
	void imageForHandset() throws Exception {
		// The mobile query asks for handset conversion. 480x360 becomes a JPEG 240 wide, which is
		// docomo's X in carrierConfig, and 360*240/480 = 180 high.
		TestProxy.Res res = send(TestProxy.SITE, DOCOMO, "/mobile/img.gif?mobile", null);
		assertEquals("image/jpeg", res.header("Content-Type"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(res.body));
		assertEquals(240, img.getWidth());
		assertEquals(180, img.getHeight());
		// PNGも同じく.
		res = send(TestProxy.SITE, DOCOMO, "/mobile/img.png?mobile", null);
		assertEquals("image/jpeg", res.header("Content-Type"));
		assertEquals(240, ImageIO.read(new ByteArrayInputStream(res.body)).getWidth());
		// 変換途中(1バイト)のまま残ったキャッシュは、待機の後に変換し直す.
		send(TestProxy.SITE, DOCOMO, "/mobile/img.gif?mobile&cache=d", null);
		try (var files = Files.list(Path.of("cache"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.write(f, new byte[1]);
			}
		}
		res = send(TestProxy.SITE, DOCOMO, "/mobile/img.gif?mobile&cache=d", null);
		assertEquals(240, ImageIO.read(new ByteArrayInputStream(res.body)).getWidth());
		// エラーページ画像も同じく端末の幅に.
		boolean created = !Files.isDirectory(Path.of("error"));
		Path dir = Files.createDirectories(Path.of("error/img"));
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("e.jpg").toFile());
		try {
			res = send(TestProxy.SITE, DOCOMO, "/@error/img/e.jpg?mobile", null);
			assertEquals("image/jpeg", res.header("Content-Type"));
			assertEquals(240, ImageIO.read(new ByteArrayInputStream(res.body)).getWidth());
		} finally {
			// Files.delete fails on a folder that is not empty, so the file goes first, then img,
			// then error.
			Files.delete(dir.resolve("e.jpg"));
			Files.delete(dir);
			if (created) {
				Files.delete(dir.getParent());
			}
		}
	}

	@Test
	void carrierConfig() throws Exception {
		TestProxy.start();
		CarrierConfig conf = new CarrierConfig();
		// 一番長く一致した端末、キャリアだけ分かる場合は既定、PCはnull.
		String[][] cases = { { DOCOMO, "docomo P903i foma" },
				{ "DoCoMo/2.0 N905i(c100;TB;W24H16)", "docomo default foma" },
				{ "DoCoMo/1.0/D505i/c20/TC/W20H10", "docomo default mova" },
				{ "KDDI-SA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0", "au W21SA wap2" },
				{ "UP.Browser/3.04-SN12 UP.Link/3.4.4", "au default hdml" },
				{ "Vodafone/1.0/V903T/TJ001", "softbank V903T 3gc" },
				{ "J-PHONE/4.0/J-SH51/SNJSHA3029293 SH/0001aa", "softbank default p" } };
		// Each case expects "carrier code type". N905i and D505i have a known carrier but no
		// device entry, so they fall back to default.
		for (String[] c : cases) {
			MobileData m = conf.getAgent(c[0]);
			assertEquals(c[1], m.getCarrier() + " " + m.getCode() + " " + m.getType());
		}
		MobileData m = conf.getAgent(DOCOMO);
		// Expects docomo P903i at 240x320, accepting JPEG, GIF and Flash but not PNG.
		assertEquals("240 320 true true false true", m.getX() + " " + m.getY() + " " + m.isJpegFlag() + " "
				+ m.isGifFlag() + " " + m.isPngFlag() + " " + m.isFlashFlag());
		assertNull(conf.getAgent(PC));
		assertNull(conf.getAgent(null));
	}

	@Test
	void emojiEncode() throws Exception {
		// マルチバイト文字は小文字の%xxに(エンコードされていない後続バイト@も)、それ以外はそのまま.
		assertEquals("a=%f8%9f%89%40b&c=%41+%82%a0%F8",
				EmojiEncode.convertBodyByCharset("a=%F8%9F%89@b&c=%41+%82%A0%F8", "Windows-31J"));
		assertEquals("%ee%81%8ax%41", EmojiEncode.convertBodyByCharset("%EE%81%8Ax%41", "UTF-8"));
		// 出荷されたemoji.confで逆変換の動作確認が動く.
		TestProxy.start();
		// Passes as long as main completes without throwing.
		EmojiConfig.main(new String[0]);
	}
}
