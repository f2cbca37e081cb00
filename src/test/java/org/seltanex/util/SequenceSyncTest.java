/*
 * Checks that SequenceSync(1, 3) gives 1, 2, 3 and then wraps back to 1, and that the range (2, 3)
 * makes the constructor throw IllegalArgumentException.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SequenceSyncTest {

	@Test
	void getIdCountsToMaxThenWraps() {
		SequenceSync seq = new SequenceSync(1, 3);
		for (int id : new int[] { 1, 2, 3, 1 }) {
			assertEquals(id, seq.getId());
		}
		// 不正な範囲は作成できない.
		assertThrows(IllegalArgumentException.class, () -> new SequenceSync(2, 3));
	}
}
