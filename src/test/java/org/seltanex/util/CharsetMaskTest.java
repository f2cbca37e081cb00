/*
 * Checks that CharsetMask maps spellings of a charset to one canonical name, and unknown or null
 * input to null.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CharsetMaskTest {

	@Test
	void aliasesGiveOneNameAndUnknownGivesNull() {
		for (String s : new String[] { "SHIFT_JIS", "SJIS", "x-sjis", "shift-jis" }) {
			assertEquals("Shift_JIS", CharsetMask.getCharset(s));
		}
		assertEquals("Windows-31J", CharsetMask.getCharset("MS932"));
		assertEquals("Windows-31J", CharsetMask.getCharset("cp932"));
		assertEquals("UTF-8", CharsetMask.getCharset("UTF8"));
		// Surrounding spaces are trimmed and case is ignored before the lookup.
		assertEquals("UTF-8", CharsetMask.getCharset(" utf-8 "));
		assertEquals("EUC-JP", CharsetMask.getCharset("eucjp"));
		assertNull(CharsetMask.getCharset("foo"));
		assertNull(CharsetMask.getCharset(null));
	}
}
