/*
 * Adapts one storage box's XIVClient to the server's hardware-client interface. Each operation
 * either queries a library service directly or builds an executor from the exec packages and runs
 * it against a lazily cached service. Query methods convert library objects into common result
 * types, and handleXIVException turns most hardware failures into message keys and inserts, so
 * callers usually get a result object rather than an exception. Mirror, hyperswap and multisite
 * operations mostly follow one pattern: a public single-item method wraps a name in a scope, calls
 * a protected batch method, and returns the first entry of the batch result. Once startup()
 * registers it, the same object also listens for hardware events and turns them into posted server
 * events, driver state checks or a configuration refresh.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVDesignation;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVEventLostEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.exec.AddVolumeMemberExecutor;
import com.ibm.csm.server.hw.xiv.exec.ConsistencyGroupCreator;
import com.ibm.csm.server.hw.xiv.exec.ConsistencyGroupDeleter;
import com.ibm.csm.server.hw.xiv.exec.RemoveVolumeMemberExecutor;
import com.ibm.csm.server.hw.xiv.exec.VolumeFormatter;
import com.ibm.csm.server.hw.xiv.exec.VolumeUnlocker;
import com.ibm.csm.server.hw.xiv.exec.mirror.DesignationChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaActivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaCreator;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaDeactivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaDesignationChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaRoleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaRoleSwitcher;
import com.ibm.csm.server.hw.xiv.exec.mirror.HaToMirrorConverter;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorActivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorCreator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorDeactivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.MirrorToHaConverter;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteActivator;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteDefiner;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteRoleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteRoleSwitcher;
import com.ibm.csm.server.hw.xiv.exec.mirror.MultisiteStandbyRegistrar;
import com.ibm.csm.server.hw.xiv.exec.mirror.RPOChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.RoleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleCreator;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleDeleter;
import com.ibm.csm.server.hw.xiv.exec.mirror.ScheduleIntervalChanger;
import com.ibm.csm.server.hw.xiv.exec.mirror.SnapshotMirrorCancelor;
import com.ibm.csm.server.hw.xiv.exec.mirror.SnapshotMirrorCreator;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupCreator;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDeleter;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDeletionPriorityChanger;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDisbander;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupDuplicator;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupOverwriter;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupRenamer;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapGroupRestorer;
import com.ibm.csm.server.hw.xiv.exec.snap.SnapshotDeleter;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.events.StateCheckRunner;
import com.ibm.replication.hw.xiv.XIVAuthenticationFailedException;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.XIVHaMismatchException;
import com.ibm.replication.hw.xiv.XIVIOException;
import com.ibm.replication.hw.xiv.XIVTimeoutException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;
import com.ibm.replication.hw.xiv.connectivity.ConnectivityTarget;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventListener;
import com.ibm.replication.hw.xiv.event.EventLostEvent;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.event.MovedEvent;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.event.QuorumWitnessEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;
import com.ibm.replication.hw.xiv.event.TargetConnectivityEvent;
import com.ibm.replication.hw.xiv.event.VolumeEvent;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupHaMirror;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupMirror;
import com.ibm.replication.hw.xiv.mirroring.ConsistencyGroupScope;
import com.ibm.replication.hw.xiv.mirroring.HaStatus;
import com.ibm.replication.hw.xiv.mirroring.InitType;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.mirroring.Mirror;
import com.ibm.replication.hw.xiv.mirroring.MirrorObject;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.Role;
import com.ibm.replication.hw.xiv.mirroring.SyncType;
import com.ibm.replication.hw.xiv.mirroring.VolumeHaMirror;
import com.ibm.replication.hw.xiv.mirroring.VolumeMirror;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroup;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupListSearchType;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.snapshot.Snapshot;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;
import com.ibm.replication.hw.xiv.system.Time;
import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;
import com.ibm.replication.hw.xiv.volume.VolumeListSearchType;
import com.ibm.replication.hw.xiv.volume.VolumeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves exactly one box. boxSerial and boxID are fixed in the constructor, while the
 * service references and the display name are filled in on first use and then reused for the life
 * of the object.
 */
