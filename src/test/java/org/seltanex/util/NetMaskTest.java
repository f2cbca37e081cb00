/*
 * Checks NetMask.isRange against a /24 subnet.
 */
package org.seltanex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NetMaskTest {

	@Test
	void isRangeTestsTheSubnetWithoutNetworkAndBroadcast() throws Exception {
		NetMask mask = new NetMask("192.168.1.0/24");
		assertTrue(mask.isRange("192.168.1.10"));
		assertFalse(mask.isRange("192.168.2.10"));
		assertFalse(mask.isRange("192.168.1.255"));
	}
}
