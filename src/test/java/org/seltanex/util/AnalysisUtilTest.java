/*
 * Tests AnalysisUtil. convertAnalysisQuery must merge URL query and form body parameters into
 * HttpParams. convertBodyByCharset must re-encode a percent-encoded body from Shift_JIS to UTF-8.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.seltanex.proxy.engine.net.RequestInfo;
import org.seltanex.proxy.engine.net.http.HttpParams;

class AnalysisUtilTest {

	@Test
	void convertAnalysisQueryReadsQueryFormBodyAndBareName() throws Exception {
		RequestInfo req = new RequestInfo();
		req.setMethod("POST");
		req.setUrl("/img.gif?x=1&y=%E3%81%82&mobile");
		req.addHeader("Content-Type", "application/x-www-form-urlencoded");
		req.setBody("z=a+b&x=2".getBytes("ISO-8859-1"));
		HttpParams params = new HttpParams();
		AnalysisUtil.convertAnalysisQuery(params, req);
		// Query values are stored before body values, so x gets 1 at index 0 and 2 at index 1.
		assertEquals("1", params.get("x", 0));
		assertEquals("2", params.get("x", 1));
		assertEquals("あ", params.get("y", 0));
		assertEquals("a b", params.get("z", 0));
		// A bare name with no '=' is stored as a key with no value, so get returns null.
		assertTrue(params.isKey("mobile"));
		assertNull(params.get("mobile", 0));
	}

	@Test
	void convertBodyByCharsetShiftJisToUtf8() throws Exception {
		// あ=%82%A0, ア=%83A (後続バイトが未エンコード), %26は&のまま.
		assertEquals("n=%E3%81%82%26&m=%E3%82%A2+b&k",
				AnalysisUtil.convertBodyByCharset("n=%82%A0%26&m=%83A+b&k", "Shift_JIS", "UTF-8"));
	}
}
