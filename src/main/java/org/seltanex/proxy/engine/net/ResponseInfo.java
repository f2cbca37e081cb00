package org.seltanex.proxy.engine.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.seltanex.proxy.engine.error.ErrorDef;

/**
 * レスポンス情報.
 */
public class ResponseInfo {
	/** 出力文字コード. **/
	private static final String CHARSET = "UTF8";

	/** 改行. **/
	private static final String ENTER = "\r\n";

	/** HTTPバージョンのヘッダ. **/
	private static final String HTTP = "HTTP/";

	/** ステータス. **/
	private String state = null;

	/** ステータスメッセージ. **/
	private String stateMessage = null;

	/** HTTPバージョン. **/
	private String version = null;

	/** ヘッダ情報. **/
	private ArrayList<ValueInfo> header = new ArrayList<ValueInfo>();

	/** ボディ情報. **/
	private byte[] body = null;

	/**
	 * コンストラクタ.
	 */
	public ResponseInfo() {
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
	 * ヘッダ名の数を取得.
	 *
	 * @return
	 */
	public int headerSize() {
		return ValueInfo.size(header);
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
	 * ステータスを取得.
	 *
	 * @return
	 */
	public String getState() {
		return state;
	}

	/**
	 * ステータスを設定.
	 *
	 * @param state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * ステータスメッセージを設定.
	 *
	 * @param stateMessage
	 */
	public void setStateMessage(String stateMessage) {
		this.stateMessage = stateMessage;
	}

	/**
	 * レスポンスをバイナリで取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public byte[] responseByBinary() throws Exception {
		return responseByBinary(true);
	}

	/**
	 * レスポンスをバイナリで取得.
	 *
	 * @param bodyFlag [false]の場合、ボディは出力しません.
	 * @return
	 * @throws Exception
	 */
	public byte[] responseByBinary(boolean bodyFlag) throws Exception {
		StringBuilder buf = new StringBuilder();
		// ステータス行.
		String msg = stateMessage;
		if (msg == null || (msg = msg.trim()).length() <= 0) {
			msg = ErrorDef.convertErrorMessage(Integer.parseInt(state));
		}
		buf.append(version.startsWith(HTTP) ? version : HTTP + version);
		buf.append(" ").append(state).append(" ").append(msg).append(ENTER);
		// ヘッダ.
		int len = header.size();
		for (int i = 0; i < len; i++) {
			ValueInfo info = header.get(i);
			buf.append(info.getKey()).append(": ");
			// Set-Cookieは1行にまとめない.
			String sep = "Set-Cookie".equalsIgnoreCase(info.getKey()) ? ENTER + info.getKey() + ": " : ", ";
			for (int j = 0; j < info.size(); j++) {
				if (j != 0) {
					buf.append(sep);
				}
				buf.append(info.getValue(j));
			}
			buf.append(ENTER);
		}
		buf.append(ENTER);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buf.toString().getBytes(CHARSET));
		if (bodyFlag && body != null) {
			out.write(body);
		}
		return out.toByteArray();
	}
}