public class XIVHardwareClient 
	implements IXIVHardwareClient, EventListener {

	/**
	 * The XIV client
	 */
	private XIVClient xivClient;
	
	/**
	 * Constant signifying success
	 */
	public static final String CMD_SUCCESSFUL = "SUCCESS";
	
	/**
	 * The service references start null and are fetched from xivClient on first use by the private
	 * getters near the end of the class. Those getters take no lock, so two threads may both fetch
	 * a service, and whichever assignment comes last is kept.
	 */
	private ConsistencyGroupService consistencyGroupService = null;
	private SnapGroupService snapGroupService = null;
	
	private SnapshotService snapshotService = null;
	
	private VolumeService volumeService = null;
	
	private RemoteMirroringService mirrorService = null;
	
	/**
	 * The serial number of this box
	 */
	private final String boxSerial;
	/**
	 * The element ID of this box
	 */
	private final String boxID;
	
	/**
	 * Display text used as a message insert, built on first need by resetBoxIDandName. It is
	 * volatile so that a value written by one thread is seen by the others, and it can be rebuilt
	 * at any time through the public reset method.
	 */
	private volatile String boxIDandName = null;
	
	/**
	 * The product ID is read once here, only to build boxID. If the read fails, the exception is
	 * logged and null is passed to buildBoxElementID, so construction does not fail because of the
	 * hardware call.
	 */
	public XIVHardwareClient(XIVClient xivClient, String serial) {
		this.xivClient = xivClient;
		this.boxSerial = serial;
		String productID = null;
		try {
		    productID = xivClient.getProductID();
		}
		catch (Exception e) {
		    Log.exception(this, "XIVHardwareClient", e);
		}
		this.boxID = XIVElementCreator.buildBoxElementID(serial, productID);
	}
	
	/**
	 * Startup this client, start receiving events
	 */
	public void startup() {
		// Registers this object with the library's event service; events() receives nothing before
		// this call. shutdown() removes the same instance, so it must be called on the object that
		// was started.
		xivClient.getEventService().addEventListener(this);
	}
	
	/**
	 * Shutdown this client, stop receiving events
	 */
	public void shutdown() {
		xivClient.getEventService().removeEventListener(this);
	}

	/**
	 * Handles one batch in arrival order, dispatching on the concrete event type. Consistency
	 * group, snap group, mirror and node connection events are converted by their utility classes
	 * and posted. An event-lost notice is rebuilt with this box's serial. Target connectivity and
	 * quorum witness events trigger driver state checks instead of being posted.
	 */
	@Override
	public void events(List<Event> events) {
		final String METHOD = "events";
		Log.entry(this, METHOD, "Processing " + events.size() + " events");
		// Checked only after the whole batch has been walked. The refresh therefore happens after
		// every other event in the batch has already been posted or handled; for example, a volume
		// event that arrives before a mirror event still refreshes after the mirror event is
		// posted.
		boolean refreshConfigNeeded = false;
		for (Event event : events) {
			Log.debug(this, METHOD, "Processing event " + event);
			// Stays null for event types that are handled in place or not recognised. Only a
			// non-null value is posted, so an unrecognised event type is silently skipped apart
			// from the debug log.
			CSMEvent event1 = null;
			// Moved and volume events are not posted. They only set a flag, so any number of them
			// in one batch cause a single configuration refresh after the loop.
			if (event instanceof MovedEvent || event instanceof VolumeEvent) {
				refreshConfigNeeded = true;
				continue;
			}
			else if (event instanceof ConsistencyGroupEvent) {
				event1 = ConsistencyGroupEventUtils.convert((ConsistencyGroupEvent)event);
			}
			else if (event instanceof SnapGroupEvent) {
				event1 = SnapGroupEventUtils.convert((SnapGroupEvent)event);
			}
			else if (event instanceof EventLostEvent) {
				// Event lost is built here so it can carry the box serial
				event1 = new XIVEventLostBulkEvent(this.boxSerial, new XIVEventLostEvent(this.boxSerial));
			}
			else if (event instanceof MirrorEvent) {
				event1 = MirrorEventUtils.convert((MirrorEvent)event);
			}
			else if (event instanceof NodeConnectionEvent) {
				event1 = ConnectionEventUtils.convert((NodeConnectionEvent)event);
			}
			else if (event instanceof TargetConnectivityEvent) {
				// Target connectivity changes are handled directly through state checks and are
				// never posted as server events.
				handleTargetConnectivityEvent((TargetConnectivityEvent)event);
				continue;
			}
			else if (event instanceof QuorumWitnessEvent) {
				// Unlike the target connectivity branch, this one does not continue. event1 is
				// still null at this point, though, so nothing is posted for a quorum witness
				// event.
				handleQuorumWitnessEvent();
			}
			if (event1 != null) {
				Log.debug(this, METHOD, "Posting " + event1);
				EventService.postEvent(event1);
			}
		}
		// A failed refresh is logged and swallowed. Events already posted in this batch stay
		// posted, and the listener returns normally to the event service.
		if (refreshConfigNeeded) {
			try {
				Log.debug(this, METHOD, "Moved events processed -- refresh config for " + this.boxID);
				CSM.getXivHwMgr().refreshStorageSystemConfig(this.boxID);
			}
			catch (CSMException csmEx) {
				Log.exception(this, METHOD, csmEx);
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * Runs state checks only on drivers that involve both this box and the box at the other end of
	 * the connection. The local product ID is reused to build the target box's element ID. If
	 * reading it fails, both IDs are built from a null product ID.
	 */
	protected void handleTargetConnectivityEvent(TargetConnectivityEvent event) {
		final String METHOD = "handleTargetConnectivityEvent";
		Log.entry(this, METHOD, event);
		String productID = null;
		try {
		    productID = this.xivClient.getProductID();
		}
		catch (Exception e) {
		    Log.exception(this, METHOD, e);
		}
	    // The target's system name is turned into a serial through the fallback chain in
	    // getTargetBoxSerial, which can return the name itself when no serial is found.
	    String targetSerial = getTargetBoxSerial(event.getTarget().getName());
	    String targetElementID = XIVElementCreator.buildBoxElementID(targetSerial, productID);

	    Set<DriverLocal> affectedDrivers = DriverFinder.findDrivers(this.boxID);
	    // retainAll keeps only the drivers found for both element IDs. For example, drivers {A, B,
	    // C} on this box and {B, D} on the target leave {B}. The set returned for this box is
	    // modified in place.
	    affectedDrivers.retainAll(DriverFinder.findDrivers(targetElementID));

	    if (!affectedDrivers.isEmpty()) {
	        StateCheckRunner.getInstance().runStateChecks(affectedDrivers);
	    }
	    else {
	        Log.debug(this, METHOD, "No drivers are affected");
	    }
	    Log.exit(this, METHOD, event);
	}

	/**
	 * Runs state checks on every driver that references this box. The method takes no event
	 * argument, so there is no filtering by a partner box.
	 */
	protected void handleQuorumWitnessEvent() {
		final String METHOD = "handleQuorumWitnessEvent";
		Log.entry(this, METHOD, "handle a quorom witness event on box " + this.boxID);

	    Set<DriverLocal> affectedDrivers = DriverFinder.findDrivers(this.boxID);

	    if (!affectedDrivers.isEmpty()) {
	        StateCheckRunner.getInstance().runStateChecks(affectedDrivers);
	    }
	    else {
	        Log.debug(this, METHOD, "No drivers are affected");
	    }
	    Log.exit(this, METHOD);
	}
	/**
	 * Adding volumes to a group is delegated to an executor built with this client, the cached
	 * consistency group service and the group. The executor's result is returned unchanged.
	 */
	public CommandResult addVolumes(XIVConsistencyGroup group,
			Collection<String> volumes) {
		final String METHOD = "addVolumes";
		Log.entry(this, METHOD, group);
		ConsistencyGroupService service = getConsistencyGroupService();
		AddVolumeMemberExecutor executor = new AddVolumeMemberExecutor(this, service, group);
		CommandResult result = executor.execute(volumes);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * The pool name goes to the executor's constructor, and only the group's name is passed to
	 * execute.
	 */
	public CommandResult createConsistencyGroup(XIVConsistencyGroup group,
			String poolName) {
		final String METHOD = "createConsistencyGroup";
		Log.entry(this, METHOD, group);
		ConsistencyGroupService service = getConsistencyGroupService();
		ConsistencyGroupCreator cgCreator = new ConsistencyGroupCreator(this, service, poolName);
		CommandResult result = cgCreator.execute(group.getCGroupName());
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Shorthand for the special-inserts variant with null inserts. A command failure then gets the
	 * default inserts: the box display name and the hardware result code.
	 */
	public CommandResult handleXIVException(XIVException xivEx, String msgKey) {
	    return handleXIVExceptionSpecialInserts(xivEx, msgKey, null);
	}
	/**
	 * Maps an exception to a result by its type, tested in this order: timeout, command failure,
	 * I/O failure, authentication failure, HA mismatch, then anything else. Only a command failure
	 * uses msgKey and the caller's inserts. Every other type has a fixed message key, which also
	 * becomes the string return code.
	 */
	public CommandResult handleXIVExceptionSpecialInserts(XIVException xivEx, String msgKey, String[] inserts) {
	    // Timeout is tested before the display name is built. A timeout result therefore never
	    // triggers the catalog lookups in resetBoxIDandName, and it carries the raw box ID
	    // together with the timeout in milliseconds.
	    if (xivEx instanceof XIVTimeoutException) {
	        String timeoutDuration = Long.toString(((XIVTimeoutException)xivEx).getTimeoutInMillis());
	        CommandResult r = new CommandResult("IWNH1003E", new String[] { timeoutDuration, this.boxID });
	        r.setStringReturnCode("IWNH1003E");
	        return r;
	    }
	    String boxIDandName = getBoxIDAndName();
		// For a command failure, the string return code is the hardware's result string rather
		// than a message key. Callers can compare it with hardware codes such as
		// CONS_GROUP_DOES_NOT_EXIST.
		if (xivEx instanceof XIVCommandException) {
			String resultCode = ((XIVCommandException)xivEx).getCommandResult();
	        CommandResult result;
	        // Null inserts select the default pair. Non-null inserts replace that pair entirely,
	        // as queryTimeForXIV does with its message and method name.
	        if (inserts == null) {
	        	result = new CommandResult(msgKey, new String[] { boxIDandName, resultCode });
	        } else {
	        	result = new CommandResult(msgKey, inserts);
	        }
			result.setStringReturnCode(resultCode);
			return result;
		}
		else if (xivEx instanceof XIVIOException) {
			CommandResult result = new CommandResult("IWNH1750E", new String[] { boxIDandName });
			result.setStringReturnCode("IWNH1750E");
			return result;
		}
		else if (xivEx instanceof XIVAuthenticationFailedException) {
		    CommandResult result = new CommandResult("IWNH1751E", new String[] { boxIDandName });
		    result.setStringReturnCode("IWNH1751E");
		    return result;
		}
        else if (xivEx instanceof XIVHaMismatchException) {
            XIVHaMismatchException mmEx = (XIVHaMismatchException)xivEx;
            // The inserts here are the source and target names carried by the mismatch exception,
            // not this box's display name.
            CommandResult result = new CommandResult("IWNH1696E", new String[] { mmEx.getSrcName(), mmEx.getTgtName() });
            result.setStringReturnCode("IWNH1696E");
            return result;
        }
		else {
			// Fallback for any other library exception type. It reports the exception message and
			// the name handleXIVException as inserts.
			CommandResult result = new CommandResult("IWNH9999E", new String[] { xivEx.getMessage(), "handleXIVException" } );
			result.setStringReturnCode("IWNH9999E");
			return result;
		}
	}
	
	public CommandResult deleteConsistencyGroup(XIVConsistencyGroup group) {
		final String METHOD = "deleteConsistencyGroup";
		Log.entry(this, METHOD, group);
		ConsistencyGroupService consistencyGroupService = getConsistencyGroupService();
		ConsistencyGroupDeleter deleter = new ConsistencyGroupDeleter(this, consistencyGroupService);
		CommandResult result = deleter.execute(group);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Looks the group up by name on the hardware and converts the first match, using the input
	 * group's system name. An empty answer gives IWNH1642E naming the group. No exception escapes,
	 * because the last catch takes any Exception.
	 */
	public QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group) {
		final String METHOD = "queryConsistencyGroup";
		Log.entry(this, METHOD, group);
		QueryConsistencyGroupResult cmdResult;
		try {
			// The service is fetched straight from xivClient here rather than through the cached
			// getter.
			ConsistencyGroupService consistencyGroupService = xivClient.getConsistencyGroupService();
			Collection<ConsistencyGroup> consistencyGroups = consistencyGroupService.getConsistencyGroups(group.getCGroupName());
			if (consistencyGroups.isEmpty()) {
			    cmdResult = new QueryConsistencyGroupResult("IWNH1642E", new String[] { group.getCGroupName() });
			}
			else {
			    ConsistencyGroupConverter converter = new ConsistencyGroupConverter();
	            ConsistencyGroup cg = consistencyGroups.iterator().next();
	            XIVConsistencyGroup returnedGroup = converter.convert(group.getSystemName(), cg);
			    cmdResult = new QueryConsistencyGroupResult(returnedGroup);
			}
		} 
		catch(XIVException xivEx) {
			Log.exception(this, METHOD, xivEx);
			// The library failure is mapped with handleXIVException and copied into a query
			// result. Only the message key and inserts are carried over; the string return code is
			// not.
			CommandResult tempResult = handleXIVException(xivEx, "IWNH1644E");
			cmdResult = new QueryConsistencyGroupResult(tempResult.getMsgKey(), tempResult.getInserts());	
		}
		catch (Exception ex) {
        	Log.exception(this, METHOD, ex);
        	// The field is read directly after making sure it is set, so the insert is the cached
        	// display text from resetBoxIDandName.
        	setBoxIDandNameIfNeeded();
        	cmdResult = new QueryConsistencyGroupResult("IWNH1644E", new String[] { this.boxIDandName, ex.getMessage() });
		}
		Log.exit(this, METHOD, cmdResult.getMsgKey());
		return cmdResult;
	}

	/**
	 * Lists every consistency group on the box and converts them using the caller's serial. Any
	 * failure, whether from the library or not, sets IWNH1644E with the display name and the
	 * exception message, and the group list is never set.
	 */
	public XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial) {
		final String METHOD = "queryConsistencyGroups";
		Log.entry(this, METHOD);
		XIVQueryConsistencyGroupsResults hwResults = new XIVQueryConsistencyGroupsResults();
		try {
			ConsistencyGroupService consistencyGroupService = xivClient.getConsistencyGroupService();
			Collection<ConsistencyGroup> consistencyGroups = consistencyGroupService.getConsistencyGroups();
			ConsistencyGroupConverter converter = new ConsistencyGroupConverter();
			hwResults.setConsistencyGroups(converter.convert(serial, consistencyGroups));
		} 
		catch (Exception e) {
			Log.exception(this, METHOD, e);
			hwResults.setMsgKey("IWNH1644E");
			setBoxIDandNameIfNeeded();
			hwResults.setInserts(new String[] { this.boxIDandName, e.getMessage() } );
		}
		Log.exit(this, METHOD, hwResults.getMsgKey());
		return hwResults;

	}
	
	/**
	 * Wraps the name in a consistency group scope, so queryMirror asks only for mirrors of that
	 * group.
	 */
	public XIVQueryMirrorResult queryConsistencyGroupMirror(String group) {
		final String METHOD = "queryConsistencyGroupMirror";
		Log.entry(this, METHOD, group);
		XIVQueryMirrorResult result = queryMirror(new ConsistencyGroupScope(group));
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Wraps the name in a volume scope, so queryMirror asks only for mirrors of that volume.
	 */
	public XIVQueryMirrorResult queryVolumeMirror(String volume) {
		final String METHOD = "queryVolumeMirror";
		Log.entry(this, METHOD, volume);
		XIVQueryMirrorResult result = queryMirror(new VolumeScope(volume));
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Fetches the mirror statuses for one scope and converts each one. A null collection returns
	 * the new result untouched, and an empty one leaves the mirror list unset, so callers must
	 * accept a successful result with no list. Only XIVException is caught here; runtime
	 * exceptions reach the caller.
	 */
	protected XIVQueryMirrorResult queryMirror(MirrorScope scope) {
		final String METHOD = "queryMirror";
		Log.entry(this, METHOD, scope.getTag() + "=" + scope.getName());
		XIVQueryMirrorResult hwResults = new XIVQueryMirrorResult();
		try {
			RemoteMirroringService remoteMirroringService = xivClient.getRemoteMirroringService();
			Collection<MirrorStatus> mirrorStatus = remoteMirroringService.getMirror(scope);
			if (mirrorStatus == null) {
				Log.exit(this, METHOD, hwResults.getMsgKey());
				return hwResults; 
			}
			ArrayList<XIVMirror> mirrorList = new ArrayList<XIVMirror>();
            MirrorConverter converter = new MirrorConverter();
			for (MirrorStatus ms : mirrorStatus) {
			    mirrorList.add(converter.convert(ms));
			}
			if (!mirrorList.isEmpty()) {
				hwResults.setMirrorList(mirrorList.toArray(new XIVMirror[mirrorList.size()]));
			}
		} catch (XIVException e) {
			Log.exception(this, METHOD, e);
			hwResults.setMsgKey("IWNH1644E");
			setBoxIDandNameIfNeeded();
			hwResults.setInserts(new String[] { this.boxIDandName, e.getMessage() } );
		}
		Log.exit(this, METHOD, hwResults.getMsgKey());
		return hwResults;
	}

    /**
     * Same shape as queryMirror, but it asks for the HA status of the scope. It stores a single
     * converted mirror with setMirror rather than a list, and it uses the HA conversion.
     */
    protected XIVQueryMirrorResult queryHaStatus(MirrorScope scope) {
        final String METHOD = "queryMirror";
        Log.entry(this, METHOD, scope.getTag() + "=" + scope.getName());
        XIVQueryMirrorResult hwResults = new XIVQueryMirrorResult();
        try {
            RemoteMirroringService remoteMirroringService = xivClient.getRemoteMirroringService();
            HaStatus HaStatus = remoteMirroringService.getHaStatus(scope);
            MirrorConverter converter = new MirrorConverter();
            hwResults.setMirror(converter.convertHa(HaStatus));
        } catch (XIVException e) {
            Log.exception(this, METHOD, e);
            hwResults.setMsgKey("IWNH1644E");
            setBoxIDandNameIfNeeded();
            hwResults.setInserts(new String[] { this.boxIDandName, e.getMessage() } );
        }
        Log.exit(this, METHOD, hwResults.getMsgKey());
        return hwResults;
    }

	/**
	 * Lists the volumes that belong to the group, searching by the group's name.
	 */
	public XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group) {
		final String METHOD = "queryVolumes(XIVConsistencyGroup)";
		Log.entry(this, METHOD, group);
		XIVQueryVolumeResult result = queryVolumesByScope(VolumeListSearchType.CG, group.getCGroupName());
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Fetches the volumes that match a search type and name, converts each one, and stores them
	 * together with the box's product ID. A library failure becomes IWNH1646E through
	 * handleXIVException. Any other exception becomes IWNH9999E, with this method's name as an
	 * insert.
	 */
	protected XIVQueryVolumeResult queryVolumesByScope(VolumeListSearchType type, String name) {
		final String METHOD = "queryVolumesByScope";
		Log.entry(this, METHOD, type, name);
		XIVQueryVolumeResult result = new XIVQueryVolumeResult(this.boxSerial);
		try {
			VolumeService volumeService = getVolumeService();
			Collection<Volume> volumes = volumeService.getVolumes(type, name);
			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(volumes.size());
            VolumeConverter converter = new VolumeConverter();
			for (Volume volume : volumes) {
			    XIVVolume xivVolume = converter.convert(volume);
				xivVolumes.add(xivVolume);
			}
			result.setVolumes(xivVolumes, this.xivClient.getProductID());
		} 
		catch(XIVException xive) {
			Log.exception(this, METHOD, xive);
			CommandResult exceptionResult = handleXIVException(xive, "IWNH1646E");
			result.setMsgKey(exceptionResult.getMsgKey());
			result.setInserts(exceptionResult.getInserts());
		} 
		catch (Exception e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[] { e.getMessage(), "queryVolumesByScope" });
		}
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Same conversion and error handling as queryVolumesByScope, but over every volume on the box.
	 * The only difference in errors is that the IWNH9999E insert names queryVolumes.
	 */
	public XIVQueryVolumeResult queryVolumes() {
		final String METHOD = "queryVolumes()";
		Log.entry(this, METHOD);
		XIVQueryVolumeResult result = new XIVQueryVolumeResult(this.boxSerial);
		try {
			VolumeService volumeService = getVolumeService();
			Collection<Volume> volumes = volumeService.getVolumes();
			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(volumes.size());
            VolumeConverter converter = new VolumeConverter();
			for (Volume volume : volumes) {
			    XIVVolume xivVolume = converter.convert(volume);
				xivVolumes.add(xivVolume);
			}
			result.setVolumes(xivVolumes, this.xivClient.getProductID());
		} 
		catch(XIVException xive) {
			Log.exception(this, METHOD, xive);
			CommandResult exceptionResult = handleXIVException(xive, "IWNH1646E");
			result.setMsgKey(exceptionResult.getMsgKey());
			result.setInserts(exceptionResult.getInserts());
		} 
		catch (Exception e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[] { e.getMessage(), "queryVolumes" });
		}
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Pool search reuses queryVolumesByScope with the POOL search type.
	 */
	public XIVQueryVolumeResult queryVolumesByPool(String poolName) {
		final String METHOD = "queryVolumesByPool(String)";
		Log.entry(this, METHOD, poolName);
		XIVQueryVolumeResult result = queryVolumesByScope(VolumeListSearchType.POOL, poolName);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Removing members is delegated to the remove executor. It is built like the add executor,
	 * with this client, the cached service and the group.
	 */
	public CommandResult removeVolumes(XIVConsistencyGroup group,
			Collection<String> volumes) {
		final String METHOD = "removeVolumes";
		Log.entry(this, METHOD, group);
		ConsistencyGroupService service = getConsistencyGroupService();
		RemoveVolumeMemberExecutor executor = new RemoveVolumeMemberExecutor(this, service, group);
		CommandResult result = executor.execute(volumes);
		Log.exit(this, METHOD, group);
		return result;
	}

	/**
	 * Deletes the named snapshot volumes through a snapshot executor, with the collection passed
	 * as given.
	 */
	public CommandResult deleteSnapshot(Collection<String> volumes) {
		final String METHOD = "deleteSnapshot";
		Log.entry(this, METHOD);
		SnapshotService service = getSnapshotService();
		SnapshotDeleter executor = new SnapshotDeleter(this, service);
		CommandResult result = executor.execute(volumes);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * The new priority is fixed when the executor is constructed, and the snap group is the
	 * execute argument. The renamer and the two-argument restore split their arguments the same
	 * way.
	 */
	public CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup,
			XIVDeletionPriority priority) {
		final String METHOD = "changeDeletionPriority";
		Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDeletionPriorityChanger changer = new SnapGroupDeletionPriorityChanger(this, service, priority);
		CommandResult commandResult = changer.execute(snapGroup);
		Log.exit(this, METHOD, commandResult);
		return commandResult;
	}

	/**
	 * No snap group is given here, so the creator is built without one and executes against the
	 * consistency group.
	 */
	public CommandResult createSnapGroup(XIVConsistencyGroup group) {
		final String METHOD = "createSnapGroup";
		Log.entry(this, METHOD, group);
		SnapGroupService service = getSnapGroupService();
		SnapGroupCreator creator = new SnapGroupCreator(this, service);
		CommandResult result = creator.execute(group);
		Log.exit(this, METHOD, result);
		return result;
	}
	
	/**
	 * This overload passes a preset snap group to the creator's constructor while still executing
	 * against the consistency group.
	 */
	public CommandResult createSnapGroup(XIVConsistencyGroup group,
			XIVSnapGroup snapGroup) {
		final String METHOD = "createSnapGroup";
		Log.entry(this, METHOD, group + ", " + snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupCreator creator = new SnapGroupCreator(this, service, snapGroup);
		CommandResult result = creator.execute(group);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Deletion, disbanding and duplication each build their own executor with this client and the
	 * cached snap group service, and execute it against the snap group.
	 */
	public CommandResult deleteSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "deleteSnapGroup";
		Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDeleter deleter = new SnapGroupDeleter(this, service);
		CommandResult result = deleter.execute(snapGroup);
		Log.exit(this, METHOD, result);
		return result;
	}

	public CommandResult disbandSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "disbandSnapGroup";
		Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDisbander disbander = new SnapGroupDisbander(this, service);
		CommandResult result = disbander.execute(snapGroup);
		Log.exit(this, METHOD, result);
		return result;
	}

	public CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "duplicateSnapGroup";
		Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupDuplicator duplicator = new SnapGroupDuplicator(this, service);
		CommandResult result = duplicator.execute(snapGroup);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Lock the snap group.
	 */
	public CommandResult lockSnapGroup(XIVSnapGroup snapGroup) {
		// Checks before acting. It refreshes the snap group list for the owning consistency group,
		// fails with IWNH1673E if the name is absent, and returns warning IWNH1671W if the group
		// is already locked, in both cases without touching the hardware. Only after these checks
		// is the lock sent and its result string interpreted by processResults.
		final String METHOD = "lockSnapGroup";
		Log.entry(this, METHOD, snapGroup);
		
		// A failed query is returned as it is, since the query result is itself a command result
		// carrying the key, inserts and return code.
		XIVQuerySnapGroupResult queryResult = querySnapGroups(snapGroup.getConsistencyGroup());
		if (!queryResult.isSuccessful()){
			Log.exit(this, METHOD, queryResult.getMsgKey());
			return queryResult;
		}
		
		if (!snapGroupExist(queryResult, snapGroup)){
			setBoxIDandNameIfNeeded();
			CommandResult commandResult = new CommandResult("IWNH1673E", new String[] {this.boxIDandName});
			Log.exit(this, METHOD, commandResult.getMsgKey());
			return commandResult;
		}
		if (isSnapGroupLocked(queryResult, snapGroup)){
			setBoxIDandNameIfNeeded();
			CommandResult commandResult = new CommandResult("IWNH1671W", new String[] {this.boxIDandName});
			Log.exit(this, METHOD, commandResult.getMsgKey());
			return commandResult;
		}
		
		CommandResult commandResult;
		try {
			String hwResult = getSnapGroupService().lockSnapGroup(snapGroup.getName());
			commandResult = processResults(hwResult, "IWNH1668E");
		} catch(XIVException ex) {
			Log.exception(this, METHOD, ex);
			commandResult = handleXIVException(ex, "IWNH1668E");
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			commandResult = new CommandResult("IWNH9999E", new String[] { e.getMessage(), "lockSnapGroup" });
		}
		// The cached snap groups for the consistency group are expired after every lock attempt,
		// whether it succeeded or failed. The early returns above skip this step, because they
		// made no hardware change.
		Repository.xiv.expireSnapGroups(snapGroup.getConsistencyGroup());
		Log.exit(this, METHOD, commandResult.getMsgKey());
		return commandResult;
	}

	/**
	 * Overwriting uses its own executor, built with this client and the cached snap group service.
	 */
	public CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup) {
		final String METHOD = "overwriteSnapGroup";
		Log.entry(this, METHOD, snapGroup);
		SnapGroupService service = getSnapGroupService();
		SnapGroupOverwriter overwriter = new SnapGroupOverwriter(this, service);
		CommandResult result = overwriter.execute(snapGroup);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Lists the snap groups of a consistency group and converts each one with that group, so the
	 * results point back to it. If the hardware reports that the group name does not exist, one
	 * retry is made under the name found by the group's hardware ID. A failure of the retry is not
	 * retried again.
	 */
	public XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group) {
		final String METHOD = "querySnapGroups";
		Log.entry(this, METHOD, group);
		XIVQuerySnapGroupResult result = new XIVQuerySnapGroupResult();
		try {
			SnapGroupService snapGroupService = getSnapGroupService();
			Collection<SnapGroup> snapGroups = null;	
			try {
			    snapGroups = snapGroupService.getSnapGroups(SnapGroupListSearchType.CG, group.getCGroupName());
			}
			catch (XIVCommandException commandEx) {
			    // Only this hardware result code triggers the ID lookup. Every other command
			    // failure is rethrown to the outer catch, and so is the original exception when no
			    // group with the same ID is found.
			    if ("CONS_GROUP_DOES_NOT_EXIST".equals(commandEx.getCommandResult())) {
			        XIVConsistencyGroup updatedGroup = findConsistencyGroupByID(group);
			        if (updatedGroup == null) {
			            throw commandEx;
			        }
			        // Reassigning the parameter makes the converter below link the snap groups to
			        // the renamed group rather than the one the caller passed.
			        group = updatedGroup;
                    Log.debug(this, METHOD, "Consistency group name changed to " + group.getCGroupName());
			        snapGroups = snapGroupService.getSnapGroups(SnapGroupListSearchType.CG, group.getCGroupName());
			    }
			    else {
			        throw commandEx;
			    }
			}
            ArrayList<XIVSnapGroup> xivSnapGroups = new ArrayList<XIVSnapGroup>(snapGroups.size());
            SnapGroupConverter converter = new SnapGroupConverter();
            for (SnapGroup sg : snapGroups) {
                XIVSnapGroup xsg = converter.convert(sg, group);
                xivSnapGroups.add(xsg);
            }
            result.setSnapGroups(xivSnapGroups);
		}
		catch(XIVException xive) {
			Log.exception(this, METHOD, xive);
        	// Library failures keep the string return code from handleXIVException. A caller can
        	// therefore read the hardware result code, for example CONS_GROUP_DOES_NOT_EXIST when
        	// the retry also fails.
        	CommandResult res = handleXIVException(xive, "IWNH1002E"); 
        	result.setMsgKey(res.getMsgKey());
        	result.setInserts(res.getInserts());
        	result.setStringReturnCode(res.getStringReturnCode());
      	}
        catch (Throwable t) {
        	Log.exception(this, METHOD, t);
        	result.setMsgKey("IWNH9999E");
        	result.setInserts(new String[] { t.getMessage(), "querySnapGroup"} ); 
        }
        Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}
	
	/**
	 * Lists the snapshots of one volume and converts each to an XIVVolume. Error handling matches
	 * querySnapGroups, without the rename retry.
	 */
	public XIVQuerySnapshotResult querySnapshots(String volumeName) {
		final String METHOD = "querySnapShots";
		Log.entry(this, METHOD, volumeName);
		XIVQuerySnapshotResult result = new XIVQuerySnapshotResult();
		try {
			SnapshotService snapshotService = getSnapshotService();
			Collection<Snapshot> snapshots = null;	

			snapshots = snapshotService.getSnapshots(volumeName);
			
			ArrayList<XIVVolume> xivVolumes = new ArrayList<XIVVolume>(snapshots.size());
			SnapshotConverter converter = new SnapshotConverter();
			for (Snapshot snapshot : snapshots) {
			    XIVVolume xivVolume = converter.convert(snapshot);
				xivVolumes.add(xivVolume);
			}
			
			result.setSnapshots(xivVolumes);
		}
		catch(XIVException xive) {
			Log.exception(this, METHOD, xive);
			CommandResult res = handleXIVException(xive, "IWNH1002E"); 
			result.setMsgKey(res.getMsgKey());
			result.setInserts(res.getInserts());
			result.setStringReturnCode(res.getStringReturnCode());
		}
		catch (Throwable t) {
			Log.exception(this, METHOD, t);
			result.setMsgKey("IWNH9999E");
			result.setInserts(new String[] { t.getMessage(), "querySnapshots"} ); 
		}
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}

	/**
	 * Queries the consistency groups of this box and returns the one whose hardware ID
	 * matches the ID of the input group. Returns null if there is no group, the group has
	 * no ID, or no match is found.
	 */
	protected XIVConsistencyGroup findConsistencyGroupByID(XIVConsistencyGroup group) throws XIVException{
	    // A group ID of "-1" is treated as unset. The full group list is queried fresh on each
	    // call. A failed query shows up only in the message key logged here, and the lookup result
	    // is returned as it is.
	    final String METHOD = "findConsistencyGroupByID";
	    Log.entry(this, METHOD, group);
        if (group == null) {
            Log.exit(this, METHOD, "No group specified");
            return null;
        }
        if ("-1".equals(group.getCgID())) {
            Log.exit(this, METHOD, "Consistency group id is not specified");
            return null;
        }
        XIVQueryConsistencyGroupsResults queryResults = queryConsistencyGroups(this.boxSerial);
        XIVConsistencyGroup cg = queryResults.getConsistencyGroupByHwCGID(group.getCgID());
        Log.exit(this, METHOD, "QueryResult: " + queryResults.getMsgKey() + ", Found cg: " + cg);
        return cg;
	}
	
	/**
	 * The new name is fixed when the renamer is constructed, and the snap group to rename is the
	 * execute argument.
	 */
	public CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName) {
		final String METHOD = "renameSnapGroup";
		Log.entry(this, METHOD, snapGroup, newName);
		SnapGroupService service = getSnapGroupService();
		SnapGroupRenamer renamer = new SnapGroupRenamer(this, service, newName);
		CommandResult result = renamer.execute(snapGroup);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Restores a snap group without naming a target; the restorer is built with only this client
	 * and the service.
	 */
	public CommandResult restoreSnapGroup(XIVSnapGroup group) {
		final String METHOD = "restoreSnapGroup";
		Log.entry(this, METHOD, group);
		SnapGroupService service = getSnapGroupService();
		SnapGroupRestorer restorer = new SnapGroupRestorer(this, service);
		CommandResult result = restorer.execute(group);
		Log.exit(this, METHOD, result);
		return result;
	}

    /**
     * The target snap group goes to the restorer's constructor, and the source is the execute
     * argument.
     */
    public CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target) {
        final String METHOD = "restoreSnapGroup";
        Log.entry(this, METHOD, source, target);
        SnapGroupService service = getSnapGroupService();
        SnapGroupRestorer restorer = new SnapGroupRestorer(this, service, target);
        CommandResult result = restorer.execute(source);
        Log.exit(this, METHOD, result);
        return result;
    }

	/**
	 * Unlock the snap group.
	 */
	public CommandResult unlockSnapGroup(XIVSnapGroup snapGroup) {
		// Works like lockSnapGroup, with the same existence check and IWNH1673E. The lock test is
		// inverted, so it returns warning IWNH1672W, without a hardware call, when the group is
		// not locked.
		final String METHOD = "unlockSnapGroup";
		Log.entry(this, METHOD, snapGroup);

		XIVQuerySnapGroupResult queryResult = querySnapGroups(snapGroup.getConsistencyGroup());
		if (!queryResult.isSuccessful()){
			Log.exit(this, METHOD, queryResult.getMsgKey());
			return queryResult;
		}

		if (!snapGroupExist(queryResult, snapGroup)){
			setBoxIDandNameIfNeeded();
			CommandResult commandResult = new CommandResult("IWNH1673E", new String[] {this.boxIDandName});
			Log.exit(this, METHOD, commandResult.getMsgKey());
			return commandResult;
		}
		if (!isSnapGroupLocked(queryResult, snapGroup)){
			setBoxIDandNameIfNeeded();
			CommandResult commandResult = new CommandResult("IWNH1672W", new String[] {this.boxIDandName});
			Log.exit(this, METHOD, commandResult.getMsgKey());
			return commandResult;
		}
		
		CommandResult commandResult;
		try {
			String hwResult = getSnapGroupService().unlockSnapGroup(snapGroup.getName());
			commandResult = processResults(hwResult, "IWNH1669E");
		} catch(XIVException ex) {
			Log.exception(this, METHOD, ex);
			commandResult = handleXIVException(ex, "IWNH1669E");
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			commandResult = new CommandResult("IWNH9999E", new String[] { e.getMessage(), "unlockSnapGroup" });
		}
		// The cache is expired after every unlock attempt that reached the hardware, just as in
		// lockSnapGroup.
		Repository.xiv.expireSnapGroups(snapGroup.getConsistencyGroup());
		Log.exit(this, METHOD, commandResult.getMsgKey());
		return commandResult;
	}

	/**
	 * Activate mirroring of the CG.
	 */
    public CommandResult activateConsistencyGroupMirror(String group, String target) {
        // The batch path returns one aggregate result whose per-item results are in
        // getTheResults(), so with a single scope the first entry belongs to this group. The cast
        // to MirrorScope makes singleton produce a Collection<MirrorScope>, which the batch method
        // accepts.
        CommandResult cmdResult = activateMirrors(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), target);
        return cmdResult.getTheResults()[0];
    }

    /**
     * Activate mirroring of the volume.
     */
    public CommandResult activateVolumeMirror(String volName, String target) {
        CommandResult cmdResult = activateMirrors(Collections.singleton((MirrorScope)new VolumeScope(volName)), target);
        return cmdResult.getTheResults()[0];
    }

    /**
     * All mirror activation goes through this method. The target name goes to the executor's
     * constructor, so a single call activates every scope against the same target.
     */
    protected CommandResult activateMirrors(Collection<MirrorScope> mirrors, String target) {
        final String METHOD = "activateMirror";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        MirrorActivator activator = new MirrorActivator(this, service, target);
        CommandResult result = activator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
    }

    /**
     * Each name becomes a volume scope, in the collection's iteration order. The aggregate result
     * is returned without unwrapping, so callers read the per-volume results themselves.
     */
    @Override
    public CommandResult activateVolumeMirrors(Collection<String> volumeNames, String target) {
        ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            scopes.add(new VolumeScope(v));
        }
        return activateMirrors(scopes, target);
    }

    /**
	 * Create a CG mirror relationship between source and target.
	 */
    public CommandResult createConsistencyGroupMirror(String source, String target, String targetBox) {
        // Creates a consistency group mirror with the three-argument mirror constructor. This path
        // sets no sync type, RPO, schedules or init type, unlike the other create paths.
        CommandResult result = createMirrors(Collections.singleton((Mirror)new ConsistencyGroupMirror(targetBox, source, target)));
        return result.getTheResults()[0];
	}

    /**
     * Shorthand for the seven-argument form with multisite set to false.
     */
    public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox,
            int rpo, String primaryScheduleName, String secondaryScheduleName) {
        return createAsyncConsistencyGroupMirror(source, target, targetBox, rpo, 
                primaryScheduleName, secondaryScheduleName, false);
    }

    public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox,
            int rpo, String primaryScheduleName, String secondaryScheduleName, boolean multisite) {
        // The same rpo value fills both RPO arguments, so for example rpo 30 sets both to 30. The
        // sync type on this path is always async_interval.
        CommandResult result = createMirrors(
                Collections.singleton((Mirror)new ConsistencyGroupMirror(targetBox, source, target,
                        SyncType.async_interval, rpo, rpo, primaryScheduleName, secondaryScheduleName, multisite)
        ));
        return result.getTheResults()[0];
    }

	/**
	 * Create a mirror schedule using an {@link Interval}.
	 * 
	 * @param scheduleName
	 *            The schedule name.
	 * @param intervalTime
	 *            The interval time, mapped to an {@link Interval}.
	 * @return The result of the command.
	 */
	public CommandResult createSchedule(String scheduleName, int intervalTime) {
		final String METHOD = "createSchedule";
		Log.entry(this, METHOD, scheduleName, intervalTime);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		// Interval.getInterval turns the integer into the library's interval value before the
		// executor is built; the mapping itself belongs to the library.
		Interval i = Interval.getInterval(intervalTime);
		ScheduleCreator creator = new ScheduleCreator(this, mirrorService, i);
		CommandResult commandResult = creator.execute(scheduleName);
		Log.exit(this, METHOD, commandResult);
		return commandResult;
	}

	/**
	 * Delete the provided schedule.
	 * 
	 * @param scheduleName
	 * @return The result of the command.
	 */
	public CommandResult deleteSchedule(String scheduleName) {
		final String METHOD = "deleteSchedule";
		Log.entry(this, METHOD, scheduleName);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		ScheduleDeleter deleter = new ScheduleDeleter(this, mirrorService);
		CommandResult result = deleter.execute(scheduleName);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Change the provided schedule to a new interval.
	 * 
	 * @param scheduleName
	 *            The schedule name.
	 * @param intervalTime
	 *            The new interval time, mapped to an {@link Interval}.
	 * @return the result of the command.
	 */
	public CommandResult changeScheduleInterval(String scheduleName, int intervalTime) {
		final String METHOD = "changeScheduleInterval";
		Log.entry(this, METHOD, scheduleName, intervalTime);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		Interval i = Interval.getInterval(intervalTime);
		ScheduleIntervalChanger intervalChanger = new ScheduleIntervalChanger(this, mirrorService, i);
		CommandResult result = intervalChanger.execute(scheduleName);
		Log.exit(this, METHOD, result);
		return result;
	}

    /**
     * The two-argument forms pass a null target name to the schedule changer.
     */
    public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule) {
        return changeConsistencyGroupMirrorSchedule(cgName, schedule, null);
    }
	/**
	 * Change the schedule of the provided consistency group.
	 * 
	 * @param cgName
	 *            The consistency group name.
	 * @param schedule
	 *            The new schedule.
	 * @return The result of the command.
	 */
	public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule, String targetName) {
		return changeSchedule(new ConsistencyGroupScope(cgName), schedule, targetName);
	}

    /**
     * Same as the three-argument volume form, but with a null target name.
     */
    public CommandResult changeVolumeMirrorSchedule(String volName, String schedule) {
        return changeSchedule(new VolumeScope(volName), schedule, null);
    }

	/**
	 * Change the schedule of the provided volume.
	 * 
	 * @param volName
	 *            The volume name.
	 * @param schedule
	 *            The new schedule.
	 * @return The result of the command.
	 */
	public CommandResult changeVolumeMirrorSchedule(String volName, String schedule, String targetName) {
		return changeSchedule(new VolumeScope(volName), schedule, targetName);
	}

	/**
	 * Consistency group and volume schedule changes both end here. The new schedule and the
	 * optional target are constructor arguments, and the single scope is the execute argument,
	 * whose result is returned as it is.
	 */
	private CommandResult changeSchedule(MirrorScope scope, String schedule, String targetName) {
		final String METHOD = "changeSchedule";
		Log.entry(this, METHOD, scope, schedule, targetName);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		ScheduleChanger changer = new ScheduleChanger(this, mirrorService, schedule, targetName);
		CommandResult commandResult = changer.execute(scope);
		Log.exit(this, METHOD, commandResult);
		return commandResult;
	}

    public CommandResult changeVolumeMirrorRPO(String volName, int rpo) {
        return changeRPO(new VolumeScope(volName), rpo, null);
    }

	public CommandResult changeVolumeMirrorRPO(String volName, int rpo, String target) {
        return changeRPO(new VolumeScope(volName), rpo, target);
    }

	public CommandResult changeConsistencyGroupRPO(String cgName, int rpo) {
	    return changeRPO(new ConsistencyGroupScope(cgName), rpo, null);
	}
	
	public CommandResult changeConsistencyGroupRPO(String cgName, int rpo, String target) {
        return changeRPO(new ConsistencyGroupScope(cgName), rpo, target);
    }

	/**
	 * Shared by the four RPO methods; the overloads without a target pass null. The RPO is passed
	 * to the executor unchanged.
	 */
	private CommandResult changeRPO(MirrorScope scope, int rpo, String target) {
		final String METHOD = "changeRPO";
		Log.entry(this, METHOD, scope, rpo, target);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		RPOChanger rpoChanger = new RPOChanger(this, mirrorService, rpo, target);
		CommandResult result = rpoChanger.execute(scope);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Create a volume mirror relationship between source and target.
	 */
    public CommandResult createVolumeMirror(String source, String target, String targetBox) {
        // The init type is read from the server configuration key, with the library default's
        // string form as the fallback, and parsed back with InitType.getInitTypeFromString. The
        // key is looked up on every call, so each mirror creation uses the value current at that
        // moment.
        String initTypeStr = CSMConfiguration.get("com.ibm.csm.server.xiv.default.inittype", 
                InitType.defaultInitType.toString());
        InitType initType = InitType.getInitTypeFromString(initTypeStr);
        CommandResult result = createMirrors(Collections.singleton((Mirror)new VolumeMirror(targetBox, source, target, initType)));
        return result.getTheResults()[0];
	}
    
    /**
     * Every non-hyperswap mirror creation goes through this method. The mirror objects already
     * carry the target box, the names and the settings, so the executor needs only this client and
     * the service.
     */
    protected CommandResult createMirrors(Collection<Mirror> mirrors) {
        final String METHOD = "createMirrors";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService mirrorService = getRemoteMirrorService();
        MirrorCreator creator = new MirrorCreator(this, mirrorService);
        CommandResult result = creator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;        
    }

	/**
	 * Pairs sources with targets by walking both iterators together, so the first source mirrors
	 * to the first target and so on. For example, sources [v1, v2] and targets [t1, t2] give v1 to
	 * t1 and v2 to t2. Callers therefore need collections with a defined order.
	 */
	public CommandResult createVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox) {
		ArrayList<Mirror> mirrors = new ArrayList<Mirror>(source.size());
		// Unequal sizes throw IllegalArgumentException before any mirror is built or sent to the
		// hardware.
		if (source.size() != target.size()) {
			throw new IllegalArgumentException("Mismatch between source and target size. source: " + source.size() + ", target: " + target.size());
		}
		String initTypeStr = CSMConfiguration.get("com.ibm.csm.server.xiv.default.inittype", 
	            InitType.defaultInitType.toString());

		InitType initType = InitType.getInitTypeFromString(initTypeStr);
		Iterator<String> srcItr = source.iterator();
		Iterator<String> tgtItr = target.iterator();
		while(srcItr.hasNext() && tgtItr.hasNext()) {
			mirrors.add(new VolumeMirror(targetBox, srcItr.next(), tgtItr.next(), initType));
		}
		return createMirrors(mirrors);
	}

    public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox,
        		int rpo, String sourceScheduleName, String targetScheduleName) {
        return createAsyncVolumeMirrors(source, target, targetBox, rpo, sourceScheduleName, targetScheduleName, false);
    }

	/**
	 * Create one or more asynchronous volume mirrors.
	 */
    public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox,
    		int rpo, String sourceScheduleName, String targetScheduleName, boolean multisite) {
    	// Uses the same pairing and size check as createVolumeMirrors. Each mirror is
    	// async_interval, with one rpo for both RPO arguments, the given source and target
    	// schedule names, the multisite flag and the configured init type.
    	ArrayList<Mirror> mirrors = new ArrayList<Mirror>(source.size());
		if (source.size() != target.size()) {
			throw new IllegalArgumentException("Mismatch between source and target size. source: " + source.size() + ", target: " + target.size());
		}
		String initTypeStr = CSMConfiguration.get("com.ibm.csm.server.xiv.default.inittype", 
	            InitType.defaultInitType.toString());

		InitType initType = InitType.getInitTypeFromString(initTypeStr);
		Iterator<String> srcItr = source.iterator();
		Iterator<String> tgtItr = target.iterator();
		while(srcItr.hasNext() && tgtItr.hasNext()) {
			String s = srcItr.next();
			String t = tgtItr.next();
			mirrors.add(new VolumeMirror(targetBox, s, t, SyncType.async_interval, rpo, rpo,
					sourceScheduleName, targetScheduleName, multisite, 
					initType));
		}
		return createMirrors(mirrors);
	}

	/**
	 * Deactivate the consistency group mirror.
	 */
	public CommandResult deactivateConsistencyGroupMirror(String group, String target) {
		// Unlike most single-item wrappers, this one passes a single scope to the executor's
		// single-item execute. It returns that result directly, with no unwrapping from an
		// aggregate.
		final String METHOD = "deactivateCGMirror";
		Log.entry(this, METHOD, group);
		RemoteMirroringService service = getRemoteMirrorService();
		MirrorDeactivator deactivator = new MirrorDeactivator(this, service, target);
		CommandResult result = deactivator.execute(new ConsistencyGroupScope(group));
		Log.exit(this, METHOD, result);
		return result;
	}
	
	/**
	 * Goes through the batch method and returns the first per-item result, which belongs to this
	 * volume.
	 */
	public CommandResult deactivateVolumeMirror(String volName, String target) {
		CommandResult cmdResult = deactivateVolumeMirrors(Collections.singleton(volName), target);
		return cmdResult.getTheResults()[0];
	}
	
	public CommandResult deactivateVolumeMirrors(Collection<String> volumeNames, String target) {
		final String METHOD = "deactivateVolumeMirrors";
		Log.entry(this, METHOD, volumeNames);
		RemoteMirroringService service = getRemoteMirrorService();
		MirrorDeactivator deactivator = new MirrorDeactivator(this, service, target);
		Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(
				volumeNames.size());
		for (String name : volumeNames) {
			volumes.add(new VolumeScope(name));
		}
		CommandResult result = deactivator.execute(volumes);
		Log.exit(this, METHOD, result);
		return result;
	}

	public CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role, String target) {
        CommandResult result = changeMirrorRoles(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), role, target);
        return result.getTheResults()[0];
	}
	
	public CommandResult changeVolumeMirrorRole(String volName, XIVMirrorRole role) {
	    CommandResult result = changeMirrorRoles(Collections.singleton((MirrorScope)new VolumeScope(volName)), role, null);
	    return result.getTheResults()[0];
	}
	
	public CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames, XIVMirrorRole role, String target) {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            vols.add(new VolumeScope(v));
        }
        return changeMirrorRoles(vols, role, target);
	}
	
	/**
	 * Role changes for groups and volumes share one executor, with the role and target as
	 * constructor arguments. changeVolumeMirrorRole passes a null target.
	 */
	protected CommandResult changeMirrorRoles(Collection<MirrorScope> mirrors, XIVMirrorRole role, String target) {
        final String METHOD = "changeMirrorRoles";
        Log.entry(this, METHOD, mirrors, role);
        RemoteMirroringService service = getRemoteMirrorService();
        RoleChanger changer = new RoleChanger(this, service, role, target);
        CommandResult result = changer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;	    
	}

	public CommandResult changeConsistencyGroupMirrorDesignation(String group, String target) {
	    CommandResult result = changeDesignations(
	            Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), target);
	    return result.getTheResults()[0];
	}
	
	public CommandResult changeVolumeDesignations(Collection<String> volNames, String target) {
	    Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volNames.size());
	    for (String v : volNames) {
	        vols.add(new VolumeScope(v));
	    }
	    return changeDesignations(vols, target);
	}
	
	/**
	 * Designation changes for groups and volumes share one executor, with the target as a
	 * constructor argument; the aggregate result is returned whole.
	 */
	protected CommandResult changeDesignations(Collection<MirrorScope> mirrors, String target) {
	    final String METHOD = "changeDesignations";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        DesignationChanger changer = new DesignationChanger(this, service, target);
        CommandResult result = changer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
	 * One-volume shorthand: the first entry of the batch result belongs to this volume.
	 */
	public CommandResult formatVolume(String volumeName) {
		CommandResult result = formatVolumes(Collections.singleton(volumeName));
		return result.getTheResults()[0];
	}

	public CommandResult formatVolumes(Collection<String> volumeNames) {
		final String METHOD = "formatVolumes";
		Log.entry(this, METHOD, volumeNames);
		VolumeService service = getVolumeService();
		VolumeFormatter formatter = new VolumeFormatter(this, service);
		CommandResult result = formatter.execute(volumeNames);
		Log.exit(this, METHOD, result);
		return result;
	}

	/**
	 * Returns exactly one relationship per requested source, in the order of sources. It is a live
	 * relationship built from the box's volume mirrors when both the source and the target match
	 * the request, and otherwise a placeholder holding just the requested pair. targets must be at
	 * least as long as sources, since both arrays are indexed by the same position.
	 */
	public RelationshipResult queryRemoteCopyRelationships(XIVVolumeIdentification[] sources,
			XIVVolumeIdentification[] targets) {
		final String METHOD = "queryRemoteCopyRelationships";
		Log.entry(this, METHOD, getBoxIDAndName());
		RelationshipResult relResult = new RelationshipResult();
		// Keyed by source element ID, so a duplicate source keeps the last target. For example,
		// sources [A, A] with targets [X, Y] map A to Y.
		Map<String, String> sourceToTargetMapping = new HashMap<String, String>(sources.length);
		for (int i = 0 ; i < sources.length; i ++) {
			sourceToTargetMapping.put(sources[i].getElementID(), targets[i].getElementID());
		}
		Map<String, XIVContinuousRelationship> sourceToRelationship = new HashMap<String, XIVContinuousRelationship>(sources.length);
		try {
			// All volume mirrors on the box are fetched in one call and filtered locally, rather
			// than querying each requested source.
			Collection<MirrorStatus> mirrors = getRemoteMirrorService().getMirrorsByType(MirrorObject.Volume);
			// Caches the serial for each target name during this call. Many mirrors can share a
			// target, and getTargetBoxSerial may consult the memory map, the hardware and the
			// element catalog.
			Properties targetBoxSerialCache = new Properties();
			for (MirrorStatus m : mirrors) {
				String targetBoxSerial = targetBoxSerialCache.getProperty(m.getTargetName());
				if (targetBoxSerial == null) {
					targetBoxSerial = getTargetBoxSerial(m.getTargetName());
					targetBoxSerialCache.put(m.getTargetName(), targetBoxSerial);
				}
				try {
					// Conversion puts the master side first, so when this box is the slave, the
					// relationship's source is the remote volume. The matching below compares
					// against that source, so requested sources can be on either box.
					XIVContinuousRelationship r = convertMirrorStatusToRelationship(targetBoxSerial, m);
					// Check for the source if it appears as a key in our map
					if (!sourceToTargetMapping.containsKey(r.getSource().getElementID())) {
						continue;
					}
					// If so, check to ensure that the target matches. If so, cache it for building our result
					String targetId = sourceToTargetMapping.get(r.getSource().getElementID());
					if (targetId == null) {
						Log.warning(this, METHOD, "Source id exists as key but no target matched. Skipping relationship");
						continue;
					}
					// Element IDs are compared ignoring case. A mirror whose source matches but
					// whose target differs is dropped, and a later matching mirror replaces an
					// earlier one for the same source.
					if (targetId.equalsIgnoreCase(r.getTarget().getElementID())) {
						sourceToRelationship.put(r.getSource().getElementID(), r);
					}
				}
				catch (VolumeBuildException vbe) {
					// Continue
					Log.exception(this, METHOD, vbe);
				}
			}
		}
		catch (XIVException xive) {
			// A library failure records its key and inserts but still falls through to build
			// placeholders for every source. Callers must check the message key, not just the
			// number of relationships.
			Log.exception(this, METHOD, xive);
			CmdResult r = handleXIVException(xive, "IWNH1002E");
			relResult.setMsgKey(r.getMsgKey());
			relResult.setInserts(r.getInserts());
		}
		ArrayList<XIVContinuousRelationship> relationshipList = new ArrayList<XIVContinuousRelationship>(sources.length);
		for (int i = 0; i < sources.length; i ++) {
			XIVContinuousRelationship rel = sourceToRelationship.get(sources[i].getElementID());
			if (rel == null) {
				Log.debug(this, METHOD, "Could not find relationship for " + sources[i].getElementID() + " -> " + targets[i].getElementID());
				// A placeholder carries only the two requested identifiers, with whatever default
				// state the relationship class gives.
				rel = new XIVContinuousRelationship(sources[i], targets[i]);
			}
			relationshipList.add(rel);
		}
		relResult.setTheRelationships(relationshipList.toArray(new XIVContinuousRelationship[0]));
		Log.exit(this, METHOD);
		return relResult;
	}

    /**
     * Same matching, caching and placeholder rules as queryRemoteCopyRelationships, but over HA
     * statuses. Each HaStatus goes through the same converter, which detects the subtype and uses
     * the HA conversion for its mirror details.
     */
    public RelationshipResult queryHyperswapRelationships(XIVVolumeIdentification[] sources,
            XIVVolumeIdentification[] targets) {
        final String METHOD = "queryHyperswapRelationships";
        Log.entry(this, METHOD, getBoxIDAndName());
        RelationshipResult relResult = new RelationshipResult();
        Map<String, String> sourceToTargetMapping = new HashMap<String, String>(sources.length);
        for (int i = 0 ; i < sources.length; i ++) {
            sourceToTargetMapping.put(sources[i].getElementID(), targets[i].getElementID());
        }

        Map<String, XIVContinuousRelationship> sourceToRelationship = new HashMap<String, XIVContinuousRelationship>(sources.length);
        try {
            Collection<HaStatus> mirrors = getRemoteMirrorService().getHaStatusByType(MirrorObject.Volume);
            Properties targetBoxSerialCache = new Properties();
            for (HaStatus m : mirrors) {
                String targetBoxSerial = targetBoxSerialCache.getProperty(m.getTargetName());
                if (targetBoxSerial == null) {
                    targetBoxSerial = getTargetBoxSerial(m.getTargetName());
                    targetBoxSerialCache.put(m.getTargetName(), targetBoxSerial);
                }
                try {
                    XIVContinuousRelationship r = convertMirrorStatusToRelationship(targetBoxSerial, m);
                    // Check for the source if it appears as a key in our map
                    if (!sourceToTargetMapping.containsKey(r.getSource().getElementID())) {
                        continue;
                    }
                    // If so, check to ensure that the target matches. If so, cache it for building our result
                    String targetId = sourceToTargetMapping.get(r.getSource().getElementID());
                    if (targetId == null) {
                        Log.warning(this, METHOD, "Source id exists as key but no target matched. Skipping relationship");
                        continue;
                    }
                    if (targetId.equalsIgnoreCase(r.getTarget().getElementID())) {
                        sourceToRelationship.put(r.getSource().getElementID(), r);
                    }
                }
                catch (VolumeBuildException vbe) {
                    // Continue
                    Log.exception(this, METHOD, vbe);
                }
            }
        }
        catch (XIVException xive) {
            Log.exception(this, METHOD, xive);
            CmdResult r = handleXIVException(xive, "IWNH1002E");
            relResult.setMsgKey(r.getMsgKey());
            relResult.setInserts(r.getInserts());
        }
        ArrayList<XIVContinuousRelationship> relationshipList = new ArrayList<XIVContinuousRelationship>(sources.length);
        for (int i = 0; i < sources.length; i ++) {
            XIVContinuousRelationship rel = sourceToRelationship.get(sources[i].getElementID());
            if (rel == null) {
                Log.debug(this, METHOD, "Could not find relationship for " + sources[i].getElementID() + " -> " + targets[i].getElementID());
                rel = new XIVContinuousRelationship(sources[i], targets[i]);
            }
            relationshipList.add(rel);
        }
        relResult.setTheRelationships(relationshipList.toArray(new XIVContinuousRelationship[0]));
        Log.exit(this, METHOD);
        return relResult;
    }

	/**
	 * Resolves a remote system name to a serial through four fallbacks, in order: the in-memory
	 * box map, the hardware's connectivity targets, the element catalog by nickname, and finally
	 * the name itself. For example, a name that is absent from the map, has only empty serials
	 * from connectivity and has no catalog element comes back unchanged as the serial.
	 */
	protected String getTargetBoxSerial(String targetName) {
		final String METHOD = "getTargetBoxSerial";
		Log.entry(this, METHOD, targetName);
		String serial = null;
		try {
			XIV target = XIVMemoryMap.getDeviceBySystemName(targetName);
			serial = target.getSerialNumber();
		}
		catch (NotFoundException nfe) {
			Log.warning(this, METHOD, "Target name: " + targetName + " is not found in the XIVMemoryMap, querying the hardware");
			try {
				Collection<ConnectivityTarget> connectivityTargets = this.xivClient.getTargetConnectivityService().getConnectivityTargets(targetName);
				// The first target with a non-empty serial wins; each target skipped before it is
				// logged with all its fields.
				for (ConnectivityTarget ct : connectivityTargets) {
					String tempSerial = ct.getRemoteSystemSerial();
					if (tempSerial != null && !"".equals(tempSerial)) {
						serial = tempSerial;
						break;
					}
					StringBuilder text = new StringBuilder("Connectivity target: ")
						.append("id = ").append(ct.getId()).append(", ")
						.append("targetName = ").append(ct.getTargetName()).append(", ")
						.append("targetID = ").append(ct.getTargetID()).append(", ")
						.append("local IP port = ").append(ct.getLocalIPPort()).append(", ")
						.append("local FC port = ").append(ct.getLocalFCPort()).append(", ")
						.append("remote port address = ").append(ct.getRemotePortAddress()).append(", ")
						.append("remote system version = ").append(ct.getRemoteSystemVersion()).append(", ")
						.append("remote system serial = ").append(ct.getRemoteSystemSerial());
					Log.debug(this, METHOD, "Null or empty serial from connectivity target: " + text.toString());
				}
			}
			catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}
		// Also reached when the map lookup succeeded but returned a null or empty serial, because
		// the test looks at serial rather than at which branch ran.
		if (serial == null || "".equals(serial)) {
			Log.debug(this, METHOD, "Serial still not valid, trying to find in the element catalog now.");
		    Element remoteBoxElement = getElementByNickname(
		            targetName, ECConstants.deviceBoxConstant(), null);
		    if (remoteBoxElement == null) {
		    	Log.debug(this, METHOD, "Remote box is not added to element catalog either.");
		    	serial = targetName;
		    }
		    else {
		    	// The serial is taken from the element ID of the box found by nickname.
		    	serial = XIVElementHelper.getSerialNumberFromID(remoteBoxElement.getElementID());
		    }
		}
		Log.exit(this, METHOD, serial);
		return serial;
	}

	/**
     * Returns the hardware client for the given box serial, or null if the serial is null or empty.
     */
    private IXIVHardwareClient getHWClientBySerial(String boxSerial) {
        if (boxSerial == null || "".equals(boxSerial)) {
            return null;
        }
        XIVManager mgr = CSM.getXivHwMgr();
        IXIVHardwareClient client = mgr.findXIVHardwareClient(boxSerial);
        return client;
    }

    /**
     * Builds a relationship from one mirror status. The local peer becomes a volume element ID on
     * this box, and the remote peer is resolved by getTargetVolumeID. After ordering the pair
     * master first, it copies role, designation, copy type, sync state, progress and connection
     * flags onto the relationship.
     */
    protected XIVContinuousRelationship convertMirrorStatusToRelationship(String targetBoxSerial, MirrorStatus mirror) throws VolumeBuildException {
		final String METHOD = "convertMirrorStatusToRelationship";
		String productID = null;
		try {
		    productID = this.xivClient.getProductID();
		}
		catch (Exception e) {
		    Log.exception(this, METHOD, e);
		}
		// If reading the product ID fails, productID stays null and is passed to the element ID
		// builder as it is.
		XIVVolumeIdentification source = new XIVVolumeIdentification(XIVElementCreator.buildVolumeElementID(this.boxSerial, mirror.getLocalPeerId(), productID), mirror.getLocalPeerName());
		String targetID = getTargetVolumeID(targetBoxSerial, mirror);
		XIVVolumeIdentification target = new XIVVolumeIdentification(targetID, mirror.getRemotePeerName());
		XIVContinuousRelationship rel;
		if (mirror.getCurrentRole() == Role.Slave) {
			// Need to reverse the who's who
			rel = new XIVContinuousRelationship(target, source);
		}
		else {
			rel = new XIVContinuousRelationship(source, target);
		}
        // HaStatus objects arrive here from queryHyperswapRelationships, so the subtype test picks
        // the HA conversion for them and the plain conversion for ordinary mirrors.
        if (mirror instanceof HaStatus) {
            HaStatus haMirror = (HaStatus)mirror;
            rel.setMirror(new MirrorConverter().convertHa(haMirror));
        }
        else {
            rel.setMirror(new MirrorConverter().convert(mirror));
        }
		Log.debug(this, METHOD, "Relationship " + rel.getSource().getElementID() + " -> " + rel.getTarget().getElementID() + " has pair state of: " + mirror.getSyncState().toString());
		// Set all the status info that we can
		switch (mirror.getCurrentRole()) {
			case Master:
				// Role and designation are the ones the local box reports, stored as the source's,
				// even when the pair was reversed above.
				rel.setSourceRole(XIVMirrorRole.Master);
				break;
			case Slave:
				rel.setSourceRole(XIVMirrorRole.Slave);
				break;
			default:
				Log.warning(this, METHOD, "Unknown role: " + mirror.getCurrentRole());
				break;
		}
		switch (mirror.getDesignation()) {
			case Primary:
				rel.setSourceDesignation(XIVDesignation.Primary);
				break;
			case Secondary:
				rel.setSourceDesignation(XIVDesignation.Secondary);
				break;
			default:
				Log.warning(this, METHOD, "Unknown designation: " + mirror.getDesignation());
				break;
		}
		// Only async_interval mirrors get RPO and schedule values. parseRPO yields -1 for an RPO
		// string it cannot parse.
		switch (mirror.getSyncType()) {
			case sync_best_effort:
				rel.setCopyType(1);
				break;
			case async_interval:
				rel.setCopyType(2);
				rel.setRPO(parseRPO(mirror.getSpecifiedRpo(), -1));
				rel.setRemoteRPO(parseRPO(mirror.getRemoteRpo(), -1));
				rel.setScheduleName(mirror.getScheduleName());
				break;
			default:
				Log.warning(this, METHOD, "Unknown synctype of: " + mirror.getSyncType());
				break;
		}
		// Each sync state sets a numeric source state and a pair-state string. A state this switch
		// does not list leaves both unset and logs a warning.
		switch (mirror.getSyncState()) {
			case Change_Tracking:
				rel.setSourceState(8);
				rel.setPairState("Suspended");
				break;
			case Consistent:
				rel.setSourceState(4);
				rel.setPairState("Prepared");
				break;
			case Inconsistent:
				rel.setSourceState(5);
				rel.setPairState("Suspended");
				break;
			case Initializing:
				rel.setSourceState(1);
				rel.setPairState("Preparing");
				break;
			case RPO_Lagging:
				rel.setSourceState(7);
				rel.setPairState("Preparing");
				break;
			case RPO_OK:
				rel.setSourceState(6);
				rel.setPairState("Prepared");
				break;
			case Synchronized:
				rel.setSourceState(2);
				rel.setPairState("Prepared");
				break;
			case Unsynchronized:
				rel.setSourceState(3);
				rel.setPairState("Suspended");
				break;
			default:
				Log.warning(this, METHOD, "Unknown sync state: " + mirror.getSyncState());
				break;
		}
		rel.setActive(mirror.isActive());
		rel.setConnected(mirror.isConnected());
		rel.setOperational(mirror.isOperational());
		rel.setTotalSyncCount(mirror.getSizeToSynchronize());
		// The out-of-sync size is derived from the percentage. For example, progress 40 with size
		// 1000 gives 400 copied and 600 out of sync. Progress 100, or a negative value, sets zero.
		if (mirror.getSyncProgress() != 100 && mirror.getSyncProgress() >= 0) {
			long copied = (long)((mirror.getSyncProgress()/100.0f) * mirror.getSizeToSynchronize());
			long oos = mirror.getSizeToSynchronize() - copied;
			rel.setNumberOutOfSync(oos);
		}
		else {
			rel.setNumberOutOfSync(0L);
		}
		// Must stay after the sync-state switch, because it overrides that result. A disconnected
		// or inactive mirror reports Suspended whatever its sync state; for example, Synchronized
		// but inactive ends as Suspended, not Prepared.
		if (!rel.isConnected() || !mirror.isActive()) {
			Log.debug(this, METHOD, "mirror is not connected or is inactive.");
			rel.setPairState("Suspended");
		}
		return rel;
	}

	protected String getTargetVolumeID(String targetBoxSerial, MirrorStatus mirror) {
		// Look up the remote peer volume in the memory map. If it is not there, query the element catalog
		// by nickname; if that fails too, build the element id from the remote peer name.
		final String METHOD = "getTargetVolumeID";
		String productID = null;
        try {
            productID = this.xivClient.getProductID();
        }
        catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        // The local product ID is the fallback for the remote box's. If the lookup yields no
        // client, the next line throws, and the catch keeps the local value.
        String targetProductID = productID;
        try {
			IXIVHardwareClient targetClient = getHWClientBySerial(targetBoxSerial);
			targetProductID = targetClient.getXivClient().getProductID();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
        try {
			Volume vol = XIVMemoryMap.getVolumeBySerialAndName(targetBoxSerial, mirror.getRemotePeerName());
			// The element ID uses the remote volume's hardware ID from the memory map.
			return XIVElementCreator.buildVolumeElementID(targetBoxSerial, vol.getId(), targetProductID);
		}
		catch (NotFoundException nfe) {
		    // Passing the target serial limits the catalog search to element IDs that match it as
		    // a pattern.
		    Element targetElement = getElementByNickname(mirror.getRemotePeerName(), XIVECConstants.volumeConstant(), targetBoxSerial);
		    if (targetElement == null) {
		    	// The last resort builds the element ID with the peer's name in the place of a
		    	// volume ID.
		    	return XIVElementCreator.buildVolumeElementID(targetBoxSerial, mirror.getRemotePeerName(), targetProductID);
		    }
		    else {
		    	return targetElement.getElementID();
		    }
		}
	}

	/**
	 * Reads an HH:mm:ss string as a duration by parsing it as a GMT time on the epoch day, so the
	 * millisecond value is the duration itself. For example, 00:30:00 parses to 1,800,000 ms and
	 * returns 1800 seconds. A new formatter is made per call, since SimpleDateFormat is not
	 * thread-safe. An unparseable string is logged and defaultVal is returned.
	 */
	protected static int parseRPO(String rpoVal, int defaultVal) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date date = format.parse(rpoVal);
			return (int)TimeUnit.MILLISECONDS.toSeconds(date.getTime());
		} catch (ParseException pe) {
			Log.exception(XIVHardwareClient.class.getCanonicalName(), "parseRPO", pe);
		}
		return defaultVal;
	}

	/**
	 * Queries the element catalog by nickname, base type and the device-specific type. A non-null
	 * serial adds an elementID pattern wrapped in percent signs. Returns the first entity, or null
	 * if the query fails or finds nothing, logging a warning in either case.
	 */
	protected Element getElementByNickname(String nickname, String baseType, String serial) {
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("nickname", nickname);
		params.put("baseType", baseType);
		params.put("specificType", XIVECConstants.deviceSpecificTypeConstant());

		if (serial != null) {
			params.put("elementID", "%" + serial + "%");
		}
		ElementCatalogResult result = ECMgr.getInstance().getElement(params);
		if (!result.isSuccessful()) {
			Log.warning(this, "getBoxElementByNickname", "Unable to find remote box: " + result);
			return null;
		}
		if (result.getEntities() != null && result.getEntities().length > 0)  {
			return (Element) result.getEntities()[0];
		}
		Log.warning(this, "getBoxElementByNickname", "Unable to find remote box (no entitites): " + result);
		return null;
	}
	
	/**
	 * Fetched on first use and then reused. Like the other four getters below, it takes no lock.
	 */
	private ConsistencyGroupService getConsistencyGroupService() {
		if (consistencyGroupService == null) {
			consistencyGroupService = xivClient.getConsistencyGroupService();
		}
		
		return consistencyGroupService;
	}
	
	private SnapGroupService getSnapGroupService() {
		if (snapGroupService == null) {
			snapGroupService = xivClient.getSnapGroupService();
		}
		
		return snapGroupService;
	}
	
	private SnapshotService getSnapshotService() {
		if (snapshotService == null) {
			snapshotService = xivClient.getSnapshotService();
		}
		
		return snapshotService;
	}
	
	private VolumeService getVolumeService() {
		if (volumeService == null) {
			volumeService = xivClient.getVolumeService();
		}
		
		return volumeService;
	}
	
    private RemoteMirroringService getRemoteMirrorService() {
	    if (mirrorService == null) {
	        mirrorService = xivClient.getRemoteMirroringService();
	    }
	    return mirrorService;
	}

	/**
	 * Set boxIDandName if it hasn't been set yet.
	 */
	private void setBoxIDandNameIfNeeded() {
		// Only a null value triggers a build. After the first build the text stays as it is, even
		// if it only reached the serial or box ID stage, until resetBoxIDandName is called again.
		if (boxIDandName == null){
			resetBoxIDandName();
		}
	}
	
	/**
	 * Find the name of the box to display in messages.
	 * Falls back to the serial number, then the box ID, if the name can't be found.
	 */
	public void resetBoxIDandName() {
		// Built in stages, each overwriting the previous one only if its lookups succeed: first
		// the box ID twice, then the box ID with the serial, then the box ID with the catalog
		// nickname. Any exception stops at the last stage reached, so for example a failed serial
		// parse leaves the box ID in both places.
		this.boxIDandName = this.boxID + " (" + this.boxID + ")";
		
		try {
			String serial = XIVElementHelper.getSerialNumberFromID(this.boxID);
			this.boxIDandName = this.boxID + " (" + serial + ")";
			XIVElementHelper queryHelper = new XIVElementHelper(ECMgr.getInstance(), serial);
	        String productID = null;
	        try {
	            // The product ID comes from the client registered for this serial. If that fails,
	            // it stays null and the catalog lookup runs with null.
	            IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
	            XIVClient xivClient = xhwclient.getXivClient();
	            productID = xivClient.getProductID();
	        }
	        catch (Exception e) {
	            Log.exception(this, "resetBoxIDandName", e);
	        }
			Element elem = queryHelper.getBoxElement(productID);
			this.boxIDandName = this.boxID + " (" + elem.getNickname() + ")";
		}
		catch (Exception ex){
			//ignore
		}
	}
	
	/**
	 * Returns a string of box ID (box name)
	 */
	public String getBoxIDAndName() {
		setBoxIDandNameIfNeeded();
		return this.boxIDandName;
	}
	
	/**
	 * @param result
	 *            the result to check.
	 * @return <code>true</code> if the result equals {@link #CMD_SUCCESSFUL},
	 *         ignoring case; <code>false</code> otherwise.
	 */
	private boolean isSuccessful(String result) {
		return result != null && result.equalsIgnoreCase(CMD_SUCCESSFUL);
	}
	
	/**
	 * Set the return code and the message inserts accordingly.
	 * 
	 * @param result
	 *            the result to process.
	 * @param cmdFailedMsgID
	 *            the message to use if cmd fails.
	 */

	public CommandResult processResults(String result, String cmdFailedMsgID) {
		// Success means the result matches "SUCCESS" ignoring case, which gives IWNH1000I;
		// anything else, including null, gives the caller's failure key. In both cases the inserts
		// are the display name and the raw result, and the raw result becomes the string return
		// code. For example, "success" yields IWNH1000I with return code "success".
		String msgId = null; 
		if (isSuccessful(result)) {
			msgId = "IWNH1000I";
		}
		else {
			msgId = cmdFailedMsgID;
		}
		CommandResult cmdResult = new CommandResult(msgId, new String[] {
				getBoxIDAndName(), result });
		cmdResult.setStringReturnCode(result);
		return cmdResult;
	}

	/**
	 * Reads the system time and copies the date, daylight-saving flag, time and zone into a
	 * successful result. On a library failure, a command failure keeps IWNH9999E with the message
	 * and method name, while other failures get the fixed keys of
	 * handleXIVExceptionSpecialInserts.
	 */
	@Override
	public XIVQueryTimeResult queryTimeForXIV() {
		
		XIVQueryTimeResult result = null;
		
		try {
			Time t = this.xivClient
					.getSystemManagementService().getTime();
			result = XIVQueryTimeResult.XIVQueryTimeResultBuilder.successful()
					.date(t.getDate()).dst(t.getDaylightSavingsTime())
					.time(t.getTime()).timezone(t.getTimeZone()).build();
		} catch (XIVException e) {
			CommandResult temp = this.handleXIVExceptionSpecialInserts(e,
					"IWNH9999E", new String[] { e.getMessage(), "queryTimeForXIV"});
			result = XIVQueryTimeResult.XIVQueryTimeResultBuilder.failed(temp.getMsgKey(), temp.getInserts()).build();
		}
		
		return result;
	}
	
	/**
	 * Uses an exact, case-sensitive name match against the query's snap groups. The first match
	 * decides, and a name that is not present counts as unlocked.
	 */
	protected boolean isSnapGroupLocked(XIVQuerySnapGroupResult queryResult, XIVSnapGroup snapGroup){
		for (XIVSnapGroup xivSnapGroup : queryResult.getSnapGroups()) {
			if (xivSnapGroup.getName().equals(snapGroup.getName())){
				return xivSnapGroup.isLocked();
			}
		}
		return false;
	}
	
	/**
	 * Uses the same exact name match as isSnapGroupLocked. Lock and unlock call it first, so an
	 * absent group is reported as missing rather than as unlocked.
	 */
	protected boolean snapGroupExist(XIVQuerySnapGroupResult queryResult, XIVSnapGroup snapGroup){
		for (XIVSnapGroup xivSnapGroup : queryResult.getSnapGroups()) {
			if (xivSnapGroup.getName().equals(snapGroup.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete the CG mirror relationship
	 */
	public CommandResult deleteCGMirror(String group, String target) {
		// The default is forceOnSlave set to false.
		return deleteCGMirror(group, false, target);
	}

	/**
	 * Delete the CG mirror relationship
	 */
	public CommandResult deleteCGMirror(String group, boolean forceOnSlave, String target) {
		// The force flag and the target name are fixed at construction. The aggregate result is
		// unwrapped to the group's entry before it is logged and returned.
		final String METHOD = "deleteCGMirror";
		Log.entry(this, METHOD, group, forceOnSlave);
		RemoteMirroringService mirrorService = getRemoteMirrorService();
		MirrorDeleter deleter = new MirrorDeleter(this, mirrorService, forceOnSlave, target);
		CommandResult result = deleter.execute(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
		CommandResult specificResult = result.getTheResults()[0];
		Log.exit(this, METHOD, specificResult);
		return specificResult;
	}
	
	public CommandResult deleteVolumeMirror(String volName, String target) {
		return deleteVolumeMirror(volName, false, target);
	}
	
	public CommandResult deleteVolumeMirror(String volName, boolean forceOnSlave, String target) {
		CommandResult result = deleteVolumeMirrors(Collections.singleton(volName), forceOnSlave, target);
		return result.getTheResults()[0];
	}
	
    @Override
    public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, String target) {
        return deleteVolumeMirrors(volumeNames, false, target);        
    }

	/**
	 * Every volume becomes a scope, one executor handles the whole batch, and the aggregate result
	 * is returned whole, with the force flag applying to every volume.
	 */
	public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave, String target) {
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(this, METHOD, volumeNames);
		ArrayList<MirrorScope> mirrors = new ArrayList<MirrorScope>(volumeNames.size());
		for (String vol : volumeNames) {
			mirrors.add(new VolumeScope(vol));
		}
		RemoteMirroringService service = getRemoteMirrorService();
		MirrorDeleter deleter = new MirrorDeleter(this, service, forceOnSlave, target);
		CommandResult result = deleter.execute(mirrors);
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}

	/**
	 * One-volume shorthand; the first per-item result of the batch belongs to this volume.
	 */
	public CommandResult unlockVolume(String volumeName) {
		CommandResult result = unlockVolumes(Collections.singleton(volumeName));
		return result.getTheResults()[0];
	}
	public CommandResult unlockVolumes(Collection<String> volumeNames) {
		final String METHOD = "unlockVolumes";
		Log.entry(this, METHOD, volumeNames);
		VolumeService service = getVolumeService();
		VolumeUnlocker unlocker = new VolumeUnlocker(this, service);
		CommandResult result = unlocker.execute(volumeNames);
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}

	@Override
	public XIVClient getXivClient() {
		return xivClient;
	}

	/*****************************************************************************
	 * HYPERSWAP MANAGEMENT *
	 *****************************************************************************/

	public CommandResult createConsistencyGroupHyperswap(String sourceCG, String targetCG, String targetBox) {
		// Shorthand for the four-argument form with multisite set to false.
		return createConsistencyGroupHyperswap(sourceCG, targetCG, targetBox, false);
	}
	
	@Override
	public CommandResult createConsistencyGroupHyperswap(String sourceCG,
			String targetCG, String targetBox, boolean multisite) {
        // Hyperswap uses HA mirror objects and its own creator, separate from createMirrors and
        // the plain mirror classes.
        CommandResult result = createHyperswapRelationships(Collections.singleton((Mirror)new ConsistencyGroupHaMirror(targetBox, sourceCG, targetCG, multisite)));
        return result.getTheResults()[0];
	}
	public CommandResult createVolumeHyperswap(Collection<String> srcVolumeNames, Collection<String> targetVolumeNames,
			String targetBox) {
		return createVolumeHyperswap(srcVolumeNames, targetVolumeNames, targetBox, false);
	}
	/**
	 * Copies both collections into lists and pairs the names by index, so the order follows each
	 * collection's iterator. There is no size check: a target list shorter than the source list
	 * makes get(i) throw IndexOutOfBoundsException, and extra targets are ignored. The configured
	 * init type is looked up once per pair.
	 */
	public CommandResult createVolumeHyperswap(
			Collection<String> srcVolumeNames, Collection<String> targetVolumeNames,
			String targetBox, boolean multisite) {
		ArrayList<Mirror> mirrors = new ArrayList<Mirror>(srcVolumeNames.size());
		ArrayList<String> srcNames = new ArrayList<String>(srcVolumeNames);
		ArrayList<String> tgtNames = new ArrayList<String>(targetVolumeNames);
		for (int i = 0; i < srcNames.size(); i++) {
			String initTypeStr = CSMConfiguration.get("com.ibm.csm.server.xiv.default.inittype", 
		            InitType.defaultInitType.toString());
	
			InitType initType = InitType.getInitTypeFromString(initTypeStr);
			mirrors.add(new VolumeHaMirror(targetBox, srcNames.get(i), tgtNames.get(i), multisite, initType));
		}
		return createHyperswapRelationships(mirrors);
	}
	/**
	 * HaCreator executes the whole batch, and its aggregate result is returned unchanged.
	 */
	protected CommandResult createHyperswapRelationships(Collection<Mirror> mirrors) {
        final String METHOD = "createHyperswapRelationshipss";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService mirrorService = getRemoteMirrorService();
        HaCreator creator = new HaCreator(this, mirrorService);
        CommandResult result = creator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;        
	}
	@Override
	public CommandResult activateConsistencyGroupHyperswap(String group) {
        CommandResult cmdResult = activateHyperswapRelationships(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
	}
	public CommandResult activateVolumeHyperswap(String volName) {
		CommandResult cmdResult = activateHyperswapRelationships(Collections.singleton((MirrorScope)new VolumeScope(volName)));
		return cmdResult.getTheResults()[0];
	}
	@Override
	public CommandResult activateVolumeHyperswap(Collection<String> volumeNames) {
		ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
		for (String v : volumeNames) {
			scopes.add(new VolumeScope(v));
		}
		return activateHyperswapRelationships(scopes);
	}    
	/**
	 * HA activation takes no target name, unlike activateMirrors; the executor receives only this
	 * client, the service and the scopes.
	 */
	protected CommandResult activateHyperswapRelationships(Collection<MirrorScope> mirrors) {
        final String METHOD = "activateHyperswapRelationships";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        HaActivator activator = new HaActivator(this, service);
        CommandResult result = activator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}

	@Override
	public CommandResult deactivateConsistencyGroupHyperswap(String group) {
        CommandResult cmdResult = deactivateHyperswapRelationships(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
	}
	
	public CommandResult deactivateVolumeHyperswap(String volName) {
		CommandResult cmdResult = deactivateHyperswapRelationships(Collections.singleton((MirrorScope)new VolumeScope(volName)));
		return cmdResult.getTheResults()[0];
	}

	@Override
	public CommandResult deactivateVolumeHyperswap(Collection<String> volumeNames) {
		Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(
				volumeNames.size());
		for (String name : volumeNames) {
			volumes.add(new VolumeScope(name));
		}
		return deactivateHyperswapRelationships(volumes);
	}

	/**
	 * HA deactivation also takes no target name, and every scope in the batch goes to one
	 * executor.
	 */
	protected CommandResult deactivateHyperswapRelationships(Collection<MirrorScope> mirrors) {
        final String METHOD = "deactivateHyperswapRelationships";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        HaDeactivator deactivator = new HaDeactivator(this, service);
        CommandResult result = deactivator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}

	@Override
	public CommandResult changeConsistencyGroupHyperswapRole(String group, XIVMirrorRole role, String target) {
        CommandResult result = changeHyperswapRoles(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), role, target);
        return result.getTheResults()[0];
	}
	
	public CommandResult changeVolumeHyperswapRole(String volName, XIVMirrorRole role) {
	    CommandResult result = changeHyperswapRoles(Collections.singleton((MirrorScope)new VolumeScope(volName)), role, null);
	    return result.getTheResults()[0];
	}
	
    @Override
    public CommandResult changeVolumeHyperswapRole(Collection<String> volumeNames, XIVMirrorRole role, String target) {
        Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            volumes.add(new VolumeScope(v));
        }
        return changeHyperswapRoles(volumes, role, target);
    }	
    
    /**
     * The role and target go to the HA role changer's constructor. changeVolumeHyperswapRole with
     * a single volume passes a null target.
     */
    protected CommandResult changeHyperswapRoles(Collection<MirrorScope> mirrors, XIVMirrorRole role, String target) {
        final String METHOD = "changeHyperswapRoles";
        Log.entry(this, METHOD, mirrors, role);
        RemoteMirroringService service = getRemoteMirrorService();
        HaRoleChanger changer = new HaRoleChanger(this, service, role, target);
        CommandResult result = changer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;	    
    }

	public CommandResult changeConsistencyGroupHyperswapDesignation(String group) {
	    CommandResult result = changeHyperswapDesignations(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
	    return result.getTheResults()[0];
	}
	public CommandResult changeVolumeHyperswapDesignation(String volName) {
	    CommandResult result = changeHyperswapDesignations(Collections.singleton((MirrorScope)new VolumeScope(volName)));
	    return result.getTheResults()[0]; 
	}	
	@Override 
	public CommandResult changeVolumeHyperswapDesignation(Collection<String> volNames) {
	    Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volNames.size());
	    for (String v : volNames) {
	        vols.add(new VolumeScope(v));
	    }
	    return changeHyperswapDesignations(vols);	    
	}	
	/**
	 * The HA designation change takes no target or role; the executor receives only the scopes.
	 */
	protected CommandResult changeHyperswapDesignations(Collection<MirrorScope> mirrors) {
	    final String METHOD = "changeHyperswapDesignations";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        HaDesignationChanger changer = new HaDesignationChanger(this, service);
        CommandResult result = changer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}
	
    @Override
    public CommandResult switchConsistencyGroupHyperswapRole(String group) {
        CommandResult result = switchHyperswapRoles(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return result.getTheResults()[0];
    }

    public CommandResult switchVolumeHyperswapRole(Collection<String> volNames) {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volNames.size());
        for (String v : volNames) {
            vols.add(new VolumeScope(v));
        }
        return switchHyperswapRoles(vols);
    }
    
    /**
     * The role switch takes neither a role nor a target; the executor receives only the scopes.
     */
    protected CommandResult switchHyperswapRoles(Collection<MirrorScope> mirrors) {
        final String METHOD = "switchHyperswapRoles";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        HaRoleSwitcher switcher = new HaRoleSwitcher(this, service);
        CommandResult result = switcher.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
    }
    
    @Override
    public CommandResult convertConsistencyGroupHyperswapToMirror(String group) {
        CommandResult result = convertHyperswapMirrors(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), true);
        return result.getTheResults()[0];
    }

    @Override
    public CommandResult convertConsistencyGroupMirrorToHyperswap(String group) {
        CommandResult result = convertHyperswapMirrors(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), false);
        return result.getTheResults()[0];
    }

    public CommandResult convertVolumeHyperswapToMirror(Collection<String> volumeNames) {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            vols.add(new VolumeScope(v));
        }
        return convertHyperswapMirrors(vols, true);
    }

    public CommandResult convertVolumeMirrorToHyperswap(Collection<String> volumeNames) {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            vols.add(new VolumeScope(v));
        }
        return convertHyperswapMirrors(vols, false);
    }

    /**
     * hyperswapToMirror set to true turns HA relationships into plain mirrors, and false does the
     * reverse; each direction has its own executor.
     */
    protected CommandResult convertHyperswapMirrors(Collection<MirrorScope> mirrors, boolean hyperswapToMirror) {
        final String METHOD = "convertHyperswapMirrors";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        CommandResult result;
        if (hyperswapToMirror) {
            HaToMirrorConverter converter = new HaToMirrorConverter(this, service);
            result = converter.execute(mirrors);            
        }
        else {
            MirrorToHaConverter converter = new MirrorToHaConverter(this, service);
            result = converter.execute(mirrors);
        }
        Log.exit(this, METHOD, result);
        return result;        
    }

	public CommandResult deleteCGHyperswap(String group) {
		return deleteCGHyperswap(group, false);
	}
	public CommandResult deleteCGHyperswap(String group, boolean forceOnSlave) {
		CommandResult cmdResult = deleteHyperswapRelationships(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), forceOnSlave);
		return cmdResult.getTheResults()[0];
	}

	@Override
	public CommandResult deleteVolumeHyperswap(
			Collection<String> volumeNames) {
		return deleteVolumeHyperswap(volumeNames, false);
	}

	@Override
	public CommandResult deleteVolumeHyperswap(
			Collection<String> volumeNames, boolean forceOnSlave) {
		Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(
				volumeNames.size());
		for (String name : volumeNames) {
			volumes.add(new VolumeScope(name));
		}
		return deleteHyperswapRelationships(volumes, forceOnSlave);
	}

	/**
	 * forceOnSlave is fixed at construction for the whole batch. The single-group and volume-list
	 * wrappers default it to false.
	 */
	protected CommandResult deleteHyperswapRelationships(
			Collection<MirrorScope> mirrors, boolean forceOnSlave) {
        final String METHOD = "deleteHyperswapRelationships";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        HaDeleter deleter = new HaDeleter(this, service, forceOnSlave);
        CommandResult result = deleter.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;		
	}

	/**
	 * Queries the HA status rather than the mirror list, so the result holds the single mirror set
	 * by queryHaStatus.
	 */
	public XIVQueryMirrorResult queryConsistencyGroupHyperswap(String group) {
		final String METHOD = "queryConsistencyGroupHyperswap";
		Log.entry(this, METHOD, group);
		XIVQueryMirrorResult result = queryHaStatus(new ConsistencyGroupScope(group));
		Log.exit(this, METHOD, result);
		return result;
	}	
	public XIVQueryMirrorResult queryVolumeHyperswap(String volumeName) {
		final String METHOD = "queryVolumeHyperswap";
		Log.entry(this, METHOD, volumeName);
		XIVQueryMirrorResult result = queryHaStatus(new VolumeScope(volumeName));
		Log.exit(this, METHOD, result);
		return result;
	}
    public CommandResult defineConsistencyGroupMultisite(String group) {
        CommandResult cmdResult = defineMultisite(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
    }
	public CommandResult defineVolumeMultisite(String volName) {
		CommandResult cmdResult = defineMultisite(Collections.singleton((MirrorScope)new VolumeScope(volName)));
		return cmdResult.getTheResults()[0];
	}
	@Override
	public CommandResult defineVolumesMultisite(Collection<String> volumeNames) {
		ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
		for (String v : volumeNames) {
			scopes.add(new VolumeScope(v));
		}
		return defineMultisite(scopes);
	}    
	/**
	 * Multisite define, activate, standby registration, delete, role change and switch each have
	 * their own executor. This one takes only this client and the service.
	 */
	protected CommandResult defineMultisite(Collection<MirrorScope> mirrors) {
        final String METHOD = "defineMultisite";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteDefiner definer = new MultisiteDefiner(this, service);
        CommandResult result = definer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}    

    public CommandResult activateConsistencyGroupMultisite(String group) {
        CommandResult cmdResult = activateMultisite(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
    }
	public CommandResult activateVolumeMultisite(String volName) {
	    CommandResult cmdResult = activateMultisite(Collections.singleton((MirrorScope)new VolumeScope(volName)));
	    return cmdResult.getTheResults()[0];
	}
	@Override
	public CommandResult activateVolumesMultisite(Collection<String> volumeNames) {
	    ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
	    for (String v : volumeNames) {
	        scopes.add(new VolumeScope(v));
	    }
	    return activateMultisite(scopes);
	}  	
	protected CommandResult activateMultisite(Collection<MirrorScope> mirrors) {
        final String METHOD = "activateMultisite";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteActivator activator = new MultisiteActivator(this, service);
        CommandResult result = activator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	} 

    public CommandResult registerStandbyConsistencyGroupMultisite(String group) {
        CommandResult cmdResult = registerStandbyMultisite(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return cmdResult.getTheResults()[0];
    }
	public CommandResult registerStandbyVolumeMultisite(String volName) {
	    CommandResult cmdResult = registerStandbyMultisite(Collections.singleton((MirrorScope)new VolumeScope(volName)));
	    return cmdResult.getTheResults()[0];
	}
	@Override
	public CommandResult registerStandyVolumesMultisite(Collection<String> volumeNames) {
	    ArrayList<MirrorScope> scopes = new ArrayList<MirrorScope>(volumeNames.size());
	    for (String v : volumeNames) {
	        scopes.add(new VolumeScope(v));
	    }
	    return registerStandbyMultisite(scopes);
	}  	
	protected CommandResult registerStandbyMultisite(Collection<MirrorScope> mirrors) {
        final String METHOD = "registerStandbyMultisite";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteStandbyRegistrar registrar = new MultisiteStandbyRegistrar(this, service);
        CommandResult result = registrar.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}   

	public CommandResult deleteCGMultisite(String group) {
		return deleteCGMultisite(group, false);
	}
	public CommandResult deleteCGMultisite(String group, boolean force) {
		CommandResult cmdResult = deleteMultisite(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), force);
		return cmdResult.getTheResults()[0];
	}

	@Override
	public CommandResult deleteVolumesMultisite(
			Collection<String> volumeNames) {
		return deleteVolumesMultisite(volumeNames, false);
	}

	@Override
	public CommandResult deleteVolumesMultisite(
			Collection<String> volumeNames, boolean force) {
		Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(
				volumeNames.size());
		for (String name : volumeNames) {
			volumes.add(new VolumeScope(name));
		}
		return deleteMultisite(volumes, force);
	}

	/**
	 * The force flag is fixed at construction and applies to every scope in the batch. The
	 * wrappers without the flag pass false.
	 */
	protected CommandResult deleteMultisite(
			Collection<MirrorScope> mirrors, boolean force) {
        final String METHOD = "deleteMultisite";
        Log.entry(this, METHOD, mirrors);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteDeleter deleter = new MultisiteDeleter(this, service, force);
        CommandResult result = deleter.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;		
	}
    public CommandResult changeConsistencyGroupMultisiteRole(String group, XIVMirrorRole role) {
        CommandResult result = changeMultisiteRoles(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), role);
        return result.getTheResults()[0];
    }
	public CommandResult changeVolumeMultisiteRoles(String volName, XIVMirrorRole role) {
	    CommandResult result = changeMultisiteRoles(Collections.singleton((MirrorScope)new VolumeScope(volName)), role);
	    return result.getTheResults()[0];
	}
    @Override
    public CommandResult changeVolumeMultisiteRoles(Collection<String> volumeNames, XIVMirrorRole role) {
        Collection<MirrorScope> volumes = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            volumes.add(new VolumeScope(v));
        }
        return changeMultisiteRoles(volumes, role);
    }	
    
    /**
     * Multisite role changes take a role but no target name, unlike changeMirrorRoles and
     * changeHyperswapRoles.
     */
    protected CommandResult changeMultisiteRoles(Collection<MirrorScope> mirrors, XIVMirrorRole role) {
        final String METHOD = "changeMultisiteRoles";
        Log.entry(this, METHOD, mirrors, role);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteRoleChanger changer = new MultisiteRoleChanger(this, service, role);
        CommandResult result = changer.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
    }

    @Override
    public CommandResult switchConsistencyGroupMultisiteRoles(String group) {
        CommandResult result = switchMultisiteRoles(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return result.getTheResults()[0];
    }

    public CommandResult switchVolumeMultisiteRoles(Collection<String> volumeNames) {
        Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
        for (String v : volumeNames) {
            vols.add(new VolumeScope(v));
        }
        return switchMultisiteRoles(vols);
    }

    protected CommandResult switchMultisiteRoles(Collection<MirrorScope> mirrors) {
        final String METHOD = "switchMultisiteRoles";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        MultisiteRoleSwitcher switcher = new MultisiteRoleSwitcher(this, service);
        CommandResult result = switcher.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
    }

	/**
	 * The master and slave snapshot names are passed to the creator's constructor and apply to
	 * every scope in the batch.
	 */
	public CommandResult createConsistencyGroupSnapshotMirror(String group, String snapshotName, String slaveSnapshotName) {
        CommandResult result = createSnapshotMirror(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)), snapshotName, slaveSnapshotName);
        return result.getTheResults()[0];
	}
	public CommandResult createVolumeSnapshotMirror(Collection<String> volumeNames, String snapshotName, String slaveSnapshotName) {
	    Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
	    for (String v : volumeNames) {
	        vols.add(new VolumeScope(v));
	    }
	    return createSnapshotMirror(vols, snapshotName, slaveSnapshotName);
	}    
	protected CommandResult createSnapshotMirror(Collection<MirrorScope> mirrors, String snapshotName, String slaveSnapshotName) {
        final String METHOD = "createSnapshotMirror";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        SnapshotMirrorCreator creator = new SnapshotMirrorCreator(this, service, snapshotName, slaveSnapshotName);
        CommandResult result = creator.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;	    
	}
	public CommandResult cancelConsistencyGroupSnapshotMirror(String group) {
        CommandResult result = cancelSnapshotMirror(Collections.singleton((MirrorScope)new ConsistencyGroupScope(group)));
        return result.getTheResults()[0];
	}
	public CommandResult cancelVolumeSnapshotMirror(Collection<String> volumeNames) {
	    Collection<MirrorScope> vols = new ArrayList<MirrorScope>(volumeNames.size());
	    for (String v : volumeNames) {
	        vols.add(new VolumeScope(v));
	    }
	    return cancelSnapshotMirror(vols);	    
	}
	/**
	 * Cancelling needs no names beyond the scopes; the aggregate result is returned whole.
	 */
	protected CommandResult cancelSnapshotMirror(Collection<MirrorScope> mirrors) {
        final String METHOD = "cancelSnapshotMirror";
        Log.entry(this, METHOD);
        RemoteMirroringService service = getRemoteMirrorService();
        SnapshotMirrorCancelor cancelor = new SnapshotMirrorCancelor(this, service);
        CommandResult result = cancelor.execute(mirrors);
        Log.exit(this, METHOD, result);
        return result;
	}
}
