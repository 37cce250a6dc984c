/*
 * Checks that a Session whose details the server cannot give reports failures as message keys
 * instead of throwing. ConnectionFactory's private defaultConnection is swapped through reflection
 * for an agent whose client hands out a session manager proxy. That proxy fails
 * getSessionOverviews, answers getSessionInfo with IWNR1502E, and returns null for every other
 * call. The session is registered with CSMSystem and queried; in finally it is removed and the
 * previous connection restored, since both are process-wide singletons.
 */
package com.ibm.storage.csm.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class SessionTest {

	@Test
	void detailsTheServerCannotGiveAreReportedAsAFailure() throws Exception {
		// the server lists no sessions and answers the details query of any session with IWNR1502E
		SessionMgrInterface sessionMgr = (SessionMgrInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {SessionMgrInterface.class}, (p, m, a) -> {
				if (m.getName().equals("getSessionOverviews")) {
					throw new CSMException("no sessions");
				}
				// The reply's second argument holds the queried session name, taken from the
				// call's first argument.
				return m.getName().equals("getSessionInfo") ? new SessionInfo("IWNR1502E", new String[] {(String) a[0]}, new Date()) : null;
			});
		InternalClient client = (InternalClient) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {InternalClient.class}, (p, m, a) -> m.getName().equals("getSessionMgr") ? sessionMgr : null);
		Field instance = ConnectionFactory.class.getDeclaredField("instance");
		Field connection = ConnectionFactory.class.getDeclaredField("defaultConnection");
		instance.setAccessible(true);
		connection.setAccessible(true);
		Object factory = instance.get(null);
		// Kept so it can be put back in finally, because the factory is shared by every test in
		// the JVM.
		Object before = connection.get(factory);
		connection.set(factory, new CSMConnectionAgent(null, null) {
			@Override
			public InternalClient getCSMClient() {
				return client;
			}
		});
		try {
			// A session named sessionTest with FCRules and state Defined; H1 is used again as an
			// argument of the pair query.
			Session session = new Session(new SessionOverview("sessionTest", new FCRules(), "Defined", 0, "", false, false, false, 0, null,
				"H1", 0, null, null, null, null, false, null, null, null), new SessionHandler());
			CSMSystem.getInstance().addSession(session);
			// The server's IWNR1502E reply reaches the GUI as IWNR1503E, both for the session XML
			// and for the pair query.
			assertEquals("IWNR1503E", CSMSystem.getInstance().getSessionXML(null, "sessionTest").getMsgKey());
			assertEquals("IWNR1503E", session.getPairInformation(null, "H1", null, "0", "10", null, null, null).getMsgKey());
			// With an empty argument table the query yields IWNG9998E, the same key the servlet
			// test sees for a logged-out session's request.
			assertEquals("IWNG9998E", session.getCompatibleStorageDevices(new Hashtable<String, Object>()).getMsgKey());
		}
		finally {
			CSMSystem.getInstance().removeSession_Internal("sessionTest");
			connection.set(factory, before);
		}
	}
}
