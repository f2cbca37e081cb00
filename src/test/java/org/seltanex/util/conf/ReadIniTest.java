/*
 * Checks that ReadIni.analisys fills a Config from INI text. Lines starting with # or ; and blank
 * lines are skipped, and values keep their order under repeated keys.
 */
package org.seltanex.util.conf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ReadIniTest {

	@Test
	void readsSectionsRepeatedKeysAndSkipsComments() throws Exception {
		Config conf = new Config();
		// Keys and values are trimmed. The line is split at the first '=' only, so host keeps "h =
		// 1" as its value.
		ReadIni.analisys(conf, new BufferedReader(new StringReader(
				"# c\n[admin]\n auth = TRUE \nuser=a|1\n; user=x\n\nuser = b|2\n[server]\nport=8080\nbad=x\nhost = h = 1\n")));
		assertArrayEquals(new Object[] { "admin", "server" }, conf.getSections());
		// The two user lines stay in order. The ;-commented user line between them is skipped.
		assertArrayEquals(new String[] { "a|1", "b|2" }, conf.getAll("admin", "user"));
		assertEquals(2, conf.size("admin", "user"));
		// An index past the last value gives null rather than throwing.
		assertNull(conf.get("admin", "user", 2));
		// getBoolean accepts TRUE in upper case.
		assertTrue(conf.getBoolean("admin", "auth", 0));
		assertArrayEquals(new String[] { "port", "bad", "host" }, conf.getKeys("server"));
		assertEquals("h = 1", conf.get("server", "host", 0));
		assertEquals(8080, conf.getInt("server", "port", 0));
		// getInt gives -1 both for a value that is not a number and for a key that is absent.
		assertEquals(-1, conf.getInt("server", "bad", 0));
		assertEquals(-1, conf.getInt("server", "none", 0));
		assertFalse(conf.isSection("none"));
	}
}
