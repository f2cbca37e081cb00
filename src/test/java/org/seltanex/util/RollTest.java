/*
 * Checks Roll as a queue that holds two entries in order. add returns false when it is full. Once
 * get frees a place, addHead puts an entry in front. get returns null when the queue is empty.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RollTest {

	@Test
	void boundedQueueInOrderWithHeadInsert() throws Exception {
		Roll roll = new Roll(2);
		assertTrue(roll.add("a"));
		assertTrue(roll.add("b"));
		assertFalse(roll.add("c"));
		assertEquals("a", roll.get());
		assertTrue(roll.addHead("x"));
		assertEquals("x", roll.get());
		assertEquals("b", roll.get());
		assertNull(roll.get());
	}
}
