/*
 * Keeps a cache of user entries in step with the server's access control list and passes user
 * changes on to the admin tables. One shared instance, built by getInstance, waits for a client
 * connection, loads the current users into CacheManager, then registers as a cache listener for
 * User objects and as an access control list listener. An ACL change rebuilds the user list, and
 * replaceUsersInCache stores or removes cache entries. Cache events are queued by eventFired and
 * drained by the thread's run loop, which dispatches them through handleEvent to the admin tables;
 * expired entries trigger a fresh fetch from the server.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.event.CacheBulkEvent;
import com.ibm.storage.csm.gui.event.CacheElementAddedEvent;
import com.ibm.storage.csm.gui.event.CacheElementChangedEvent;
import com.ibm.storage.csm.gui.event.CacheElementRemovedEvent;
import com.ibm.storage.csm.gui.event.Event;
import com.ibm.storage.csm.gui.event.EventListener;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.table.CacheObservingTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

public class UserHandler extends Thread implements EventListener, AccessControlListListener
{
//	 use a list of events to store Cache Events
	private List<Event> mEventQueue;
	
	// singleton design for UserHandler
	private static UserHandler userHandlerInstance = null;
	private Logger logs;
	private InternalClient client;
	/**
	 * Volatile so that a stopThread call from another thread is seen by the run loop, which then
	 * ends at most about one sleep later.
	 */
	private volatile boolean threadRunning = true;
	/**
	 * Holds the result carried by the latest ACL event, or one fetched lazily by getLastACL; null
	 * until either happens.
	 */
	private AccessControlListResult lastACL = null;

	private UserHandler()
	{
		// All setup, including a logger, is done by the username constructor with a null name; the
		// logger is then fetched again here.
		this(null);
		logs = LoggerFactory.getLogger("ServletLogger", this.getClass());
	    logs.debug("UserHandler()", "called the UserHandler constructor without a user");
	}

	private UserHandler(String username)
	{
		logs = LoggerFactory.getLogger("ServletLogger", this.getClass());
	    logs.debug("UserHandler()", "called the UserHandler constructor with user " + username);
		// The connection is polled once a second until getClient returns non-null, so
		// construction, and getInstance holding the class lock, blocks until a client exists. wait
		// needs this object's monitor, hence the synchronized block; it serves only as a timed
		// pause.
		while ((client = ConnectionFactory.getClient(username)) == null)
        {
            logs.debug("start()", "Client is not yet connected...");
            synchronized (this) {
                try {
					this.wait(1000);
				} catch (InterruptedException e) {
					
				}
            }
        }
		
		// A fake client only changes what is logged; setup continues the same way.
		if (client instanceof FakeClient) {
			FakeClient fc = (FakeClient) client;
			Subject sub = fc.getSubject();
			if (sub != null)
				logs.debug("UserHandler()", "client is a fakeclient and subject is not null: " + sub.toString());
			else
				logs.debug("UserHandler()", "client is a fake client but the subject is null");
		}
		mEventQueue = new ArrayList<Event>();
		
		// store all users in the cache
		User[] users = this.getCurrentUsers(null);		
		// One timestamp is shared by every entry stored in this initial load.
		Date now = new Date();
		int len = users.length;
		for (int i = 0; i < len; i++) {
			User user = users[i];
			CacheManager.store(user.getName(), user, now.getTime());
		}
		
		// The initial users are stored before this listener is added, so this handler is not yet
		// listening while those entries go in.
		CacheManager.addCacheListener(this, User.class);
		
		UserMgrInterface userMgr = client.getUserMgr();
		try {
			// If registration fails the error is printed and construction still completes, but ACL
			// changes will then not reach this handler.
			userMgr.addAccessControlListListener(this);
		} catch (CSMException e) {
			e.printStackTrace();
		}
	}

	public static UserHandler getInstance()
	{
		return getInstance(null);
	}

	public static synchronized UserHandler getInstance(String username)
	{
		// Only the first call builds the handler, so only its username is used; later calls return
		// the same instance whatever name they pass. start is called after the constructor
		// returns, so run sees fully set fields.
		if (userHandlerInstance == null)
		{
			userHandlerInstance = new UserHandler(username);
			userHandlerInstance.start();
		}
		
		return userHandlerInstance;
	}
	
	/**
	 * A callback method.
	 * Whenever a cache event occurs, this method will be called. 
	 * It will pass an Event object, and the callback
	 * class will synchronously add it to a processing queue.
	 */
	public void eventFired(Event event)
	{
		logs.info("eventFired", "Cache Event Fired");
		synchronized(mEventQueue)
		{
			this.mEventQueue.add(event);
			mEventQueue.notifyAll();
		}
	}
	
	// recursive function for handling a CacheEvent
	protected void handleEvent(Event event) 
	{
		logs.info("handleEvent", "Handling Cache Event: " + event.getClass().getName());
		// Child events are handled recursively, except expired removals, which are collapsed into
		// one reload after the loop. Example: a bulk event with two additions and three expired
		// removals gives two added-item rounds and a single getCurrentUsers call.
		if (event instanceof CacheBulkEvent)
		{
			CacheBulkEvent bulkEvent = (CacheBulkEvent)event;
			boolean expiration = false;
			for(Iterator<? extends Event> itr = bulkEvent.getCacheEvents().iterator(); itr.hasNext(); )
			{
				Object obj = itr.next();
				if (obj instanceof CacheElementRemovedEvent && ((CacheElementRemovedEvent)obj).wasElementExpired())
				{
					expiration = true;
				}
				else if (obj instanceof Event)
				{
					handleEvent((Event)obj);
				}
			}
			if (expiration)
			{
				User [] users = this.getCurrentUsers(null);
				this.replaceUsersInCache(users);
			}
		}
		else if (event instanceof CacheElementAddedEvent)
		{
			CacheElementAddedEvent addedEvent = (CacheElementAddedEvent) event;
			// Each added element is passed to every admin table found at the time the event is
			// handled.
			CacheObservingTable [] tables = getUserTables(); 
			for(int i = 0, len = tables.length; i < len; i++)
			{
				tables[i].itemAddedHandler(addedEvent.getElement());
			}
		}
		else if (event instanceof CacheElementChangedEvent)
		{
			CacheElementChangedEvent changedEvent = (CacheElementChangedEvent)event;
			CacheObservingTable [] tables = getUserTables(); 
			for(int i = 0, len = tables.length; i < len; i++)
			{
				tables[i].itemReplacedHandler(changedEvent.getPreviousElement(), changedEvent.getCurrentElement());
			}
		}
		else if (event instanceof CacheElementRemovedEvent)
		{
			CacheElementRemovedEvent removedEvent = (CacheElementRemovedEvent)event;
			// An expired entry is not shown as a removal; instead the whole user list is reloaded
			// and reconciled with the cache.
			if (removedEvent.wasElementExpired())
			{
				User [] users = this.getCurrentUsers(null);
				this.replaceUsersInCache(users);
			}
			else
			{
				CacheObservingTable [] tables = getUserTables(); 
				for(int i = 0, len = tables.length; i < len; i++)
				{
					tables[i].itemRemovedHandler(removedEvent.getElement());
				}
			}
		}
	}
	
	// get all the user-based CacheObservingTables (AdminTables)
	private CacheObservingTable [] getUserTables()
	{
		// The pattern selects tables whose name starts with adminTable; matching tables that do
		// not observe the cache are dropped.
		CachedTable[] tables = CachedTableManager.getInstance().getTables("^adminTable.*");
		ArrayList<CacheObservingTable> list = new ArrayList<CacheObservingTable>();
		for (int i = 0; i < tables.length; i++)
		{
			if (tables[i] instanceof CacheObservingTable)
			{
				list.add((CacheObservingTable)tables[i]);
			}
		}
		logs.info("getUserTables", "Count = " + list.size());
		return list.toArray(new CacheObservingTable[list.size()]);
	}
	
	/**
	 *  The main loop of the thread. It continuously executes, checks the 
	 *  Cache Event Queue to see if there have been any cache events,
	 *  and then processes them.
	 *  
	 */	
	public void run()
	{
		logs.entry("com.ibm.storage.csm.system.UserHandler.run()");
		while(threadRunning)
		{
			// The queue is drained completely before sleeping. Events come off in arrival order,
			// and handleEvent runs outside the lock so eventFired is not blocked while tables
			// update.
			while (!mEventQueue.isEmpty()) 
			{
				Object obj = null;
				synchronized(mEventQueue)
				{
					// Checked again under the lock so that remove(0) only runs when an element is
					// present.
					if (!mEventQueue.isEmpty())
					{
						logs.info("com.ibm.storage.csm.system.UserHandler.run()", "Processing User handler Cache Event");
						obj = mEventQueue.remove(0);
					}
				}
				if (obj != null && obj instanceof Event)
					handleEvent((Event)obj);
			}
			// otherwise go to sleep for 1 second
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
		logs.exit("com.ibm.storage.csm.system.UserHandler.run()");
	}

	/* this will return the current list of defined users, or the cached ones when the server cannot be reached */
	protected User [] getCurrentUsers(AccessControlListEvent event)
	{
		UserMgrInterface userMgr = client.getUserMgr();


		AccessControlListResult aclResult;
		// A result carried by the event is used as is; otherwise the list is fetched from the
		// server.
		if (event != null && event.getAccessControlListResult() != null)
		{
			aclResult = event.getAccessControlListResult();
		}
		else
		{
			try {
				aclResult = userMgr.getAccessControlList();
				logs.debug("getDefinedUsers", "ACL = " + aclResult);
			} catch (CSMException e) {
				e.printStackTrace();
				logs.error("getDefinedUsers", "Thrown Exception on get Control List", e);
				// The server cannot be reached, so nothing is known to have changed: the cached
				// users are returned, and replaceUsersInCache keeps them.
				return queryUsersFromCache();
			}
		}
		List<AccessControlListEntry> acl = aclResult.getAccessControlList();
		// An empty array here makes replaceUsersInCache remove every cached user, because none of
		// them is marked as visited.
		if (acl == null) return new User[0]; // no users defined
		Iterator<AccessControlListEntry> it = acl.iterator();
		List<User> list = new ArrayList<User>();
		while (it.hasNext())
		{
			AccessControlListEntry entry = it.next();
			CSMPrincipal prin = entry.getPrincipal();
			String userName = prin.getName();
			CSMUserRole role = aclResult.getRole(prin);
			// Groups get codes 3, 5 or 1 and users get 2, 4 or 0 for LDAP, LDAP_UNKNOWN or any
			// other state. Example: an LDAP user with the SessionOperator role becomes User(name,
			// 2, "Operator").
			int isLDAP = prin.isLDAP();
			// principal type 1 and 0 map to user type codes by LDAP state (1, -1, other); type 2 is skipped
			if (role instanceof Administrator)
			{
				if (prin.getType() == CSMPrincipal.GROUP) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 3, "Administrator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 5, "Administrator"));
					}
					else
					{
						list.add(new User(userName, 1, "Administrator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.USER) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 2, "Administrator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 4, "Administrator"));
					}
					else
					{
						list.add(new User(userName, 0, "Administrator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.TRUSTED_CLIENT)
				{
				}
			}
			else if (role instanceof SessionOperator)
			{
				if (prin.getType() == CSMPrincipal.GROUP) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 3, "Operator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 5, "Operator"));
					}
					else
					{
						list.add(new User(userName, 1, "Operator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.USER) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 2, "Operator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 4, "Operator"));
					}
					else
					{
						list.add(new User(userName, 0, "Operator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.TRUSTED_CLIENT)
				{
				}
			}
			else if (role instanceof Monitor)
			{
				if (prin.getType() == CSMPrincipal.GROUP) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 3, "Monitor"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 5, "Monitor"));
					}
					else
					{
						list.add(new User(userName, 1, "Monitor"));
					}
				}
				else if (prin.getType() == CSMPrincipal.USER) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 2, "Monitor"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 4, "Monitor"));
					}
					else
					{
						list.add(new User(userName, 0, "Monitor"));
					}
				}
				else if (prin.getType() == CSMPrincipal.TRUSTED_CLIENT)
				{
				}
			}
			else if (role instanceof UserAdministrator)
			{
				if (prin.getType() == CSMPrincipal.GROUP) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 3, "UserAdministrator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 5, "UserAdministrator"));
					}
					else
					{
						list.add(new User(userName, 1, "UserAdministrator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.USER) 
				{
					if (isLDAP == CSMPrincipal.LDAP)
					{
						list.add(new User(userName, 2, "UserAdministrator"));
					}
					else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN)
					{
						list.add(new User(userName, 4, "UserAdministrator"));
					}
					else
					{
						list.add(new User(userName, 0, "UserAdministrator"));
					}
				}
				else if (prin.getType() == CSMPrincipal.TRUSTED_CLIENT)
				{
					
				}
			}
			else
			{
				// Entries with no role are left out; an unexpected role keeps the principal with
				// an empty role name and code 1 or 0, whatever its LDAP state.
				if (role == null)
				{
					logs.info("getCurrentUsers()", "role is null");
				}
				else
				{
					logs.info("getCurrentUsers()", "Unexpected CSMUserRole: " + role.getClass().getName());
					if (prin.getType() == CSMPrincipal.GROUP) 
					{
						list.add(new User(userName, 1, ""));
					}
					else if (prin.getType() == CSMPrincipal.USER) 
					{
						list.add(new User(userName, 0, ""));
					}
					else if (prin.getType() == CSMPrincipal.TRUSTED_CLIENT) 
					{
						
					}
				}
			}
		}
		// The array keeps the order of the server's ACL list.
		User [] returnVal = new User[list.size()];
		return list.toArray(returnVal);
	}
	
	public User [] queryUsersFromCache()
	{
		// The pattern matches every key; the class argument restricts the result to User entries.
		List<User> list = CacheManager.queryForAll("^.*$", User.class);
		User[] users = new User[list.size()];
		return list.toArray(users);
	}
	
	public void accessControlListChanged(AccessControlListEvent event)
	{
		logs.info("accessControlListChanged", "Access Control List Changed");
		// Runs on the thread that delivers the ACL event, not on the handler thread; lastACL is
		// updated only after the cache has been reconciled.
		User [] users = this.getCurrentUsers(event);
		this.replaceUsersInCache(users);
		lastACL = event.getAccessControlListResult();
	}	
	
	public void replaceUsersInCache(User [] users)
	{
		Date now = new Date();
		User [] cacheUsers = queryUsersFromCache();
		// Marks which cached users also appear in the new list. Example: cache holds a and b, new
		// list holds b and c; b is matched and stored again, c is stored as new, and a, never
		// marked, is removed.
		boolean [] visited = new boolean[cacheUsers.length];
		
		for (int i = 0; i < visited.length; i++)
		{
			visited[i] = false;
		}
		for(int i = 0; i < users.length; i++)
		{
			boolean found = false;
			for (int j = 0; j < cacheUsers.length; j++)
			{
				// Matching uses User.equals; a matched user is stored again under its name with
				// the new timestamp.
				if (users[i].equals(cacheUsers[j]))
				{
					found = true;
					visited[j] = true;
					CacheManager.store(users[i].getName(), users[i], now.getTime());
				}
			}
			if (!found)
				CacheManager.store(users[i].getName(), users[i], now.getTime());
		}
		// delete users that no longer exist
		for (int i = 0; i < visited.length; i++)
		{
			if (!visited[i])
			{
				// Removal is by name, the same key that store uses.
				CacheManager.remove(cacheUsers[i].getName());
			}
		}
	}
	
	public void stopThread()
	{
		// Only ends the loop; a sleep already in progress is not interrupted, and queued events
		// still waiting are not processed once the loop ends.
		this.threadRunning = false;
	}
	
	/**
	 * finalize method, stops the handler thread when this object is collected
	 */
	public void finalize()
	{
		this.stopThread();
	}	
	
	public AccessControlListResult getLastACL()
	{
		// Fetched only when no result is held yet; on failure the error is logged, null is
		// returned, and the next call tries again.
		if (lastACL == null)
		{
			try {
				lastACL = this.client.getUserMgr().getAccessControlList();
			} catch (CSMException e) {
				logs.error("getLastACL()", e.getMessage());
			}
		}
		return lastACL;
	}
}
