/*
 * Checks that KanaZenToHan turns full-width katakana into half-width forms with separate voiced
 * marks, and joins them back.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KanaZenToHanTest {

	@Test
	void convertBothWaysWithVoicedMarks() {
		assertEquals("ｶﾞﾊﾟｱ", KanaZenToHan.convert(true, "ガパア"));
		assertEquals("ガパア", KanaZenToHan.convert(false, "ｶﾞﾊﾟｱ"));
	}
}
