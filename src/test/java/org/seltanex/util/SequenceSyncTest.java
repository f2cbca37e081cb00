package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SequenceSyncTest {

	@Test
	void getIdCountsToMaxThenWraps() {
		SequenceSync seq = new SequenceSync(1, 3);
		for (int id : new int[] { 1, 2, 3, 1 }) {
			assertEquals(id, seq.getId());
		}
	}
}
