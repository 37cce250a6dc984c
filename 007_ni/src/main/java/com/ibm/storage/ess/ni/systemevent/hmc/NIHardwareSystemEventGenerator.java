/*
 * Turns a hardware-changed event, which carries an old and a new snapshot of one hardware
 * resource, into a list of system events, each with a message ID, a severity, display objects and
 * string parameters. generateFromEvent filters the input, runs each comparison helper in a fixed
 * order and concatenates their lists. Each helper reads only the event, picks a message ID from
 * the new resource's runtime type, and compares one or more old fields with the new ones. Most
 * helpers also set the ESS ID from the new resource's SFID when it has one. A separate static
 * method builds array-site events from a heartbeat notification string.
 */
package com.ibm.storage.ess.ni.systemevent.hmc;

import com.ibm.gem.logic.service.ServiceManager;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.hardware.NIBatteryServiceModule;
import com.ibm.storage.ess.ni.application.resource.hardware.NIDACard;
import com.ibm.storage.ess.ni.application.resource.hardware.NIDCUPS;
import com.ibm.storage.ess.ni.application.resource.hardware.NIDwrPSU;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHACard;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHMC;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIIOEnclosure;
import com.ibm.storage.ess.ni.application.resource.hardware.NIIOGroupEnclosure;
import com.ibm.storage.ess.ni.application.resource.hardware.NIIOPort;
import com.ibm.storage.ess.ni.application.resource.hardware.NINode;
import com.ibm.storage.ess.ni.application.resource.hardware.NIPCIePCNCard;
import com.ibm.storage.ess.ni.application.resource.hardware.NIPCIePCNGen3Card;
import com.ibm.storage.ess.ni.application.resource.hardware.NIRPCCard;
import com.ibm.storage.ess.ni.application.resource.hardware.NIStorageDrive;
import com.ibm.storage.ess.ni.application.resource.hardware.NIStorageEnclosure;
import com.ibm.storage.ess.ni.application.resource.hardware.NIStorageSystem;
import com.ibm.storage.ess.ni.application.resource.hardware.NIZHyperLinkPort;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIHardwareChangedEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIIOPortID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.systemevent.agent.NIAbstractSystemEventGenerator;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventConverter;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class generate HMC and CEC hardware related events
 * 1 state change
 * 2 hardware replacement
 * 3 hmc/node config change
 * 4 hardware resource removal
 * 5 topology, zHyperLink port and harvest changes
 *
 */

public class NIHardwareSystemEventGenerator extends NIAbstractSystemEventGenerator {

	/**
	 * logger
	 */
	 private static Logger logger = NILoggerFactory.getLogger(NIHardwareSystemEventGenerator.class);  
	//constants for system event generation
	private static final String NOTIFICATION_ARRAYSITE_ADD = "ArraySiteAdd";
	/**
	 * With the add name above, these are the only notification event names that
	 * generateArraySiteSystemEvent accepts. Matching ignores case; the add name yields message 199
	 * and this one yields 200.
	 */
	private static final String NOTIFICATION_ARRAYSITE_DELETE = "ArraySiteDelete";
	
	/**
	 * constructor
	 */
	public NIHardwareSystemEventGenerator (NISystemEventAgent sysEventAgent) {
		// The agent is passed straight to the superclass; this class keeps no other state per
		// instance.
		super(sysEventAgent);
	}	
	
