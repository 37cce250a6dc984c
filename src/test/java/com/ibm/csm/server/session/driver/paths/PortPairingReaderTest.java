/*
 * Checks that port pairings are read from text in a temporary file and looked up by box pair,
 * direction and session.
 */
package com.ibm.csm.server.session.driver.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortPairingReaderTest {

	@TempDir
	Path dir;

	@Test
	void sessionPairingComesBeforeTheBoxPairingAndOneDirectionIsNotReversed() {
		PortPairingReader reader = new PortPairingReader(new File(dir.toFile(), PortPairingReader.FILE_NAME));
		// The text has a comment, a box line, a session line marked onedir and a malformed line;
		// setting it still succeeds.
		assertTrue(reader.setFileData("# paths\nA:B,0x0010:0x0101,0x0011:0x0102\nA:B:S1,0x0020:0x0200,onedir\nbad line\n").isSuccessful());

		List<PortPair> box = reader.getPortPairs("A", "B", 1, 2, "other");
		assertEquals(2, box.size());
		assertEquals(0x10, box.get(0).getPortOne());

		// Asked from B to A, the box line's ports come back swapped.
		List<PortPair> reverse = reader.getPortPairs("B", "A", 2, 1, "other");
		assertEquals(0x0101, reverse.get(0).getPortOne());
		assertEquals(0x10, reverse.get(0).getPortTwo());

		// A session line takes precedence over the box line for that session.
		List<PortPair> session = reader.getPortPairs("A", "B", 1, 2, "S1");
		assertEquals(1, session.size());
		assertEquals(0x20, session.get(0).getPortOne());
		// one direction only: from B the box pairing applies
		assertEquals(2, reader.getPortPairs("B", "A", 2, 1, "S1").size());

		// A box pair with no line gives null, not an empty list.
		assertNull(reader.getPortPairs("A", "C", 1, 2, "S1"));
		assertTrue(reader.getFileData().getDataAsString().startsWith("# paths"));
	}
}
