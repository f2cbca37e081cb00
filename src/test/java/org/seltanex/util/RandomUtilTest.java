/*
 * Checks that RandomUtil.randomString gives 16 digits with only the first flag set, and 16 letters
 * with only the other two set.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RandomUtilTest {

	@Test
	void randomStringUsesOnlyTheChosenGroups() {
		assertTrue(RandomUtil.randomString(16, true, false, false).matches("[0-9]{16}"));
		assertTrue(RandomUtil.randomString(16, false, true, true).matches("[a-zA-Z]{16}"));
	}
}
