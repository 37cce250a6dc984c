/*
 * Registers two listeners for one session through FakeClient's session manager, removes both of
 * them, and checks through EventService.internalState that the session is left with zero
 * SessionInfoEvent listeners.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.server.communication.EventService;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class FakeClientTest {

	@Test
	void twoListenersOfOneSessionAreEachRemoved() throws Exception {
		FakeClient client = new FakeClient("localhost", 0, new AuthenticationParcel("fakeClientTest", "pw"), new Subject());
		SessionMgrInterface sessionMgr = client.getSessionMgr();
		// These are two separate lambda objects, so removing first must leave second registered
		// until its own removal, and only then can the count reach 0.
		SessionInfoListener first = event -> { };
		SessionInfoListener second = event -> { };
		sessionMgr.addSessionInfoListener("fakeClientTestSession", first);
		sessionMgr.addSessionInfoListener("fakeClientTestSession", second);
		sessionMgr.removeSessionInfoListener("fakeClientTestSession", first);
		sessionMgr.removeSessionInfoListener("fakeClientTestSession", second);
		// internalState is a text dump; the test looks for the entry naming the event class and
		// the session with 0 listeners, and prints the whole dump on failure.
		assertTrue(EventService.internalState().contains(SessionInfoEvent.class.getName() + ":fakeClientTestSession: 0 listeners"),
			EventService.internalState());
	}
}