	/**
	 * implementation from superclass
	 */
	@Override
	public List generateFromEvent(NIEventImpl event) {
		List resultList = new ArrayList(4);
		
		//filter event
		if (!(event instanceof NIHardwareChangedEventImpl)) {
			// Any other event type yields an empty list rather than null, so callers can always
			// iterate the result.
			return resultList;
		}
		
		NIHardwareChangedEventImpl hardwareChangedEvent = (NIHardwareChangedEventImpl)event;
		
		NIHardwareResource oldResource = hardwareChangedEvent.getOldResource();
		NIHardwareResource newResource = hardwareChangedEvent.getNewResource();
		// The helpers below dereference both snapshots without checking for null, so this guard
		// keeps them from failing when either side is absent. An event that lacks a side produces
		// no system events at all.
		if (oldResource == null || newResource == null) {
			return resultList;
		}
		
		// The helpers are independent, so one change can produce several events. For example, a
		// node whose state and location code both differ yields a state event (76) followed by a
		// replacement event (157). The call order fixes the order callers see: state, replacement,
		// HMC config, node config, removed children, topology, link status, port speed, harvest.
		List tmp = generateStateChangedEvt (hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateHardwareReplacedEvt (hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateHMCConfigChangedEvt (hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateNodeConfigChangedEvt (hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateHardwareResourceRemovedEvt(hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateTopologyModifiedEvt(hardwareChangedEvent);
		resultList.addAll(tmp);		
			
		tmp = generateZHyperLinkPortLinkStatusChangedEvt(hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateZHyperLinkPortPortSpeedChangedEvt(hardwareChangedEvent);
		resultList.addAll(tmp);
		
		tmp = generateHarvestStateChangedEvt(hardwareChangedEvent);
		resultList.addAll(tmp);
		return resultList;
	}	
	
	/**
	 * generate events related with harvest state change
	 */
	private List generateHarvestStateChangedEvt (NIHardwareChangedEventImpl evt) {
		List resultList = new ArrayList();
		int severity = -1;
		int msgID = 305;
		NIHardwareResource newResource = evt.getNewResource();
		
		//storage system harvest value change
		if (newResource instanceof NIStorageSystem) {
			NIResourceID displayObject = newResource.getID();        				
			String param = newResource.getSerial();
			String oldHarvestValue = ((NIStorageSystem)evt.getOldResource()).getHarvestValue();
			String newHarvestValue = ((NIStorageSystem)evt.getNewResource()).getHarvestValue();

			// A non-zero compareTo result means the strings differ. For example, old "A" and new
			// "B" yield one event 305 at severity 1, with string parameters serial, "A" and "B".
			if (oldHarvestValue.compareTo(newHarvestValue) != 0) {
				NISystemEventImpl sysEvt = new NISystemEventImpl (msgID, 1, 
						new Object[] {displayObject, oldHarvestValue, newHarvestValue}, 
						new String[] {param, oldHarvestValue, newHarvestValue});
				// The ESS ID is set only when the new resource has an SFID; otherwise the event is
				// added without one.
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());				
				}
				resultList.add(sysEvt);
			}
		}
		return resultList;
	}	
	
	/**
	 * generate event for ZHyperLinkPort link status change
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateZHyperLinkPortLinkStatusChangedEvt (NIHardwareChangedEventImpl evt) {
		List resultList = new ArrayList();
		int severity = 1; //default 
		int msgID = 288;
		NIHardwareResource newResource = evt.getNewResource();
		
		// Both snapshots are cast to NIZHyperLinkPort, so the old resource must also be a
		// zHyperLink port.
		if (newResource instanceof NIZHyperLinkPort) {
			NIResourceID displayObject = newResource.getID();        				
			String param = newResource.getSerial();
			int oldLinkStatusValue = ((NIZHyperLinkPort)evt.getOldResource()).getLinkStatus();
			int newLinkStatusValue = ((NIZHyperLinkPort)evt.getNewResource()).getLinkStatus();
			
			if (oldLinkStatusValue != newLinkStatusValue) {
				// Severity depends only on the new status: 0 gives 1, 1 or -1 gives 2, and any
				// other value keeps the default of 1. For example, a change from 0 to -1 raises
				// event 288 at severity 2.
				if (newLinkStatusValue == 0) severity = 1;
				else if (newLinkStatusValue == 1 || newLinkStatusValue == -1) severity = 2;

				// The object form carries the statuses as Integer values, and the string form
				// carries the serial and the statuses in decimal.
				NISystemEventImpl sysEvt = new NISystemEventImpl (msgID, severity, 
						new Object[] {displayObject, new Integer(oldLinkStatusValue), new Integer(newLinkStatusValue)}, 
						new String[] {param, String.valueOf(oldLinkStatusValue), String.valueOf(newLinkStatusValue)});
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());				
				}
				resultList.add(sysEvt);
			}
		}		
		return resultList;		
	}		

	
	/**
	 * generate event for ZHyperLinkPort port speed change
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateZHyperLinkPortPortSpeedChangedEvt (NIHardwareChangedEventImpl evt) {
		List resultList = new ArrayList();
		int severity = -1; //default 
		int msgID = 289;
		NIHardwareResource newResource = evt.getNewResource();		
		if (newResource instanceof NIZHyperLinkPort) {
			// Severity is fixed at 1 for every zHyperLink port. Events are built only inside this
			// branch, so the -1 default never reaches an event.
			severity = 1;
			String param =  newResource.getSerial();
			NIResourceID displayObject =  newResource.getID();
			String oldPortSpeedValue = ((NIZHyperLinkPort)evt.getOldResource()).getPortSpeed();
			String newPortSpeedValue = ((NIZHyperLinkPort)evt.getNewResource()).getPortSpeed();
			// Speeds are compared as strings with equals, so values that differ only in case or
			// spacing still count as a change.
			if (!oldPortSpeedValue.equals(newPortSpeedValue)) {
				NISystemEventImpl sysEvt = new NISystemEventImpl (msgID, severity, 
						new Object[] {displayObject, oldPortSpeedValue, newPortSpeedValue}, 
						new String[] {param, oldPortSpeedValue, newPortSpeedValue});
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());				
				}
				resultList.add(sysEvt);				
			}			
		}		
		return resultList;
	}
	
	/**
	 * generate event for hardware resource removed 
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateHardwareResourceRemovedEvt (NIHardwareChangedEventImpl evt) {
		List resultList = new ArrayList();
		int msgID = 235;
		int severity =  1;

		
		// The comparison runs only when the old snapshot had at least one child and the new
		// snapshot has a child array, which may be empty. If the new array is null, nothing is
		// reported.
		if (evt.getOldResource().getChildrenIdList() != null && evt.getOldResource().getChildrenIdList().length > 0
				&& evt.getNewResource().getChildrenIdList() != null) {
			
			String []newChildren = evt.getNewResource().getChildrenIdList();
			String []oldChildren = evt.getOldResource().getChildrenIdList();
			//for each old child
			for (int oldIndex = 0; oldIndex < oldChildren.length; oldIndex++) {
				boolean alreadyExist = false;
				for (int newIndex = 0; newIndex < newChildren.length; newIndex++) {
					if (newChildren[newIndex].equals(oldChildren[oldIndex])) {
						alreadyExist = true;
						break;
					}
				}
				//deleted
				if (alreadyExist == false) {
					logger.debug_general("The deleted object displayid is " + oldChildren[oldIndex]);				
					// Here the display object is the bare child ID string, and no ESS ID is
					// attached to the event.
					NISystemEventImpl sysEvt = new NISystemEventImpl (msgID,severity,
							new Object[] {oldChildren[oldIndex]},
							new String[] {oldChildren[oldIndex]});
					
					resultList.add(sysEvt);
				}
			}
		}	
		return resultList;
	}	
	
	/**
     * generate event if topology option is modified
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateTopologyModifiedEvt(NIHardwareChangedEventImpl evt) {
		List resultList = new ArrayList(1);
		NIHardwareResource newResource = evt.getNewResource();
		
		// Only IO ports have a topology option. The old resource is cast to NIIOPort as well, so
		// both snapshots must be ports.
		if (newResource instanceof NIIOPort) {
			NIIOPort port = (NIIOPort)newResource;
			NIIOPort oldPort = (NIIOPort)evt.getOldResource();
			
			// The full ID is cast to the hardware NIIOPortID to reach its ESS. A separate
			// NIIOPortID from the identifiers package is then built from that ESS and the
			// interface ID, and serves as the display object.
			NIIOPortID fullID = (NIIOPortID)port.getID();
			
			//new display ID for system event
			com.ibm.storage.ess.ni.identifiers.NIIOPortID param0 = 
							new com.ibm.storage.ess.ni.identifiers.NIIOPortID(fullID.getESS(), port.getInterfaceID());
			
			// Options are compared by runtime class, not by equals, so two options of the same
			// class never raise event 53. The string parameters are "I" followed by intTo4DigitHex
			// of the interface ID, and the converted text of the new option.
			if (oldPort.getTopologyOption().getClass() != port.getTopologyOption().getClass()) {
				resultList.add(new NISystemEventImpl(53, 1, 
							new Object[] {param0, port.getTopologyOption() },
							new String[] {"I" + NISystemEventUtil.intTo4DigitHex (port.getInterfaceID()), 
					NISystemEventConverter.fromNIIOPortTopo(port.getTopologyOption())}));											
			}
		} 
		return resultList;
	}			
	
	/**
	 * generate hardware state changed event
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateStateChangedEvt(NIHardwareChangedEventImpl evt) {
		// msgID and severity start at 0. A state that falls in none of a branch's severity lists
		// is reported with severity 0.
		int msgID = 0;
		int severity = 0;
		NIHardwareResource newResource = evt.getNewResource();
		// The display object defaults to the resource ID and the parameter to the serial; the
		// branches below may replace either one.
		NIResourceID displayObject = evt.getNewResource().getID();
		int oldState = evt.getOldResource().getState();
		int newState = evt.getNewResource().getState();
		List resultList = new ArrayList(1); 
		String param = newResource.getSerial();
		NISystemEventImpl sysEvt = null;
		
		// Nothing is produced unless the numeric state differs. The first instanceof branch that
		// matches decides the message ID and severity.
		if (newState != oldState) {
			logger.debug_general("Generating Hardware State Change Event."
					+ "newState: " + newState + " oldState: " + oldState);
			//storage system state change
			if (newResource instanceof NIStorageSystem) {
				// For a storage system, the display object narrows to its ESS, and the parameter
				// comes from decorateESSName, which is inherited from the superclass.
				displayObject = evt.getNewResource().getID().getESS();				
                param = decorateESSName();
				msgID = 112;
				//Generate the severity information according to the newState.
				if (newState == 0 || newState == 5 
						|| newState == 7
						|| newState == 8 
						|| newState == 9) {
					// For example, a storage system moving from state 1 to state 5 raises event
					// 112 with severity 1. A new state outside both lists, such as 4, leaves
					// severity at 0.
					severity = 1;
				} else if (newState == 2 || newState == 3 
						|| newState == 6 
						|| newState == 11) {
					severity = 2;
				}
			}
			//cec state change
			else if (newResource instanceof NINode) {
				// Nodes are named by node number instead of serial.
				param = String.valueOf(((NINode)newResource).getNodeNum());
				msgID = 76;
				//Generate the severity information according to the newState.
				if (newState == 0 || newState == 10) {
					severity = 1;
				} else if (newState == 3) {
					severity = 3;
				} else if (newState == 2 || newState == 6 || newState == 19) {
					severity = 2;
				}
			}
			//HMC state change
			else if (newResource instanceof NIHMC) {
				// HMCs are named by host name instead of serial. States 0 and 12 map to severity
				// 1, state 3 to 3, and states 1 and 6 to 2.
				param = String.valueOf(((NIHMC)newResource).getHostName());
				msgID = 36;
				boolean dualHMC = NISecurityUtil.dualHMCsConfigured(); //dual HMC ?
				//Generate the severity information according to the newState.
				if (newState == 0 || newState == 12) {
					severity = 1;
				} else if (newState == 3) {
					severity = 3;
				} else if (newState == 1 || newState == 6) {
					severity = 2;
				}
			}
			else if (newResource instanceof NIStorageEnclosure) {
				param =  newResource.getSerial();
				msgID = 188;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 2 || newState ==6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}				
			}
			else if (newResource instanceof NIStorageDrive) {
				// For drives, states 0 and 10 both map to severity 1, state 6 to 2 and state 3 to
				// 3. Unlike enclosures, state 2 falls through and stays at 0.
				param =  newResource.getSerial();
				msgID = 17;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 10){
					severity = 1;
				}else if (newState == 6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}				
			}
			else if (newResource instanceof NIIOEnclosure) {
				param =  newResource.getSerial();
				msgID = 190;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 6 || newState ==2){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}				
			}
			else if (newResource instanceof NIHACard) {
				param =  newResource.getSerial();
				msgID = 189;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 2 || newState ==6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}				
			}
			else if (newResource instanceof NIIOPort) {
				msgID = 52;
				// The port parameter has the same form as in topology events: "I" plus
				// intTo4DigitHex of the interface ID.
				param = "I" + NISystemEventUtil.intTo4DigitHex (((NIIOPort)newResource).getInterfaceID());
				if (newState == 0 || newState == 13) {
					severity = 1;
				} else if (newState == 3 || newState == 6) {
					severity = 2;
				}
				
			}
			else if (newResource instanceof NIDCUPS) {
				// DCUPS has the widest list for severity 2 (states 6 and 15 through 18), and state
				// 2 is not in it.
				msgID = 90;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 6 || newState == 15 || newState == 16
						  || newState == 17 || newState == 18){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}				
			}
			else if (newResource instanceof NIDACard) {
				// DA cards take their own path. Their event also carries the card's DA pair object
				// and its numeric pair value, so it is built, stamped and returned here without
				// reaching the shared construction below.
				msgID = 16;
				//refine severity
				if (newState == 0){
					severity = 1;
				}else if (newState == 2 || newState ==6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}	
				//msgID 16
				sysEvt = new NISystemEventImpl (msgID, severity,
						new Object[] {displayObject, ((NIDACard)newResource).getDAPair(), new Integer(oldState), new Integer(newState) },
					    new String[] {param, String.valueOf(((NIDACard)newResource).getDAPair().getDaPair()), String.valueOf(oldState), String.valueOf(newState) });
					if (evt.getNewResource().getSFID() != null) {
						sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
					}
					resultList.add(sysEvt);
					return resultList;
			}			
			else if (newResource instanceof NIPCIePCNCard) {
				msgID = 286;
				 if (newState == 0){
					severity = 1;
				}else if (newState == 2 || newState ==6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}
				
			}else if (newResource instanceof NIZHyperLinkPort) {
				// The remaining branches share one mapping: state 0 gives 1, states 2 and 6 give
				// 2, state 3 gives 3, and anything else stays at 0. Only the message ID differs.
				msgID = 287;
				 if (newState == 0){
					severity = 1;
				}else if (newState == 6 || newState ==2){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}
				
			}
			else if (newResource instanceof NIIOGroupEnclosure) {
				msgID = 306;
				 if (newState == 0){
					severity = 1;
				}else if (newState == 6 || newState ==2){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}
				
			}
			else if (newResource instanceof NIPCIePCNGen3Card) {
				msgID = 307;
				 if (newState == 0){
					severity = 1;
				}else if (newState == 2 || newState ==6){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}
				
			}
			else if (newResource instanceof NIDwrPSU) {
				msgID = 308;
				 if (newState == 0){
					severity = 1;
				}else if (newState == 6 || newState ==2){
					severity = 2;
				}else if (newState == 3){
					severity = 3;
				}
				
			}
			else {
				// Other resource types produce no state event, even though their state changed.
				return resultList;//Will do nothing and return
			}

			//Generate the system event.
			sysEvt = new NISystemEventImpl (msgID, severity,
					new Object[] {displayObject, new Integer(oldState), new Integer(newState) },
				    new String[] {param, String.valueOf(oldState), String.valueOf(newState) });
			
			if (evt.getNewResource().getSFID() != null) {
				sysEvt.setESSID(evt.getNewResource().getSFID().getESS());				
			}
			resultList.add(sysEvt);
		}
		return resultList;
	}
	
	/**
	 * generate hardware resource replaced event
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateHardwareReplacedEvt (NIHardwareChangedEventImpl evt) {
		int msgID = 0;
		int severity = 0;
		NIHardwareResource newResource = evt.getNewResource();
		NIResourceID displayObject = evt.getNewResource().getID();
		// A replacement is detected only from the location code; serial and state play no part
		// here.
		String oldLocationCode = evt.getOldResource().getLocationCode();
		
		String newLocationCode = evt.getNewResource().getLocationCode();
		List resultList = new ArrayList(1); 
		String param = newResource.getSerial();
		
		
		// A missing code on either side, or codes that are equal when case is ignored, means no
		// replacement. For example, "abc" against "ABC" is not a change.
		if (oldLocationCode == null || newLocationCode == null
				|| oldLocationCode.equalsIgnoreCase(newLocationCode)) {
			return resultList;
		}
		
		// Every replacement event uses severity 1; only the message ID depends on the type.
		severity = 1;
		//node replaced
		if (newResource instanceof NINode) {
			param = String.valueOf(((NINode)newResource).getNodeNum());
			msgID = 157;
		}
		//HMC replaced
		else if (newResource instanceof NIHMC) {
			param = String.valueOf(((NIHMC)newResource).getHostName());
			msgID = 160;
		}
		//storage enclosure replaced
		else if (newResource instanceof NIStorageEnclosure) {
			msgID = 163;
		}
		// storage drive replaced
		else if (newResource instanceof NIStorageDrive) {
			msgID = 166;
		}
		// IO enclosure replaced
		else if (newResource instanceof NIIOEnclosure) {
			msgID = 187;
		}
		// RPC replaced
		else if (newResource instanceof NIRPCCard) {
			// RPC cards and battery modules appear only in this chain, not in the state-change
			// chain, so only their replacement is reported.
			msgID = 178;
		}
		// HA replaced
		else if (newResource instanceof NIHACard) {
			msgID = 169;
		}
		// battery model replaced
		else if (newResource instanceof NIBatteryServiceModule) {
			msgID = 181;
		}
		// DCUPS replaced
		else if (newResource instanceof NIDCUPS) {
			msgID = 175;
		}
		// DA replaced
		else if (newResource instanceof NIDACard) {
			msgID = 184;
		}
		else if (newResource instanceof NIPCIePCNCard) {
			msgID = 290;
		}
		else if (newResource instanceof NIIOGroupEnclosure) {
			msgID = 309;
		}
		else if (newResource instanceof NIPCIePCNGen3Card) {
			msgID = 310;
		}
		else if (newResource instanceof NIDwrPSU) {
			msgID = 311;
		}
		else {
			// Resource types not named above produce no replacement event.
			return resultList;
		}
		// Events carry the old and new location codes; nodes and HMCs use node number or host name
		// as the parameter, and other types use the serial.
		NISystemEventImpl sysEvt = new NISystemEventImpl (msgID, severity,
				new Object[] {displayObject, oldLocationCode, newLocationCode},
			    new String[] {param, oldLocationCode, newLocationCode});
			
		if (evt.getNewResource().getSFID() != null) {
			sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
		}			
		
		resultList.add(sysEvt);
		
		return resultList;
	}
	
	/**
	 * generate events as hmc configuration changed.
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */
	private List generateHMCConfigChangedEvt (NIHardwareChangedEventImpl evt) {
		NIHardwareResource newResource = evt.getNewResource();
		NIHardwareResource oldResource = evt.getOldResource();
		List resultList = new ArrayList(5); 
		// Both snapshots are cast to NIHMC, so both must be HMCs. Six fields are compared
		// independently, so one change can add up to six events, in the order LIC bundle, command,
		// modem, WUI, AOS, RSC.
		if (newResource instanceof NIHMC) {
			int severity = 1;
			NIHMC newHMC = (NIHMC)newResource;
			NIHMC oldHMC = (NIHMC)oldResource;
			NIResourceID displayObject = evt.getNewResource().getID();
			String param = String.valueOf(newHMC.getHMCNum());
			String oldLICBundle = oldHMC.getLICBundle();
			String newLICBundle = newHMC.getLICBundle();
			// A null new bundle never raises event 32. A non-null bundle that differs from the old
			// one, including an old null, does raise it.
			if (newLICBundle != null && !newLICBundle.equals(oldLICBundle)) {
				resultList.add(new NISystemEventImpl(32, severity, 
						new Object[] {displayObject, newLICBundle}, 
						new String[] {param, newLICBundle}));
			}

			//command access
			int oldCmdAccess = oldHMC.getCmdAccess();
			int HMCCmdAccess = newHMC.getCmdAccess();
			if (HMCCmdAccess != oldCmdAccess) {
				// Events 34 and 33, like 32 above, are added without an ESS ID; events 35, 256 and
				// 257 below get one when an SFID exists.
				resultList.add(new NISystemEventImpl(34, severity, 
						new Object[] {displayObject, new Integer(HMCCmdAccess)}, 
						new String[] {param, String.valueOf (HMCCmdAccess)}));
			}
			
			
			//modem access
			int oldModemAccess = oldHMC.getModemAccess();
			int HMCModemAccess = newHMC.getModemAccess();
			if (HMCModemAccess != oldModemAccess) {
				resultList.add(new NISystemEventImpl(33, severity, 
						new Object[] {displayObject, new Integer(HMCModemAccess)}, 
						new String[] {param, String.valueOf(HMCModemAccess)}));
			}
			
			//wui access
			int oldWUIAccess = oldHMC.getWUIAccess();
			int HMCWUIAccess = newHMC.getWUIAccess();
			if (HMCWUIAccess != oldWUIAccess) {
				NISystemEventImpl sysEvt = 
						new NISystemEventImpl(35, severity, 
								new Object[] {displayObject, new Integer(HMCWUIAccess)}, 
								new String[] {param, String.valueOf(HMCWUIAccess)});
				
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
				}				
				resultList.add(sysEvt);
			}
			
			//AOS access
			int oldAOSACCESS = oldHMC.getAOSAccess();
			int HMCAOSAccess = newHMC.getAOSAccess();
			if (oldAOSACCESS != HMCAOSAccess) {
				// AOS and RSC events identify the HMC by the old snapshot's MTMS string instead of
				// the resource ID, and add the HMC number as a further parameter.
				NISystemEventImpl sysEvt = 
						new NISystemEventImpl(256, severity, 
								new Object[] {oldHMC.getMtms(), new Integer(HMCAOSAccess), new Integer(newHMC.getHMCNum())}, 
								new String[] {oldHMC.getMtms(), String.valueOf(HMCAOSAccess), newHMC.getHMCNum() + ""});
				
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
				}				
				resultList.add(sysEvt);
			}	
			
			//RSC access
			int oldRSCAccess = oldHMC.getRSCAccess();
			int HMCRSCAccess = newHMC.getRSCAccess();
			if (oldRSCAccess != HMCRSCAccess) {
				//get rsc accesscode
				StringBuilder url = null;
				String rscURLBase = "https://localhost:13443/svcapi/svctasks/hmc/";
				String rscValuesURLSuffix = "RscConfiguration";
				String rscCodeURLSuffix = "RscAccessCode";
				String rscVal = "";
				String rscCode = "";

				// The RSC configuration value and access code are fetched by two synchronous
				// ServiceManager.get calls. Each URL is the fixed base, then the old snapshot's
				// MTMS, a slash and a suffix.
				url = new StringBuilder (rscURLBase).append(oldHMC.getMtms())
						.append("/").append(rscValuesURLSuffix);

				//rsc configuration value
				rscVal = ServiceManager.get(url.toString());

				url = new StringBuilder (rscURLBase).append(oldHMC.getMtms())
						.append("/").append(rscCodeURLSuffix);

				//rsc access code
				rscCode = ServiceManager.get(url.toString());
				
				// Both fetched strings are passed as the last two parameters of event 257, in the
				// object form and in the string form.
				NISystemEventImpl sysEvt = 
						new NISystemEventImpl(257, severity, 
								new Object[] {oldHMC.getMtms(), new Integer(HMCRSCAccess), new Integer(newHMC.getHMCNum()), rscVal, rscCode}, 
								new String[] {oldHMC.getMtms(), HMCRSCAccess + "", newHMC.getHMCNum() + "", rscVal, rscCode});
				
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
				}				
				resultList.add(sysEvt);
			}			
			
		}
		
		return resultList;
	}	

	
	/**
	 * generate events as node configuration changed.
	 * @param evt NIHardwareChangedEvent
	 * @return List system events
	 */	
	private List generateNodeConfigChangedEvt (NIHardwareChangedEventImpl evt) {
		NIHardwareResource newResource = evt.getNewResource();
		NIHardwareResource oldResource = evt.getOldResource();
		List resultList = new ArrayList(5); 
		// For nodes, only the LIC bundle is compared. The null rule is the same as for the HMC
		// bundle, and event 74 is named by node number.
		if (newResource instanceof NINode) {
			int severity = 1;
			NINode newNode = (NINode)newResource;
			NINode oldNode = (NINode)oldResource;
			NIResourceID displayObject = evt.getNewResource().getID();
			String param = String.valueOf(newNode.getNodeNum());
			
			
			String oldLICBundle = oldNode.getLICBundle();
			String newLICBundle = newNode.getLICBundle();
			if (newLICBundle != null && !newLICBundle.equals(oldLICBundle)) {
				NISystemEventImpl sysEvt = 
						new NISystemEventImpl(74, severity, 
								new Object[] {displayObject, newLICBundle}, 
								new String[] {param, newLICBundle});
				
				if (evt.getNewResource().getSFID() != null) {
					sysEvt.setESSID(evt.getNewResource().getSFID().getESS());
				}			
				
			resultList.add(sysEvt);
			}
		}
		
		return resultList;
	}	
	
	/**
	 * generate arraySite related system event
	 * @param notifyMessage String, notification message
	 * @return NISystemEventImpl
	 */	
	public static NISystemEventImpl generateArraySiteSystemEvent(String notifyMessage, NIESSID essID) {
		// Returns null, not an event, when the message does not match or names some other event.
		NISystemEventImpl sysEvt = null;
		// The message must hold "heartbeat:", an event name up to the next colon or semicolon, a
		// colon and a second field, a semicolon, then "{array" with "Site" or "site", a colon, a
		// decimal ID and "}". The class [S,s] also accepts a comma. For example,
		// "heartbeat:ArraySiteAdd:x;{arraySite:12}" gives name ArraySiteAdd and ID 12.
		Pattern p = Pattern.compile("heartbeat:([^:;]+):[^:;]+;\\{array[S,s]ite:(\\d+)\\}");
		Matcher m = p.matcher(notifyMessage);
		
		// find searches anywhere in the message, and only the first match is used.
		if (m.find()) {
			String eventName = m.group(1);
			if (eventName.equalsIgnoreCase(NOTIFICATION_ARRAYSITE_ADD) 
					|| eventName.equalsIgnoreCase(NOTIFICATION_ARRAYSITE_DELETE)) {
				
				int msgID = 0;
				
				if (eventName.equalsIgnoreCase(NOTIFICATION_ARRAYSITE_ADD)) {
					msgID = 199;
				} else {
					msgID = 200;
				}
				// Group 2 holds digits only, but a run too long for an int makes Integer.valueOf
				// throw NumberFormatException. In the example, ID 12 becomes NIMArrayID(essID, 12)
				// in event 199.
				int arraySiteID = Integer.valueOf(m.group(2)).intValue();
				NIMArrayID mArrayID = new NIMArrayID (essID, arraySiteID);
				sysEvt = new NISystemEventImpl (msgID, 1, 
						new Object[] {mArrayID}, 
						new String[] {NISystemEventConverter.fromNIMArrayID(mArrayID)});
			}
		}
		return sysEvt;
	}
}
