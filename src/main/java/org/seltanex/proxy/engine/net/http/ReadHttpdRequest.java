/*
 * Reads one HTTP request from a byte stream into a RequestInfo. Bytes are read one at a time until
 * the CR LF CR LF header terminator. The buffered header is then split into lines: the first line
 * gives the method, URL and version, and each later line becomes header entries. Only for POST is
 * a body then read, either as chunked data or by Content-Length, and stored on the request. Every
 * method is static and keeps no state between calls.
 */
package org.seltanex.proxy.engine.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.util.AnalysisUtil;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.StringUtil;

/**
 * HTTPファイル構成を解析します.
 */
public class ReadHttpdRequest {
	
	/**
	 * Content-Length.
	 */
	private static final String CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Transfer-Encoding.
	 */
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";
	
	/**
	 * chunked.
	 */
	private static final String CHUNKED = "chunked";
	
	/**
	 * 使用文字エンコード.
	 */
	private static final String CHARSET = "UTF8";
	
	/**
	 * 改行.
	 */
	private static final byte[] ENTER = new byte[]{(byte)13, (byte)10};
	
	/**
	 * ヘッダの終端文字列.
	 */
	private static final byte[] END_HEADER = new byte[]{(byte)13, (byte)10, (byte)13, (byte)10};
	
	/**
	 * コンストラクタ.
	 */
	private ReadHttpdRequest() {
	}
	
	/**
	 * リクエストヘッダを受信.
	 * 
	 * @param in
	 * @param seqId
	 * @return
	 * @throws Exception
	 */
	public static final RequestInfo receiveHttpRequest(InputStream in, int seqId) throws Exception {

		// ヘッダ読み込み.
		RequestInfo ret = readHeader(in);

		// POSTの場合は、リクエストデータを読み込み.
		if(ret != null && "POST".equals(ret.getMethod())) {
			// Only POST bodies are consumed; a body sent with any other method stays unread in the
			// stream.
			readRequestByBody(ret, in);
		}
		return ret;
	}

	/**
	 * HTTPヘッダ読み取り.
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	private static final RequestInfo readHeader(InputStream in) throws Exception {
		// HTTPヘッダ分解.
		int endPoint = 0;
		// endPoint counts how many consecutive bytes have matched END_HEADER so far; a mismatch
		// resets it to 0 without re-testing that byte as a new start.
		int endHeaderLen = END_HEADER.length;
		ArrayBinary buf = new ArrayBinary();
		int d;
		while (true) {
			d = in.read();
			// When the stream ends before the terminator, whatever was read is still parsed as a
			// header; a stream that ends before any byte gives null.
			if (d <= -1) {
				if (buf.length() <= 0) {
					// データが無ければnull.
					return null;
				}
				return convertHttpdHeader(buf.getRawBinary(), buf.length());
			}
			
			d = d & 0x000000ff;
			buf.write(d);
			if (d == (((int)END_HEADER[endPoint]) & 0x000000ff)) {
				// Once all four bytes match, the buffer still ends with CR LF CR LF, and
				// convertHttpdHeader receives it that way.
				if ((++endPoint) >= endHeaderLen) {
					if (buf.length() <= 0) {
						// データが無ければnull.
						return null;
					}
					return convertHttpdHeader(buf.getRawBinary(), buf.length());
				}
			} else {
				endPoint = 0;
			}
		}
	}

	/**
	 * リクエスト用データを読み込み.
	 * 
	 * @param req
	 * @param in
	 * @return
	 */
	private static final boolean readRequestByBody(final RequestInfo req, final InputStream in) throws Exception {
		int contentLength;
		String s;
		final ArrayBinary buf = new ArrayBinary();
		
		// 分割レスポンスの場合.
		if (req.headerSize(TRANSFER_ENCODING) == 1) {
			s = req.getHeader(TRANSFER_ENCODING, 0);
			// The value must be exactly "chunked", compared case-sensitively.
			if (!CHUNKED.equals(s)) {
				throw new IOException("不正な[" + TRANSFER_ENCODING + "=" + s + "]を検出しました");
			}
			readBodyByChunked(buf, in);
		} else if (req.headerSize(CONTENT_LENGTH) == 1) {
			s = req.getHeader(CONTENT_LENGTH, 0);
			if (s == null || s.length() <= 0) {
				throw new IOException("不正な[" + 
					CONTENT_LENGTH + "]を検出しました");
			}
			// A non-numeric value makes parseInt throw NumberFormatException.
			contentLength = Integer.parseInt(s);
			if (contentLength <= -1) {
				throw new IOException("受信データ長[" + contentLength + "]は不正です");
			} else if (contentLength == 0) {
				return false;
			}
			readBodyByLength(buf, contentLength, in);
		} else {
			// 長さ指定なしの要求はボディ無し.
			return false;
		}

		// A stream that ended early leaves fewer bytes than declared; those bytes are still set as
		// the body.
		if (buf.length() > 0) {
			// データ長分のbodyデータを取得.
			req.setBody(buf.getBinary(buf.length()));
			return true;
		}
		return false;
	}
	
