package org.seltanex.proxy.engine.net;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * リクエスト情報.
 */
public class RequestInfo {
	/** 出力文字コード. **/
	private static final String CHARSET = "UTF8";

	/** 改行. **/
	private static final String ENTER = "\r\n";

	/** Content-Length. **/
	private static final String CONTENT_LENGTH = "Content-Length";

	/** Connection. **/
	private static final String CONNECTION = "Connection";

	/** 実行メソッド. **/
	private String method = null;

	/** URL. **/
	private String url = null;

	/** HTTPバージョン. **/
	private String version = null;

	/** クライアントのフォームデータ文字コード. **/
	private String charset = null;

	/** ヘッダ情報. **/
	private ArrayList<ValueInfo> header = new ArrayList<ValueInfo>();

	/** ボディ情報. **/
	private byte[] body = null;

	/**
	 * コンストラクタ.
	 */
	public RequestInfo() {
	}

	/**
	 * ヘッダを取得.
	 *
	 * @param key
	 * @param no
	 * @return
	 */
	public String getHeader(String key, int no) {
		return ValueInfo.get(header, key, no);
	}

	/**
	 * ヘッダを設定(既存の内容は全て置き換え).
	 *
	 * @param key
	 * @param value
	 */
	public void putHeader(String key, String value) {
		ValueInfo.remove(header, key);
		ValueInfo.add(header, key, value);
	}

	/**
	 * ヘッダを追加.
	 *
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		ValueInfo.add(header, key, value);
	}

	/**
	 * ヘッダを削除.
	 *
	 * @param key
	 */
	public void removeHeader(String key) {
		ValueInfo.remove(header, key);
	}

	/**
	 * ヘッダの要素数を取得.
	 *
	 * @param key
	 * @return
	 */
	public int headerSize(String key) {
		return ValueInfo.size(header, key);
	}

	/**
	 * ボディを取得.
	 *
	 * @return
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * ボディを設定.
	 *
	 * @param body
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * HTTPバージョンを取得.
	 *
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * HTTPバージョンを設定.
	 *
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 実行メソッドを取得.
	 *
	 * @return
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * 実行メソッドを設定.
	 *
	 * @param method
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * URLを取得.
	 *
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URLを設定.
	 *
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * フォームデータの文字コードを取得.
	 *
	 * @return
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * フォームデータの文字コードを設定.
	 *
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * リクエストを出力.
	 *
	 * @param local [true]の場合、Connection: close で出力します.
	 * @param out 出力先を設定します.
	 * @throws Exception
	 */
	public void outputStream(boolean local, OutputStream out) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(method).append(" ").append(url).append(" ").append(version).append(ENTER);
		boolean length = false;
		boolean connection = false;
		int len = header.size();
		for (int i = 0; i < len; i++) {
			ValueInfo info = header.get(i);
			String key = info.getKey();
			buf.append(key).append(": ");
			// ボディが変換されている場合があるので、実際の長さを出力.
			if (body != null && CONTENT_LENGTH.equalsIgnoreCase(key)) {
				buf.append(body.length);
				length = true;
			} else if (local && CONNECTION.equalsIgnoreCase(key)) {
				buf.append("close");
				connection = true;
			} else {
				for (int j = 0; j < info.size(); j++) {
					if (j != 0) {
						buf.append(", ");
					}
					buf.append(info.getValue(j));
				}
			}
			buf.append(ENTER);
		}
		if (body != null && !length) {
			buf.append(CONTENT_LENGTH).append(": ").append(body.length).append(ENTER);
		}
		if (local && !connection) {
			buf.append(CONNECTION).append(": close").append(ENTER);
		}
		buf.append(ENTER);
		out.write(buf.toString().getBytes(CHARSET));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}
}
