/*
 * Compares old and new storage-system resources, and reads status notifications, turning each
 * detected difference into a system event. generateFromEvent dispatches on the event's runtime
 * type. An ESS change runs six comparisons of the old and new resource and may emit several events
 * in a fixed order. A storage server status event may give a warmstart event, and a storage
 * facility change may give a power control mode event. Each builder returns null, or an empty
 * list, when nothing relevant changed, so the dispatcher only collects non-null results.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.application.event.extensions.NIESSChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerStatusEvent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NISoftwarePID;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.systemevent.hmc.NIHMCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NIStorageSystemEventGenerator extends NIAbstractSystemEventGenerator {
	
	private final static Logger logger = NILoggerFactory
			.getLogger(NIAbstractSystemEventGenerator.class);
	
	public NIStorageSystemEventGenerator(final NISystemEventAgent agent) {
		super(agent);
	}
	
	/**
	 * The branches form an else-if chain, so an event that is an instance of several of these
	 * types is handled only by the first matching branch. Unrelated event types give an empty
	 * list.
	 */
	@Override
	public List generateFromEvent(NIEventImpl evt) {
		
		final List list = new ArrayList();
		
		
		/*
		 * Handle NIESSChangedEvent
		 */
		if( evt instanceof NIESSChangedEvent ) {
			final NIESSChangedEvent event = (NIESSChangedEvent) evt;
			NISystemEvent newEvent = null;
			
			// Easy Tier mode set 
			newEvent = generateEasyTierModeSetEvent(event);
			if(newEvent != null) {
				list.add(newEvent);
			}
			
			// I/O Priority Manager mode set
			newEvent = generateIOPriorityManagerModeSetEvent(event);
			if(newEvent != null) {
				list.add(newEvent);
			}
			
			// storage system renamed
			newEvent = generateStorageSystemRenamedEvent(event);
			if(newEvent != null) {
				list.add(newEvent);
			}
			
			// NetCS Change
			newEvent = generateESSNetCSSettingModifiedEvent(event);
			if(newEvent != null) {
				list.add(newEvent);
			}
			
			// zHyperLink Change
			newEvent = generateZHyperLinkModifiedEvent(event);
			if (newEvent != null) {
				list.add(newEvent);
			}

			// Software PID Modified Event
			list.addAll(generateSoftwarePIDSystemEvent(event));
		} 
		
		/*
		 * Handle NIStorageServerStatusEvent
		 */
		else if( evt instanceof NIStorageServerStatusEvent) {
			NISystemEvent newEvent = null;
			
			newEvent = generateWarmstartEvent(evt);
			if(newEvent != null) {
				list.add(newEvent);
			}			
		}
		
		else if( evt instanceof NIStorageFacilityChangedEvent) {
			NISystemEvent newEvent = null;
			
			newEvent = generatePowerControlModeModifiedEvent(evt);
			if(newEvent != null) {
				list.add(newEvent);
			}
		}
		
		return list;
	}

	private NISystemEvent generateWarmstartEvent(final NIEventImpl evt) {
		final NIStorageServerStatusEvent event = (NIStorageServerStatusEvent) evt;
		NISystemEventImpl sysEvent = null;
		
		// Only event type 0 yields warmstart event 152. The display name comes from the
		// no-argument decorateESSName, not from the status event.
		if( event.getEventType () == 0) {
			sysEvent = new NISystemEventImpl(152,
					1,
					new Object[] {event.getStorageServerID().getESS()},
					new String[] {decorateESSName()});		
		}
		return sysEvent;
	}

	private NISystemEvent generateIOPriorityManagerModeSetEvent(final NIESSChangedEvent event) {
		NISystemEventImpl sysEvent = null;
		final int oldIOPMSetting = event.getOldResource().getIoPriorityManagementMode();
		final int newIOPMSetting = event.getNewResource().getIoPriorityManagementMode();
		// Any change of the I/O priority mode emits event 54, carrying the new value and its
		// converted display text.
		if (oldIOPMSetting != newIOPMSetting) {
			sysEvent = new NISystemEventImpl(54, 1,
					new Object[] {event.getNewResource().getID(), new Integer(newIOPMSetting)},
					new String[] {decorateESSName(event.getNewResource()), NISystemEventConverter.fromNIIOPMSetting(newIOPMSetting)});
		}
		return sysEvent;
	}

	private NISystemEvent generateEasyTierModeSetEvent(final NIESSChangedEvent event) {
		NISystemEventImpl sysEvent = null;
		
		final int oldAutoModeSetting = event.getOldResource().getSmartTierMode();
		final int newAutoModeSetting = event.getNewResource().getSmartTierMode();
		final int oldMonitorSetting = event.getOldResource().getSmartTierMonitoringMode();
		final int newMonitorSetting = event.getNewResource().getSmartTierMonitoringMode();
		// A change in either setting is enough, and the event then reports both new values,
		// including the one that stayed the same. For example, an unchanged auto mode with a
		// changed monitor mode still emits event 22 with both settings.
		if( oldAutoModeSetting != newAutoModeSetting || oldMonitorSetting != newMonitorSetting) {
			sysEvent = new NISystemEventImpl(22, 1,
					new Object[] {event.getNewResource().getID(), new Integer(newAutoModeSetting), new Integer(newMonitorSetting)},
					new String[] {decorateESSName(event.getNewResource()), 
							NISystemEventConverter.fromNIETAutoModeSetting(newAutoModeSetting),
							NISystemEventConverter.fromNIETMonitorSetting(newMonitorSetting)});
		}
		return sysEvent;
	}
	
	/**
	 * This method checks changes to software PIDs, and generates events where appropriate
	 */
	private List<NISystemEvent> generateSoftwarePIDSystemEvent(final NIESSChangedEvent event) {
		NISystemEventImpl sysEvent = null;
		List<NISystemEvent> systemEvents = new ArrayList<NISystemEvent>();
		
		List<NISoftwarePID> oldPIDs = NIESSConverter.extractSoftwarePIDs(event.getOldResource());
		List<NISoftwarePID> newPIDs = NIESSConverter.extractSoftwarePIDs(event.getNewResource());
		
		// Each list is indexed by PID type. If a list holds two PIDs of the same type, the later
		// one overwrites the earlier.
		Map<String, NISoftwarePID> oldPIDsMap = new HashMap<String, NISoftwarePID>();
		Map<String, NISoftwarePID> newPIDsMap = new HashMap<String, NISoftwarePID>();
		
		for (int i = 0; i < oldPIDs.size(); i++) {
			NISoftwarePID pid = oldPIDs.get(i);
			oldPIDsMap.put(pid.getType(), pid);
		}
		for (int i = 0; i < newPIDs.size(); i++) {
			NISoftwarePID pid = newPIDs.get(i);
			newPIDsMap.put(pid.getType(), pid);
		}
		
		logger.debug_general("old PIDs: " + oldPIDsMap.keySet() + ", new PIDs: " + newPIDsMap.keySet());
		
		// Only these four types are compared. A type that appears in either map but is outside
		// this array never produces an event.
		String[] systemTypes = {"MCH", "MCZS", "MCBC", "MCBCA"};
		for (int i = 0; i < systemTypes.length; i++) {
			NISoftwarePID pid = null;
			int sysEventID = 0;
			// Each type falls into one of three cases. If it appeared, the result is 252 with the
			// new PID; if it disappeared, 253 with the old PID; if it is present in both with
			// unequal PIDs, 252 with the new PID. Present and equal, or absent in both, leaves
			// sysEventID at 0, and nothing is emitted.
			if (!oldPIDsMap.containsKey(systemTypes[i]) && newPIDsMap.containsKey(systemTypes[i])) {
				// this is a new system type in the PID section
				sysEventID = 252;
				pid = newPIDsMap.get(systemTypes[i]);
			} else if (oldPIDsMap.containsKey(systemTypes[i]) && !newPIDsMap.containsKey(systemTypes[i])) {
				// this is a system type that is no longer present in the PID
				// section
				sysEventID = 253;
				pid = oldPIDsMap.get(systemTypes[i]);
			} else if (oldPIDsMap.containsKey(systemTypes[i])
					&& newPIDsMap.containsKey(systemTypes[i])
					&& oldPIDsMap.get(systemTypes[i]) != null
					&& !oldPIDsMap.get(systemTypes[i]).equals(newPIDsMap.get(systemTypes[i]))) {
				// this is an existing system type that has new PID values 
				sysEventID = 252;
				pid = newPIDsMap.get(systemTypes[i]);
			}
			
			// An event needs a selected PID with a non-null ID; otherwise the type is skipped
			// without logging. The resource set is the PID type string, not the PID object.
			if (sysEventID != 0 && pid != null && pid.getID() != null) {
				sysEvent = new NISystemEventImpl(sysEventID, 1, 
						new Object[] {pid.getID(), pid},
						new String[] {pid.getID().toString(), pid.toString()});
				sysEvent.setResource(pid.getType());
				systemEvents.add(sysEvent);
			}
		}
		
		return systemEvents;
	}
	
	private NISystemEvent generateStorageSystemRenamedEvent(final NIESSChangedEvent event) {
		NISystemEventImpl sysEvent = null;
		
		// The comparison is made on the decorated form of each name, and a difference emits event
		// 113 with both names.
		final String newName = decorateESSName(event.getNewResource());
		final String oldName = decorateESSName(event.getOldResource());
		
		if( ! newName.equals( oldName )) {
			sysEvent = new NISystemEventImpl(113, 1,
					new Object[] {event.getNewResource().getID(), oldName, newName},
					new String[] {oldName, oldName, newName});
		}
		
		return sysEvent;
	}
	
	private NISystemEvent generateESSNetCSSettingModifiedEvent(final NIESSChangedEvent event) {
		NISystemEvent resultEvent = null;
		
		final NIESS newResource = event.getNewResource();
		final NIESS oldResource = event.getOldResource();
		
		// Fires when the enable flag flips or the allowed NetCS value differs by equals, which
		// needs getAllowedEssNetCS to be non-null on the new resource. The display text resolves
		// the allowed value to a volume group name through the agent.
		if (newResource.isEssNetCSEnabled() != oldResource.isEssNetCSEnabled()
				|| !newResource.getAllowedEssNetCS().equals(oldResource.getAllowedEssNetCS())) {
			resultEvent = new NISystemEventImpl(
					19, 
					1, 
					new Object[] {newResource.getUserName(), Boolean.valueOf(newResource.isEssNetCSEnabled()), 
							newResource.getAllowedEssNetCS()}, 
					new String[] {newResource.getUserName(), Boolean.toString(newResource.isEssNetCSEnabled()),
							NISystemEventUtil.getVolumeGroupNameFromID(agent, newResource.getAllowedEssNetCS())});
		}
		
		return resultEvent;
	}

	private NISystemEvent generateZHyperLinkModifiedEvent(final NIESSChangedEvent event) {
		NISystemEvent resultEvent = null;
		
		final NIESS newResource = event.getNewResource();
		final NIESS oldResource = event.getOldResource();
		
		// Read and write status are compared separately, and a difference in either emits 285 with
		// all four values, new before old for each. A status of 0 displays as "disabled" and any
		// other value as "enabled", so a change from 0 to 2 reads as disabled to enabled.
		if (newResource.getZHyperLinkReadStatus() != oldResource.getZHyperLinkReadStatus()
				|| newResource.getZHyperLinkWriteStatus() != oldResource.getZHyperLinkWriteStatus()) {
			resultEvent = new NISystemEventImpl(285,
					1,
					new Object[] {newResource.getZHyperLinkReadStatus(),
							oldResource.getZHyperLinkReadStatus(),
							newResource.getZHyperLinkWriteStatus(),
							oldResource.getZHyperLinkWriteStatus()},
					new String[] {newResource.getZHyperLinkReadStatus() == 0 ? "disabled" : "enabled",
							oldResource.getZHyperLinkReadStatus() == 0 ? "disabled" : "enabled",
							newResource.getZHyperLinkWriteStatus() == 0 ? "disabled" : "enabled",
							oldResource.getZHyperLinkWriteStatus() == 0 ? "disabled" : "enabled" });
		}
		return resultEvent;
	}

	private NISystemEvent generatePowerControlModeModifiedEvent(final NIEventImpl evt) {
		NISystemEventImpl sysEvent = null;
		// The comparison runs only when NIHMCUtil.isHMCLeader() is true. Otherwise null is
		// returned even if the mode changed.
		if(NIHMCUtil.isHMCLeader()) {
			final NIStorageFacilityChangedEvent event = (NIStorageFacilityChangedEvent) evt;
			final NISFPowerControlMode newMode = event.getNewResource().getPowerControlMode();
			final NISFPowerControlMode oldMode = event.getOldResource().getPowerControlMode();
			generatePowerControlModeModifiedEvent: {
				// Modes are compared by runtime class, not by equals. Two mode objects of the same
				// class with different field values therefore count as unchanged, and the labeled
				// break skips event creation, leaving sysEvent null.
				if (newMode.getClass().equals(oldMode.getClass())) {
					break generatePowerControlModeModifiedEvent;
				}
				sysEvent = new NISystemEventImpl(89,
						1,
						new Object[]{event.getNewResource().getID().getESS(), newMode},
						new String[]{decorateESSName(), NISystemEventConverter.fromNIPowerMode(newMode)});
				// The event is also tagged with the ESS taken from the new resource's ID, the same
				// value passed as its first argument.
				sysEvent.setESSID(event.getNewResource().getID().getESS());
			}
		}
		return sysEvent;
	}
}
