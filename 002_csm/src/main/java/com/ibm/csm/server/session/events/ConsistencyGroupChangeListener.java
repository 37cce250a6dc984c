package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupBulkEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class listens for ConsistencyGroup events.  It re-dispatches them to the appropriate session for state processing.
 *
 */
public class ConsistencyGroupChangeListener implements InternalEventListener
{

	/**
	 * Creates a new ConsistencyGroupChange listener and registers it with the event system.
	 * @param sessionManager
	 */
	public ConsistencyGroupChangeListener(SessionMgr sessionManager)
	{
		Log.trace(this, "ConsistencyGroupChangeListener", "registering for cg state change events");
		// Both bulk event types are registered, but an event is processed only if it is a
		// ConsistencyGroupBulkEvent. Any other type is dropped by the type check.
		EventService.register(ConsistencyGroupBulkEvent.class, null, this);
		EventService.register(XIVConsistencyGroupBulkEvent.class, null, this);
		sm = sessionManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void event(CSMEvent event)
	{
		Log.entry(this, "event", "cg state change event received: " + event.toString());

        //Drop events in a standby state, since we've got nowhere to really send them at the moment
        if(!CSM.getHaManager().canLocalProcessUpdates())
        {
            Log.trace(this, "event", "server is a standby...drop the event");
            return;
        }

		if(!(event instanceof ConsistencyGroupBulkEvent))
		{
			Log.trace(this, "event", "Got an event of the wrong type");
			return;
		}

		ConsistencyGroupBulkEvent bulkEvent = (ConsistencyGroupBulkEvent) event;
		ConsistencyGroupEvent[] cgChanges = bulkEvent.getGroupEvents();
		for (int i = 0; i < cgChanges.length; i++)
		{
			// Each group event is handled separately, so a failure for one group is logged and the
			// remaining groups are still dispatched.
			try
			{
				ConsistencyGroupEvent cgEvent = cgChanges[i];
				ConsistencyGroup cg = cgEvent.getConsistencyGroup();

				String cgName = cg.getCGroupName();
				if ( cg instanceof XIVConsistencyGroup)
				{
				//Change the look up name if this is an XIV event
					cgName = cg.toString();
				}
				Log.trace(this, "event", "Printing cgName in MDB - " + cgName);
				//Do a search on all the cg info.
				final Collection<DriverLocal> driverCollection = Repository.driver.findDriversByCG(cgName);
				Iterator<DriverLocal> alldrivers = driverCollection.iterator();
				Log.trace(this, "event", "Number drivers found matching = " + driverCollection.size());
				while (alldrivers.hasNext())
				{
					DriverLocal driverLocal = alldrivers.next();
					DriverControl dc = driverLocal.getCgInfo();
					// A CG can be associated with more than one driver; MM drivers get no cg events
					if ( dc != null && ! (dc instanceof ESSMMDriver))
					{
						// Only the driver identifier is queued. The driver is looked up again when
						// the work runs, so a driver removed in the meantime is skipped.
						CGBundle wb = new CGBundle(new DriverIdentifier(driverLocal), cgEvent);
						// Work is queued under the session name and runs later, outside this event
						// call.
						cgHandler.add(driverLocal.getSessionName(), wb);
					}
				}
			}
			catch(Exception fe)
			{
				Log.exception(this, "Error looking up all cg given input", fe);
			}
		}
		Log.exit(this, "event");
	}

	/**
	 * This class carries CG information for processing
	 */
	private class CGBundle implements NamedWorkQueues.WorkBundle
	{
		public CGBundle(DriverIdentifier driverID, ConsistencyGroupEvent event)
		{
			this.driverID = driverID;
			this.event = event;
		}

		@Override
		public void doWork()
		{
			Log.entry(this, "doWork",
					"CGBundle work for driver: " + driverID.getDriverName() + " in sequence: " + driverID.getSequenceName() +
					" and session: " + driverID.getSessionName());

			StateMgr statemgr = sm.getSessionStateMgr(driverID.getSessionName());
			DriverLocal dl = Repository.driver.findDriver(driverID);
			// The state change is applied only if the session still has a state manager and the
			// driver still exists.
			if( statemgr != null && dl != null)
			{
				statemgr.changeConsistencyGroupState( driverID, event);
			}
			Log.exit(this, "doWork");
		}


		private final DriverIdentifier driverID;
		private final ConsistencyGroupEvent event;
	}

	/**
	 * Work queues keyed by session name
	 */
	private NamedWorkQueues cgHandler = new NamedWorkQueues();

	/**
	 * The session manager
	 */
	private SessionMgr sm = null;
}
