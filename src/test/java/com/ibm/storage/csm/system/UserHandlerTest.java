/*
 * Checks UserHandler against a client whose user manager is a proxy. A reload triggered by a
 * removed user while every server call fails leaves the cached users as they are. When two threads
 * call getInstance at once and no handler exists, exactly one handler is created and registered.
 * addAgent puts a connection agent for the proxy client into ConnectionFactory's private map under
 * a name, and each test removes that agent, its handlers' listeners and any swapped singleton in
 * finally.
 */
package com.ibm.storage.csm.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UserHandlerTest {

	@Test
	void reloadWhileTheServerIsUnreachableKeepsTheCachedUsers() throws Exception {
		// a client whose server cannot be reached: every user manager call fails
		UserMgrInterface userMgr = (UserMgrInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {UserMgrInterface.class}, (p, m, a) -> { throw new CSMException("unreachable"); });
		Map<String, Object> agents = addAgent("userHandlerTest", userMgr);
		// The constructor is private, so reflection is used to build a handler bound to the test
		// agent's name.
		Constructor<UserHandler> create = UserHandler.class.getDeclaredConstructor(String.class);
		create.setAccessible(true);
		UserHandler handler = create.newInstance("userHandlerTest");
		User kept = new User("userHandlerTestKept", 0, "Monitor");
		try {
			CacheManager.store(kept.getName(), kept);
			// The removal event makes the handler reload users; that reload fails, and the kept
			// user must still be the very same object in the cache.
			handler.handleEvent(new CacheElementRemovedEvent(new User("userHandlerTestGone", 0, "Monitor"), true));
			assertSame(kept, CacheManager.get(kept.getName()));
		}
		finally {
			// Unregistered as a cache listener so later cache events do not reach it.
			CacheManager.removeCacheListener(handler);
			CacheManager.remove(kept.getName());
			agents.remove("userHandlerTest");
		}
	}

	@Test
	void twoFirstRequestsAtOnceMakeOneHandler() throws Exception {
		// the user list query waits (up to 2 s) until two handlers are being made
		CountDownLatch bothMaking = new CountDownLatch(2);
		List<UserHandler> registered = new CopyOnWriteArrayList<UserHandler>();
		UserMgrInterface userMgr = (UserMgrInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {UserMgrInterface.class}, (p, m, a) -> {
				// Each handler being built counts down here and waits for the other. If both
				// threads build one, they meet here; a single builder waits out the 2 s. Either
				// way the query then fails.
				if (m.getName().equals("getAccessControlList")) {
					bothMaking.countDown();
					bothMaking.await(2, TimeUnit.SECONDS);
					throw new CSMException("unreachable");
				}
				// Every handler that gets built registers itself here, so the list size counts the
				// handlers made.
				if (m.getName().equals("addAccessControlListListener")) {
					registered.add((UserHandler) a[0]);
				}
				return null;
			});
		Map<String, Object> agents = addAgent("userHandlerRace", userMgr);
		Field single = UserHandler.class.getDeclaredField("userHandlerInstance");
		single.setAccessible(true);
		Object before = single.get(null);
		// Cleared so that both calls find no handler and try to make one; the previous value is
		// restored in finally.
		single.set(null, null);
		try {
			CompletableFuture<UserHandler> first = CompletableFuture.supplyAsync(() -> UserHandler.getInstance("userHandlerRace"));
			CompletableFuture<UserHandler> second = CompletableFuture.supplyAsync(() -> UserHandler.getInstance("userHandlerRace"));
			first.get();
			second.get();
			// Exactly one registration: the second caller received the first caller's handler and
			// made none of its own.
			assertEquals(1, registered.size());
		}
		finally {
			for (UserHandler handler : registered) {
				// Each registered handler has its thread stopped and its cache listener removed,
				// so nothing outlives the test.
				handler.stopThread();
				CacheManager.removeCacheListener(handler);
			}
			single.set(null, before);
			agents.remove("userHandlerRace");
		}
	}

	/** Adds a connection agent under the name whose client hands out userMgr; @return the agents, to remove it from */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> addAgent(String name, UserMgrInterface userMgr) throws Exception {
		InternalClient client = (InternalClient) Proxy.newProxyInstance(UserHandlerTest.class.getClassLoader(),
			new Class<?>[] {InternalClient.class}, (p, m, a) -> m.getName().equals("getUserMgr") ? userMgr : null);
		Field instance = ConnectionFactory.class.getDeclaredField("instance");
		Field mappings = ConnectionFactory.class.getDeclaredField("agentMappings");
		instance.setAccessible(true);
		mappings.setAccessible(true);
		// The factory singleton's live name-to-agent map, returned so the caller can remove its
		// entry.
		Map<String, Object> agents = (Map<String, Object>) mappings.get(instance.get(null));
		agents.put(name, new CSMConnectionAgent(null, null) {
			@Override
			public InternalClient getCSMClient() {
				return client;
			}
		});
		return agents;
	}
}
