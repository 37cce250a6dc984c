/*
 * Keeps sessions and the topology repository in step with changes to site locations. The listener
 * registers itself with EventService when built, and event() then branches on the
 * SiteLocationEvent type. Type 1 renames the location in each session that uses it. Type 2 deletes
 * the location's IDs from the database and rebuilds those sessions' sites. Type 3 publishes a
 * fresh session overview for one session. Types 1 and 2 post a type 3 event for each affected
 * session that has a StateMgr. Every non-null event, whatever its type, flags a topology refresh
 * first and reinitializes the topology repository last.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.events.SiteLocationEvent;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SiteLocationEventListener implements InternalEventListener
{
    /**
     * Registration happens in the constructor, so every instance that is built is added as a
     * listener for SiteLocationEvent.
     */
    public SiteLocationEventListener()
    {
        RMLog.log.trace(this, "SiteLocationEventListener", "registering for site location events");
        EventService.register(SiteLocationEvent.class, null, this);
    }


	/**
	 * Called when a SiteLocationEvent is received.
	 */
	@Override
	public void event(CSMEvent event)
	{
	    RMLog.log.entry("SiteLocationEventListener", "event", "site location event received");

	    // Any exception is logged by the outer catch, and the exit trace still runs. This includes
	    // a ClassCastException from the cast below when the event is not a SiteLocationEvent. In
	    // that case the topology reinitialization at the end is skipped.
	    try
	    {
	        if (event != null)
	        {
	            SiteLocationEvent sle = (SiteLocationEvent)event;

	            // The refresh flag is set before the type is checked, so it is raised even for
	            // event types other than 1 to 3.
	            Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.SITE_NAME_CHANGE);
	            //event type is 1 when its an update of a location
	            if (sle.getEventType() == 1)
	            {
	                RMLog.log.trace(this, "event", "location event type is UPDATED for location " + sle.getSiteLocationID() + ":" + sle.getSiteLocationName());
	                RMLog.log.trace(this, "event", "new location info is " + sle.getUpdatedSiteLocationID() + ":" + sle.getUpdatedSiteLocationName());

	                // The lookup uses the location ID that was held before the update. Each row
	                // names a session and the site in it that uses this location.
	                Collection sslCollection = SessionDBCmdHandler.findSessionsUsingLocationID(sle.getSiteLocationID());
	                Iterator sessions = sslCollection.iterator();
	                while (sessions.hasNext())
	                {
	                    SessionSiteLocation ssl = (SessionSiteLocation)sessions.next();
	                    // A session with no StateMgr is skipped and gets no type 3 event.
	                    StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(ssl.getSessionName());
	                    if (sm != null)
	                    {
	                        sm.modifySiteLocationName(ssl.getSiteName(), sle.getSiteLocationID(), sle.getUpdatedSiteLocationName());
	                        
	                        EventService.postEvent(new SiteLocationEvent(3, sm.getSessionName()));
	                    }
	                }
	            }
	            //event type is 2 when the location was removed
	            else if (sle.getEventType() == 2)
	            {
	                RMLog.log.trace(this, "event", "location event type is REMOVED for location " + sle.getSiteLocationID() + ":" + sle.getSiteLocationName());

	                // The affected sessions are collected before deleteLocationIDs runs, because
	                // the lookup is keyed by the same location ID that is being deleted.
	                Collection sslCollection = SessionDBCmdHandler.findSessionsUsingLocationID(sle.getSiteLocationID());

	                SessionDBCmdHandler rmDBH = null;

	                // A DuplicateKeyException is ignored and any other failure is only logged, so
	                // the session rebuild below runs either way. The handler is closed whenever it
	                // was created, and a failure to close is also only logged.
	                try
	                {
	                    rmDBH = new SessionDBCmdHandler();
	                    rmDBH.deleteLocationIDs(sle.getSiteLocationID());
	                }
	                catch (DuplicateKeyException e)
	                {
	                    //ignored
	                }
	                catch (Exception e)
	                {
	                    RMLog.log.exception(this, "setLocationsForSite: exception modifying locations", e);
	                }
	                finally
	                {
	                    if (rmDBH != null)
	                    {
	                        try
	                        {
	                            rmDBH.close();
	                        }
	                        catch (CSMDBException e)
	                        {
	                            RMLog.log.exception(this, "setLocationsForSite: exception closing connection", e);
	                        }
	                    }
	                }


	                Iterator sessions = sslCollection.iterator();
	                while (sessions.hasNext())
	                {
	                    SessionSiteLocation ssl = (SessionSiteLocation)sessions.next();
	                    StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(ssl.getSessionName());
	                    if (sm != null)
	                    {
	                        //rebuild the Session sites, session overview event will have the sites built from the DB
	                        sm.buildSessionSites();
	                        EventService.postEvent(new SiteLocationEvent(3, sm.getSessionName()));
	                    }
	                }
	            }
	            //event type is 3 when the location of a session was modified
	            else if (sle.getEventType() == 3)
	            {
	                RMLog.log.trace(this, "event", "Session " + sle.getSessionName() + " location has been modified");

	                StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(sle.getSessionName());

	                if (sm != null)
	                {
	                    // The current overview supplies the description, group, HyperSwap status
	                    // and progress. Most other values in the new overview are read live from
	                    // the StateMgr.
	                    SessionOverview so = sm.getSessionOverview();

	                    // The session's sites are copied into a new array of the same length and
	                    // order, which the new overview receives.
	                    SessionSite[] ss = sm.getSessionSites();
	                    ArrayList ssa = new ArrayList(ss.length);
	                    for (int i=0; i < ss.length; i++)
	                    {  //get the sites for the session
	                        ssa.add(ss[i]);
	                    }

	                    SessionSite[] newSS = (SessionSite[])ssa.toArray(new SessionSite[ss.length]);

	                    //build and post a new session overview with the current sites
	                    SessionOverview newSO = new SessionOverview(sm.getSessionName(), sm.getCopyRules(),
	                                                      		sm.getState(), sm.getStatus(), so.getDescription(),
	                                                      		sm.isRecoverable(), sm.isShadowing(), sm.isExceptionFound(),
	                                                      		sm.getNumCopysets(), sm.getHwTypes(), sm.getProductionRole(),
	                                                      		-1, so.getGroup(),sm.getDisconnectedBoxes().toArray(new String[sm.getDisconnectedBoxes().size()]),
	                                                      		newSS,sm.getProductionRole(), sm.isTransitioning(), sm.getAvailableCommands(),
	                                                      		so.getHyperswapStatus(), so.getProgress());

	                    RMLog.log.trace(this, "event", "Throwing session overview event " + newSO.toString());
	                    EventService.postEvent(new SessionOverviewEvent(newSO));
	                }
	            }

	            RMLog.log.trace(this, "event", "location update event, init the topology repo.");
	            // This runs after every branch, including an unmatched type, as long as the event
	            // was not null.
	            Repository.topologyRepo.initialize(); //rebuild topology
	        }
	        else
	        {
	            RMLog.log.trace(this,"event", "msg was null");
	        }
	    }
	    catch (Exception e)
	    {
	        RMLog.log.exception(this, "UNKNOWN error occured processing message", e);
	    }
	    RMLog.log.exit("SiteLocationEventListener", "event");
	}

}