	/**
	 * レスポンス(ボディ)内容を、チャンクデータとして受信処理.
	 * 
	 * @param buf
	 * @param in
	 * @throws Exception
	 */
	private static final void readBodyByChunked(ArrayBinary buf, InputStream in) throws Exception {
		// State machine: len == -1 means a size line is being read into headBuf (at most 32
		// bytes), with enterPos counting matched CR LF bytes; otherwise pos counts the data bytes
		// written for the current chunk.
		int d;
		int len = -1;
		int enterPos = 0;
		int pos = 0;
		int cnt = 0;
		byte[] headBuf = new byte[32];
		while (true) {
			d = in.read();
			if (d <= -1) {
				throw new IOException("不正なchunked終端を検出しました(" + len + ")");
			}
			d = d & 0x000000ff;
			cnt ++;
			if(len == -1) {
				if (d == (((int)ENTER[enterPos]) & 0x000000ff)) {
					if ((++enterPos) >= ENTER.length) {
						// An empty line, such as the CR LF that follows each chunk's data, only
						// resets enterPos so the next size line can be read.
						if (pos > 0) {
							String chLen = new String(headBuf, 0, pos, CHARSET);
							len = convertChunkedDataLength(chLen);
							// For the final zero-size chunk, exactly two more bytes are read
							// (exitCnt reaches 2 on the second read) and the method returns; trace
							// "3\r\nabc\r\n0\r\n\r\n": size 3, then a, b and c are written, an
							// empty line, size 0, then the final CR LF.
							if (len == 0) {

								// ゼロサイズを読み込んだら、改行を読み飛ばして必ず抜ける.
								int exitCnt = 0;
								while (true) {
									d = in.read();
									if(d <= -1 || (++exitCnt) >= ENTER.length) {
										return;
									}
								}
							}
							pos = 0;
							enterPos = 0;
						} else {
							enterPos = 0;
						}
					}
				} else if (pos <= 0 || headBuf[pos - 1] != ';') {
					// チャンク拡張(;以降)は読み飛ばす.
					if(enterPos >= 1 || pos >= headBuf.length) {
						throw new IOException("不正なchunkedデータを検出しました");
					}
					headBuf[pos] = (byte)d;
					pos ++;
				}
			} else {
				buf.write(d);
				// After len data bytes, the machine returns to reading a size line.
				if(len <= (++pos)) {
					len = -1;
					pos = 0;
					enterPos = 0;
				}
			}
		}
	}
	
	/**
	 * レスポンス(ボディ)内容を、指定サイズ分受信処理.
	 * 
	 * @param buf
	 * @param contentLength
	 * @param in
	 * @throws Exception
	 */
	private static final void readBodyByLength(ArrayBinary buf, int contentLength, InputStream in) throws Exception {
		int d;
		// Reading stops after contentLength bytes or at end of stream, with no error for a short
		// body.
		int pnt = 0;
		while (true) {
			d = in.read();
			if (d <= -1) {
				return;
			}
			buf.write(d);
			if (contentLength <= (++pnt)) {
				return;
			}
		}
	}
	
	/**
	 * チャンクデータの受信完了情報を変換.
	 * <pre>
	 * この情報が終了を意味する"0"じゃない場合には、次のデータ長のデータをこのサイズ分受信します。
	 * また、このサイズの受信後に、必ず改行が入るのでその分も読み込まないといけません。
	 * </pre>
	 * 
	 * @param s
	 * @return
	 */
	private static final int convertChunkedDataLength(String s) throws Exception {
		try {
			// The trailing ';' left by the extension skipping is removed, and the rest is parsed
			// as hex, e.g. "1A" gives 26.
			if (s.endsWith(";")) {
				s = s.substring(0, s.length() - 1);
			}
			return Integer.parseInt(s.trim(), 16);
		} catch (Exception e) {
			if(s != null && s.length() > 0) {
				throw new IOException("不正なchunkedヘッダ数値[" + s + "]を検出しました");
			}
		}
		throw new IOException("不正なchunkedヘッダ数値を検出しました");
	}
	
