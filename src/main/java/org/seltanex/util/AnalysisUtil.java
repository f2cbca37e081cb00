/*
 * Helpers for HTTP requests: URL and number parsing, byte search and hex output, decoding query
 * and form parameters into HttpParams, and re-encoding URL-encoded form data between charsets.
 * Parameters flow through convertAnalysisQuery, addQuery and URLDecoder. Charset conversion splits
 * the data on delimiters and passes each percent-encoded piece through decode and encode.
 */
package org.seltanex.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;

import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.http.HttpParams;

/**
 * 解析ユーティリティ.
 */
public class AnalysisUtil {

	/** フォームデータのContent-Type. **/
	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	/** パラメータの区切り文字. **/
	private static final String PARAM_DELIMITERS = "&=+";

	/** 16進数文字. **/
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * コンストラクタ.
	 */
	private AnalysisUtil() {
	}

	/**
	 * URLからGETパラメータを除外.
	 *
	 * @param url
	 *            対象のURLを設定します.
	 * @return String [?]以降を除いたURLが返されます.
	 */
	public static final String cutGetParam(String url) {
		int p;
		// The URL is cut at the first "?", so "/a?b=1" becomes "/a", while null or a URL without
		// "?" comes back unchanged.
		if (url == null || (p = url.indexOf("?")) <= -1) {
			return url;
		}
		return url.substring(0, p);
	}

