package com.ibm.storage.csm.gui.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.results.CmdResult;

class ServerMessageTextTest {

	@Test
	void serverAnswerShowsItsTextWithItsInserts() {
		// The answer of UserMgr.addUserInternal, as the GUI shows a server result (date as {0}).
		CmdResult result = new CmdResult("IWNR4036I", new String[] { "alice" });
		assertEquals("IWNR4036I The user alice was created.",
				MessageProvider.getMessage(result.getMsgKey(), result.getInserts(), Locale.ENGLISH));
	}

	@Test
	void guiMessageShowsItsInsertsAfterTheDate() {
		// CSMServlet's answer to a key it does not know: the key is the first insert, the date is {0}
		assertEquals("IWNG5006E The request getNothing is not known.",
				MessageProvider.getMessage("IWNG5006E", new String[] { "getNothing" }, Locale.ENGLISH));
	}
}
