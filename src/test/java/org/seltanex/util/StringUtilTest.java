/*
 * Checks StringUtil.changeString replacement and cutString splitting, including null and empty
 * input.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void changeStringReplacesEveryOccurrence() {
		// Matches are consumed left to right without overlap. In "..." the first ".." is removed
		// and the third dot stays, giving "a/./b".
		assertEquals("a/./b", StringUtil.changeString("a/.../b", "..", ""));
		// The inserted text is not scanned again, so "aa" becomes "aaaa" rather than growing
		// without end.
		assertEquals("aaaa", StringUtil.changeString("aa", "a", "aa"));
		assertEquals("X", StringUtil.changeString("aXa", "a", null));
		// An empty search string leaves the input unchanged, and a null replacement deletes each
		// match.
		assertEquals("abc", StringUtil.changeString("abc", "", "x"));
		assertNull(StringUtil.changeString(null, "a", "b"));
	}

	@Test
	void cutStringDropsEmptyPieces() {
		// Every char of the second argument is a separator, and empty pieces between separators
		// are dropped.
		assertEquals(List.of("1", "2", "3"), StringUtil.cutString(".1.2..3.", "."));
		// The full-width space and the tab split the text just like the comma and the ASCII space.
		assertEquals(List.of("a", "b", "c"), StringUtil.cutString("a, b\t　c", ", 　\t"));
		assertEquals(List.of(), StringUtil.cutString("...", "."));
		assertEquals(List.of(), StringUtil.cutString(null, "."));
	}
}
