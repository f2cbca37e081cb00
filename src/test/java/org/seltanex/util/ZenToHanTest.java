/*
 * Checks that full-width letters and digits become ASCII, katakana becomes half-width, '＜' becomes
 * &lt;, and hiragana is left unchanged.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ZenToHanTest {

	@Test
	void convertHankakuTurnsFullWidthIntoAscii() {
		assertEquals("ABC123ｶﾞ&lt;あ", ZenToHan.convertHankaku("ＡＢＣ１２３ガ＜あ"));
	}
}
