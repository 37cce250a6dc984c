/*
 * Checks the events CacheManager sends to a listener registered for the User class. In order, the
 * listener receives an added event for the first store under a key, a changed event carrying the
 * previous and current objects when the same key is stored again, and one bulk event listing the
 * removals made by removeAll. A String stored under a matching key raises no event and survives
 * the User-filtered removeAll. Events are taken from a queue with a timeout, because delivery may
 * happen on another thread.
 */
package com.ibm.storage.csm.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.storage.csm.gui.event.CacheBulkEvent;
import com.ibm.storage.csm.gui.event.CacheElementAddedEvent;
import com.ibm.storage.csm.gui.event.CacheElementChangedEvent;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;
import com.ibm.storage.csm.gui.event.Event;
import com.ibm.storage.csm.gui.event.EventListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CacheManagerTest {

	@Test
	void listenersOfAClassHearItsObjectsComeChangeAndGo() throws Exception {
		BlockingQueue<Event> heard = new LinkedBlockingQueue<Event>();
		// Collects every event into a queue that the test reads in arrival order.
		EventListener listener = heard::add;
		CacheManager.addCacheListener(listener, User.class);
		try {
			User first = new User("cacheTestUser", 0, "Monitor");
			User second = new User("cacheTestUser", 0, "Administrator");
			CacheManager.store("cacheTestUser", first);
			CacheManager.store("cacheTestUser", second);
			// A String under a key that matches the removal pattern, to show that removeAll only
			// takes User objects.
			CacheManager.store("cacheTestOther", "not a user");
			CacheManager.removeAll("cacheTest.*", User.class);

			assertSame(first, ((CacheElementAddedEvent) heard.poll(5, TimeUnit.SECONDS)).getElement());
			CacheElementChangedEvent changed = (CacheElementChangedEvent) heard.poll(5, TimeUnit.SECONDS);
			assertSame(first, changed.getPreviousElement());
			assertSame(second, changed.getCurrentElement());
			CacheBulkEvent bulk = (CacheBulkEvent) heard.poll(5, TimeUnit.SECONDS);
			assertEquals(1, bulk.getCacheEvents().size());
			assertInstanceOf(CacheElementRemovedEvent.class, bulk.getCacheEvents().get(0));
			// No fourth event arrives within 200 ms, so storing the String is silent to a User
			// listener.
			assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
			assertEquals("not a user", CacheManager.get("cacheTestOther"));
		}
		finally {
			// Unregistered and the String removed in finally, since CacheManager is static and
			// shared.
			CacheManager.removeCacheListener(listener);
			CacheManager.remove("cacheTestOther");
		}
	}
}