	/**
	 * 受信したHTTPヘッダをオブジェクトに変換.
	 * 
	 * @param binary
	 * @param endPos
	 * @return
	 * @throws Exception
	 */
	private static final RequestInfo convertHttpdHeader(byte[] binary, int endPos) throws Exception {
		final RequestInfo ret = new RequestInfo();

		// b marks the start of the current line and p the CR LF found from b; for "GET /
		// HTTP/1.1\r\nHost: a\r\n\r\n" the lines are the request line, "Host: a" and an empty
		// line, and after that p is -1 with b at endPos, so the loop ends.
		int p = 0;
		int b = 0;
		String one;
		int line = 0;
		int enterLen = ENTER.length;
		while (true) {
			p = AnalysisUtil.binaryIndexOf(binary, ENTER, b, endPos);
			if (p == -1) {
				if (b >= endPos) {
					break;
				}
				p = endPos;
			}
			one = new String(binary, b, p - b, CHARSET);
			b = p + enterLen;
			if (line == 0) {
				convertHttpExecutionAndVersion(ret, one);
				// A request line without a version ends parsing, and any later lines are ignored.
				if (ret.getVersion().endsWith("0.9")) {
					break;
				}
			} else {
				convertHttpHeader(ret, one);
			}
			if (p >= endPos) {
				break;
			}
			line++;
		}

		return ret;
	}
	/**
	 * HTTP実行先とHTTPバージョンを設定.
	 * 
	 * @param out
	 * @param oneLine
	 */
	private static final void convertHttpExecutionAndVersion(final RequestInfo out, final String oneLine) {
		String exec;
		String url;
		String version;
		// The line is split at its first two spaces: "GET /a HTTP/1.1" gives GET, /a and HTTP/1.1;
		// a line with no space at all makes substring(0, -1) throw.
		int pos1 = oneLine.indexOf(" ");
		int pos2 = oneLine.indexOf(" ", pos1 + 1);
		exec = oneLine.substring(0, pos1);
		if (pos2 <= -1) {
			// バージョンが無い場合はHTTP/0.9.
			url = oneLine.substring(pos1 + 1);
			version = "HTTP/0.9";
		} else {
			url = oneLine.substring(pos1 + 1, pos2);
			version = oneLine.substring(pos2 + 1, oneLine.length());
		}
		out.setMethod(exec.trim());
		out.setUrl(url.trim());
		out.setVersion(version.trim());
	}

	/**
	 * HTTPヘッダを設定化.
	 * 
	 * @param out
	 * @param oneLine
	 */
	private static final void convertHttpHeader(final RequestInfo out, String oneLine) {
		String o;
		// Lines without a colon, including the empty line left by the terminator, add nothing.
		int p = oneLine.indexOf(":");
		if (p == -1) {
			return;
		}
		String key = oneLine.substring(0, p).trim();
		oneLine = oneLine.substring(p + 1, oneLine.length());
		// A key with an empty value is still recorded, with a null value.
		if (oneLine == null || (oneLine = oneLine.trim()).length() <= 0) {
			out.addHeader(key, null);
			return;
		}

		// User-Agent/Modified/Dateの場合はそのまま.
		if (key.indexOf("User-Agent") != -1 || key.indexOf("Modified") != -1 || key.indexOf("Date") != -1) {
			out.putHeader(key, oneLine);
			return;
		}

		// Comma lists become one entry per non-empty item: "gzip, deflate" gives gzip and deflate.
		if (oneLine.indexOf(",") != -1) {
			final ArrayList<String> lst = StringUtil.cutString(oneLine, ",");
			final int len = lst.size();
			for (int i = 0; i < len; i++) {
				if (i == 0) {
					o = lst.get(i).trim();
					if (o.length() > 0) {
						// The first item is also split at its first space unless a quote comes
						// before that space: "Digest u=a, r=b" gives Digest, u=a and r=b.
						p = o.indexOf(" ");
						if (p != -1) {
							boolean flg = false;
							for (int j = 0; j < p; j++) {
								char c = o.charAt(j);
								if (c == '"' || c == '\'') {
									flg = true;
									break;
								}
							}
							if (flg) {
								out.addHeader(key, o);
							} else {
								out.addHeader(key, o.substring(0, p).trim());
								out.addHeader(key, o.substring(p + 1).trim());
							}
						} else {
							out.addHeader(key, o);
						}
					}
				} else {
					o = lst.get(i).trim();
					if (o.length() > 0) {
						out.addHeader(key, o);
					}
				}
			}
		} else {
			oneLine = oneLine.trim();
			if (oneLine.length() > 0) {
				out.addHeader(key, oneLine);
			}
		}
	}

}
