/*
 * Formats millisecond times as HTTP dates in the RFC 1123 pattern, always in GMT and with English
 * day and month names.
 */
package org.seltanex.proxy.engine.net.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP用の日付フォーマット.
 */
public class HttpdTimestamp {
	/** RFC1123 フォーマット. **/
	private static final String FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/** タイムゾーン. **/
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * コンストラクタ.
	 */
	private HttpdTimestamp() {
	}

	/**
	 * 指定時間のHTTP日付を取得.
	 *
	 * @param time ミリ秒を設定します.
	 * @return String HTTP日付が返されます.
	 */
	public static final String getTimestamp(long time) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe, and the
		// English locale keeps names like "Thu" independent of the default locale.
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
		fmt.setTimeZone(GMT);
		return fmt.format(new Date(time));
	}

	/**
	 * 現在時間のHTTP日付を取得.
	 *
	 * @return String HTTP日付が返されます.
	 */
	public static final String getNowTimestamp() {
		return getTimestamp(System.currentTimeMillis());
	}
}
