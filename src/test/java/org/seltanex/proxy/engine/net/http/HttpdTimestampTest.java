/*
 * Checks HttpdTimestamp formatting of epoch milliseconds as RFC 1123 GMT dates, at 0 and at
 * 784111777000.
 */
package org.seltanex.proxy.engine.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * HTTP日付のテスト.
 */
class HttpdTimestampTest {

	@Test
	void rfc1123() {
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", HttpdTimestamp.getTimestamp(0L));
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpdTimestamp.getTimestamp(784111777000L));
	}
}
