/*
 * Starts one proxy per test JVM and gives tests raw HTTP client helpers. start() creates an
 * HttpServer and a raw ServerSocket as sites, picks a free proxy port, writes the config and a
 * serialized three-site list into the working directory, then calls SeltanexProxy.main. Every
 * accessor and send() call start() first, so the first caller triggers setup. send() connects from
 * a chosen local address, and read() parses one response framed by Content-Length, chunks or end
 * of stream.
 */
package org.seltanex.proxy.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.seltanex.proxy.engine.conf.ProxyOption;
import org.seltanex.proxy.engine.conf.ProxyOptions;
import org.seltanex.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

/**
 * テスト用にプログラムを1度だけ起動する.
 * 作業ディレクトリ(target/test-work)に設定とサイト情報を置き、SeltanexProxy.main で起動する.
 */
public final class TestProxy {

	/** PC・携帯とも接続可能なサイト. **/
	public static final String SITE = "site.test";

	/** 携帯接続不可のサイト. **/
	public static final String PC_ONLY = "pconly.test";

	/** 生のソケットで応答するサイト(携帯も接続可能). **/
	public static final String RAW = "raw.test";

	/** プロキシのポート. **/
	private static int port = -1;

	/** 生のソケットで応答するサイトサーバ. **/
	private static ServerSocket raw = null;

	/** サイトサーバ. **/
	private static HttpServer site = null;

	private TestProxy() {
	}

	/**
	 * 起動.
	 */
	public static synchronized void start() throws Exception {
		// site doubles as the started flag. synchronized keeps concurrent callers from starting
		// twice.
		if (site != null) {
			return;
		}
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		site.start();
		raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Opens a socket on port 0 only to learn a free port number, then closes it so the proxy
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// 設定ファイル.
		Path base = new File(System.getProperty("seltanex.basedir", "../..")).toPath();
		Path carrier = Path.of("conf/carrier");
		Files.createDirectories(carrier);
		try (var files = Files.list(base.resolve("conf/carrier"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, carrier.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.writeString(Path.of("conf/seltanexProxy.conf"), "[server]\nserver-address=127.0.0.1\nserver-port="
				+ port + "\nmax-connect=64\nmax-pool=8\n[admin]\nauth=true\nuser=admin|secret\n"
				+ "[admin-address]\nvalue=127.0.0.1/32\n[ssl]\nssl=false\n", StandardCharsets.UTF_8);
		Files.deleteIfExists(Path.of(".rfsl"));
		// サイト情報 (管理画面が保存する形).
		ProxyOptions opts = new ProxyOptions(3);
		// SITE and PC_ONLY both forward to the HttpServer and differ only in the mobile flag. RAW
		// forwards to the raw socket.
		opts.set(option(SITE, true, site.getAddress().getPort()), 0);
		opts.set(option(PC_ONLY, false, site.getAddress().getPort()), 1);
		opts.set(option(RAW, true, raw.getLocalPort()), 2);
		// Written before main runs, as the saved site list the proxy serves.
		FileUtil.encodeSerializable("./.prxy", opts);
		SeltanexProxy.main(new String[0]);
	}

	/**
	 * サイト設定.
	 */
	private static ProxyOption option(String url, boolean mobile, int sitePort) {
		ProxyOption o = new ProxyOption();
		o.setName(url);
		o.setUrl(url);
		o.setDestUrl("127.0.0.1");
		o.setPort(sitePort);
		o.setCharset("UTF-8");
		// JSESSIONID is the session name that ProxyCoreTest expects to see turned from a query
		// parameter into a Cookie.
		o.setSessionName("JSESSIONID");
		o.setAccessMobileFlag(mobile);
		return o;
	}

	/** プロキシのポート. **/
	public static int port() throws Exception {
		start();
		return port;
	}

	/** サイトサーバ. **/
	public static HttpServer site() throws Exception {
		start();
		return site;
	}

	/** 生のソケットで応答するサイトサーバ. **/
	public static ServerSocket raw() throws Exception {
		start();
		return raw;
	}

	/** サイトサーバのポート. **/
	public static int sitePort() throws Exception {
		return site().getAddress().getPort();
	}

	/**
	 * 指定アドレスから要求を送り、1つの応答を読む.
	 * 
	 * @return 応答なしで切断された場合は null.
	 */
	public static Res send(String bindAddress, byte[] request) throws Exception {
		start();
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(bindAddress), 0)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(request);
			s.getOutputStream().flush();
			return read(s.getInputStream());
		}
	}

	/**
	 * 1つの応答を読む.
	 * 
	 * @return EOF の場合は null.
	 */
	public static Res read(InputStream in) throws Exception {
		String head = line(in);
		if (head == null) {
			return null;
		}
		Res res = new Res();
		// Status is the second space-separated token, so "HTTP/1.1 200" with no reason phrase
		// still parses.
		res.status = Integer.parseInt(head.split(" ")[1]);
		String l;
		while ((l = line(in)) != null && l.length() > 0) {
			head += "\r\n" + l;
		}
		res.head = head;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(res.header("Transfer-Encoding"))) {
			int n;
			// Each size line is hex, with any ";" extension dropped. "3" reads 3 bytes, then
			// line() consumes the CRLF. Size 0 ends the loop, and the last line() takes the
			// closing line, or returns null if the peer already closed.
			while ((n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
				body.write(in.readNBytes(n));
				line(in);
			}
			line(in);
		} else if (res.header("Content-Length") != null) {
			body.write(in.readNBytes(Integer.parseInt(res.header("Content-Length").trim())));
		} else {
			// With neither framing header, the body runs to end of stream, so this case needs the
			// connection to close.
			body.write(in.readAllBytes());
		}
		res.body = body.toByteArray();
		return res;
	}

	/**
	 * 1行読み込み (CRLF なし).
	 */
	private static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				// At EOF a partial line is still returned. An empty buffer gives null, so callers
				// can tell EOF from a blank line.
				return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * 応答.
	 */
	public static final class Res {
		/** ステータス. **/
		public int status;
		/** ステータス行とヘッダ. **/
		public String head;
		/** ボディ. **/
		public byte[] body;

		/**
		 * ヘッダの最初の値 (大文字小文字を区別しない).
		 */
		public String header(String name) {
			for (String l : head.split("\r\n")) {
				int p = l.indexOf(':');
				// p > 0 skips lines without a name before the colon. Only the first match is
				// returned, so for repeated headers such as Set-Cookie it gives the first value.
				if (p > 0 && l.substring(0, p).trim().equalsIgnoreCase(name)) {
					return l.substring(p + 1).trim();
				}
			}
			return null;
		}
	}
}
