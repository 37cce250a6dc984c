package com.ibm.storage.csm.gui.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

class FixMessageFormatTest {

	@Test
	void apostrophesPrintAndInsertsStillWork() {
		assertEquals("Session S1 can't start", MessageFormat.format(FixMessageFormat.fixPattern("Session {0} can't start"), "S1"));
		assertEquals("It's 'S1'", MessageFormat.format(FixMessageFormat.fixPattern("It''s ''{0}''"), "S1"));
	}
}