	/**
	 * 文字列を数値に変換.
	 *
	 * @param s
	 *            対象の文字列を設定します.
	 * @return int 変換された数値が返されます. 数値でない場合は-1が返されます.
	 */
	public static final int convertInt(String s) {
		try {
			// Any failure, including null or non-numeric text, yields -1, so the input "-1" cannot
			// be told apart from an error.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * バイナリ検索.
	 *
	 * @param binary
	 *            入力バイナリを設定します.
	 * @param data
	 *            検索対象のバイナリを設定します.
	 * @param off
	 *            入力バイナリの検索開始位置を設定します.
	 * @param len
	 *            入力バイナリの検索長を設定します. 0以下の場合は、入力バイナリで最後まで検索を行います.
	 * @return int 一致した開始位置が返されます. 検索対象が見つからない場合は-1が返されます.
	 */
	public static final int binaryIndexOf(byte[] binary, byte[] data, int off, int len) {
		if (binary == null || binary.length <= 0 || data == null || data.length <= 0) {
			return -1;
		}
		int dataLen = data.length;
		// len acts as an exclusive end index counted from 0, not from off, and zero, negative or
		// oversized values search to the array end. Example: array length 10, off 2, len 6 and a
		// 3-byte pattern test start positions 2 and 3 only.
		if (len <= 0 || len >= binary.length) {
			len = binary.length;
		}
		for (int i = off; i + dataLen <= len; i++) {
			int j = 0;
			while (j < dataLen && binary[i + j] == data[j]) {
				j++;
			}
			if (j >= dataLen) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * バイナリを16進数文字列に変換.
	 *
	 * @param binary
	 *            対象のバイナリを設定します.
	 * @return String 16進数の文字列が返されます.
	 */
	public static final String toStringByBinary(byte[] binary) {
		StringBuilder buf = new StringBuilder();
		for (byte b : binary) {
			// Masking after the shift drops sign extension, so byte -1 becomes "FF".
			buf.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return buf.toString();
	}

	/**
	 * リクエストのGET/POSTパラメータを解析.
	 *
	 * @param params
	 *            解析結果を追加するパラメータを設定します.
	 * @param req
	 *            対象のリクエストを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final void convertAnalysisQuery(HttpParams params, RequestInfo req) throws Exception {
		String charset = req.getCharset();
		if (charset == null) {
			// Without a request charset, parameter names and values are decoded as UTF-8.
			charset = "UTF-8";
		}
		// GETパラメータ.
		String url = req.getUrl();
		int p;
		if (url != null && (p = url.indexOf("?")) >= 0) {
			addQuery(params, url.substring(p + 1), charset);
		}
		// フォームのPOSTデータ.
		String type = req.getHeader("Content-Type", 0);
		// The method check is case-sensitive, and the prefix match on Content-Type lets values
		// ending in "; charset=..." pass.
		if ("POST".equals(req.getMethod()) && req.getBody() != null && type != null
				&& type.toLowerCase().startsWith(FORM_TYPE)) {
			// The body is read as ISO-8859-1 so that each byte becomes one char, leaving the
			// percent escapes for URLDecoder to decode in the request charset.
			addQuery(params, new String(req.getBody(), "ISO-8859-1"), charset);
		}
	}

	/**
	 * name=value形式のパラメータを追加.
	 *
	 * @param params
	 *            追加先のパラメータを設定します.
	 * @param query
	 *            URLエンコードされたパラメータ文字列を設定します.
	 * @param charset
	 *            キャラセットを設定します.
	 * @exception Exception
	 *                例外.
	 */
	private static final void addQuery(HttpParams params, String query, String charset) throws Exception {
		int p;
		for (String one : StringUtil.cutString(query, "&")) {
			// [=]が無い場合は値をnullで追加.
			if ((p = one.indexOf("=")) <= -1) {
				params.add(URLDecoder.decode(one, charset), null);
			} else {
				params.add(URLDecoder.decode(one.substring(0, p), charset),
						URLDecoder.decode(one.substring(p + 1), charset));
			}
		}
	}

	/**
	 * URLエンコードされたパラメータの文字コードを変換.
	 *
	 * @param data
	 *            URLエンコードされたクエリ又はフォームの文字列を設定します.
	 * @param src
	 *            変換元のキャラセットを設定します.
	 * @param dest
	 *            変換先のキャラセットを設定します.
	 * @return String [%]を含む区間を変換先のキャラセットでURLエンコードし直した文字列が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String convertBodyByCharset(String data, String src, String dest) throws Exception {
		StringBuilder buf = new StringBuilder();
		int b = 0;
		int len = data.length();
		// The loop runs to i == len so the segment after the last delimiter is flushed, and
		// delimiters are copied unchanged.
		for (int i = 0; i <= len; i++) {
			// [&][=][+]で区切られた区間単位で処理.
			if (i < len && PARAM_DELIMITERS.indexOf(data.charAt(i)) == -1) {
				continue;
			}
			String one = data.substring(b, i);
			if (one.indexOf("%") != -1) {
				// Example: "k=%41b" keeps "k=" and turns "%41b" into the bytes 'A','b', which
				// re-encode to "Ab". Segments without "%" are left as they are.
				one = encode(new String(decode(one), src), dest);
			}
			buf.append(one);
			if (i < len) {
				buf.append(data.charAt(i));
			}
			b = i + 1;
		}
		return buf.toString();
	}

	/**
	 * URLエンコードされた区間をバイナリに変換.
	 *
	 * @param one
	 *            対象の区間を設定します. 符号化されていない文字(マルチバイトの後続バイトなど)はそのままのバイトになります.
	 * @return byte[] 変換されたバイナリが返されます.
	 */
	private static final byte[] decode(String one) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = one.length();
		for (int i = 0; i < len; i++) {
			char c = one.charAt(i);
			int h;
			int l;
			// Only a complete "%hh" becomes one byte, and a short or non-hex escape such as "%4"
			// is copied as plain bytes.
			if (c == '%' && i + 2 < len && (h = Character.digit(one.charAt(i + 1), 16)) >= 0
					&& (l = Character.digit(one.charAt(i + 2), 16)) >= 0) {
				out.write((h << 4) | l);
				i += 2;
			} else {
				out.write(c & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 文字列をURLエンコード.
	 *
	 * @param s
	 *            対象の文字列を設定します.
	 * @param charset
	 *            キャラセットを設定します.
	 * @return String 英数字と[.-*_]以外を[%xx]にした文字列が返されます.
	 * @exception Exception
	 *                例外.
	 */
	private static final String encode(String s, String charset) throws Exception {
		StringBuilder buf = new StringBuilder();
		int len = s.length();
		int b = 0;
		for (int i = 0; i <= len; i++) {
			// The loop runs one past the end, with c as 0, so the last run of unsafe characters is
			// flushed.
			char c = (i < len) ? s.charAt(i) : 0;
			if (i < len && !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| ".-*_".indexOf(c) != -1)) {
				continue;
			}
			// 符号化する文字をまとめてバイナリに変換.
			for (byte x : s.substring(b, i).getBytes(charset)) {
				buf.append('%').append(HEX.charAt((x >> 4) & 0x0f)).append(HEX.charAt(x & 0x0f));
			}
			if (i < len) {
				buf.append(c);
			}
			b = i + 1;
		}
		return buf.toString();
	}
}
