/*
 * Listens on a loopback TCP port for text notifications from RAS and reads each connection to its
 * end as one message string. It then hands that string to a bounded queue, which a separate inner
 * handler thread drains. The handler picks a path by the notification type in the message header.
 * Property changes become hardware-changed events that are forwarded and then turned into system
 * events. Array-site changes, serviceable-event status changes and service API object changes are
 * turned straight into system events on the shared system-event queue. The ESS ID, storage
 * facility ID, display-ID prefix and domain service agent are static and shared by every instance,
 * so initDomainServiceAgent has to run before the ESS ID can be resolved.
 */
package com.ibm.storage.ess.ni.agent.hmc.hardware;

import com.ibm.gem.logic.service.ServiceManager;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.NIPhysConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;
import com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.event.extensions.NIHardwareChangedEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventForwarder;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.resource.hardware.NIAbstractHardwareResource;
import com.ibm.storage.ess.ni.resource.hardware.NIHMCImpl;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventGenerator;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventQueue;
import com.ibm.storage.ess.ni.systemevent.hmc.NIHMCUtil;
import com.ibm.storage.ess.ni.systemevent.hmc.NIHardwareSystemEventGenerator;
import com.ibm.storage.ess.ni.systemevent.hmc.NIServiceableEventSystemEventGenerator;
import com.ibm.storage.ess.ni.util.NIQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A thread that owns the listening socket, while the constructor starts a second thread to process
 * what this one receives; the two meet only at MsgQueue.
 */
@SuppressWarnings("unchecked")
public class NIHardwareEventListener extends Thread
{
	private static Logger logger = NILoggerFactory.getLogger(NIHardwareEventListener.class);

	/**
	 * Port bound on the loopback address in run().
	 */
	private static final int HARDWARE_EVENT_PORT = 3901;
	/**
	 * Property names matched case-insensitively in generateHardwareChangedEvent: the event-count
	 * property carries integers, the items and extentions properties carry comma-separated child
	 * ID lists, and a State entry among the special attributes triggers the array-site handling.
	 */
	private static final String ATTR_SERVICEABLE_EVENT_NUMBER = "Number of Open Serviceable Events";
	private static final String ATTR_ITEMS = "items";
	private static final String ATTR_EXTENTIONS = "extentions";
	private static final String ATTR_STATE = "State";

	/**
	 * Static, so shutDown on any instance stops the accept loop of every instance sharing this
	 * class.
	 */
	private static boolean running = true;
	/**
	 * Capacity and percentage given to the NIQueue constructor together with the queue name.
	 */
	private static final int QUEUE_SIZE = 500;
    private static final double QUEUE_REDUCTION_PCT = 5.0;
	/**
	 * Hand-off between run(), which enqueues one raw message per client connection, and
	 * HardwareEventHandler, which dequeues and processes them.
	 */
	private NIQueue MsgQueue = null;
	
	/**
	 * Closed both by run's finally block and by shutDown; closing it from shutDown makes a blocked
	 * accept throw, which ends run's loop.
	 */
	private ServerSocket hwEvtSock;
	/**
	 * Supplied by the constructor; every system event produced by the processing paths is enqueued
	 * here.
	 */
	private NISystemEventQueue sysEvtQueue = null;
	/**
	 * Holds only an NIHardwareSystemEventGenerator; each one is applied to every hardware-changed
	 * event in processEvents.
	 */
	private List sysEvtGenerators = null;
	private NIEventForwarder forwarder = null;
	/**
	 * Set through initDomainServiceAgent; setESSID cannot resolve an ESS ID while this is null.
	 */
	private static NIDomainServiceAgent dsa = null;
	
	/**
	 * Resolved lazily from the first ESS the domain service agent reports, and retried by the
	 * constructor and on each connection in run() while still null.
	 */
	private static NIESSID essID = null;
	private HardwareEventHandler eventHandler = null;
	
	/**
	 * Compared case-insensitively with the second header field; any other type, or no header at
	 * all, falls through to the service-object-change path.
	 */
	private static final String NOTIFICATION_ARRAYSITE_ADD = "ArraySiteAdd";
	private static final String NOTIFICATION_ARRAYSITE_DELETE = "ArraySiteDelete";
	private static final String NOTIFICATION_PROPERTY_CHANGE = "PropertyChange";
	private static final String NOTIFICATION_SERVICEABLE_EVENT_PROPERTY_CHANGE = "ServiceableEventPropertyChange";
	
	/**
	 * Compared case-insensitively with a serviceable event's reference code; a newly opened event
	 * with this code also produces a separate system event.
	 */
	private static final String RSC_LOGIN_REF_CODE = "BEB20021";
	
	private static NIStorageFacilityID sfID;
	/**
	 * The storage facility display ID up to its first hyphen, e.g. "ABC-123" gives "ABC"; used to
	 * build HMC display IDs.
	 */
	private static String DISPLAY_ID_PREFIX;

    /**
     * Builds the queue and starts the handler first, resolves the shared ESS ID and display prefix
     * only while the static ESS ID is still unset, then registers the generator and captures the
     * target queue and forwarder.
     */
    public NIHardwareEventListener(NISystemEventQueue sysEvtQueue)
    {
        this.MsgQueue = new NIQueue("MSGEVENTQ", QUEUE_SIZE, QUEUE_REDUCTION_PCT);

	    if (MsgQueue != null) {
	    	// Started here rather than in run(), so the handler is already waiting on the queue
	    	// when the first message arrives.
	    	eventHandler = new HardwareEventHandler();
	    	eventHandler.start();
	    }

	    // If resolution fails, essID stays null and the next constructed instance tries again.
	    if (essID == null){
	    	setESSID();
	    	setDisplayIDPrefix();
	    }
		this.sysEvtGenerators = new ArrayList();
		sysEvtGenerators.add(new NIHardwareSystemEventGenerator(
				NISystemEventAgent.getSystemEventAgent()));
		this.sysEvtQueue = sysEvtQueue;
		this.forwarder = NIEventServerImpl.getForwarder();

    }
    
	/**
	 * Static setter; it must run before a constructor or run() can resolve the ESS ID, otherwise
	 * setESSID only logs.
	 */
	public static void initDomainServiceAgent(NIDomainServiceAgent dsa){
		NIHardwareEventListener.dsa = dsa;
	}

	/**
	 * Takes the first ESS in the result list; an unsuccessful or empty result leaves essID
	 * unchanged, and server exceptions are logged rather than thrown.
	 */
	private static void setESSID() {
		try{
			if(dsa != null){
				NIConfigQueryResult serverESSs = null;
				serverESSs = dsa.getESSs();
				if(serverESSs.isSuccessful() && serverESSs.getResourceList().size()>0){
					NIESS niess = (NIESS) serverESSs.getResourceList().get(0);
					essID = (NIESSID) niess.getID();
				}
			} else {
				logger.debug_general("Unable to set ess id because domain service agent is null.");
			}
		} catch(NIServerException serverException){
			logger.debug_general("Unable to set ess id");
			logger.throwable(serverException);
		}
	}
	
	/**
	 * Retries the ESS ID if needed, derives the storage facility ID from it, and queries that
	 * facility to cut its display ID; any query failure is logged and leaves DISPLAY_ID_PREFIX as
	 * it was.
	 */
	private static void setDisplayIDPrefix() {
		if(essID == null){
			setESSID();
		}
		if(essID != null){
			sfID = essID.getStorageFacility();
		}
		if(sfID != null){
			try {
				NIAbstractHardwareResource sf = (NIAbstractHardwareResource) NIHardwareResourceQueryAdapter.init(sfID);
				if(sf != null){
					DISPLAY_ID_PREFIX = sf.getDisplayID().trim().split("-")[0];
				}
			} catch (Exception e) {
				logger.throwable(e);
			}
		}
	}

	/**
	 * URLEncoder produces form encoding, where a space becomes "+", and a literal plus has already
	 * become "%2B", so replacing "+" turns only spaces into "%20"; e.g. "hmc 1" gives "hmc%201".
	 * UTF-8 is always supported by Java, so the catch does not fire in practice.
	 */
	private static String encodePathSegment(String segment) {
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the field between "heartbeat:" and the next colon of the first header shaped
	 * heartbeat:type:id; e.g. "heartbeat:PropertyChange:0000000BBL00001AK;" gives
	 * "PropertyChange". Returns null when no such header exists.
	 */
	private static String getNotificationType(String rawMsg) {
		String notificationType = null;
        Pattern eventNamePattern = Pattern.compile("heartbeat:([^:;]+):[^;:]+;");
        Matcher eventNameMatcher = eventNamePattern.matcher(rawMsg);
        if (eventNameMatcher.find())
        {
        	notificationType = eventNameMatcher.group(1);
        }
        return notificationType;
	}
	
	/**
	 * let SystemEventAgent work to finish analyze
	 * @param rawMsg
	 * @throws IOException 
	 */
	private void processEvents(String rawMsg) throws IOException  {
        
		// Dispatches on the notification type; the property-change and array-site paths do nothing
		// unless this server is the HMC leader.
		String notificationType = NIHardwareEventListener.getNotificationType(rawMsg);

		boolean isMessageLeader = NIHMCUtil.isHMCLeader();
		
		if (NOTIFICATION_PROPERTY_CHANGE.equalsIgnoreCase(notificationType)){ //check for property change
			if(isMessageLeader){ //only lead essServer needs to process the property change events
				// ======== hardware change event ===========
				NIHardwareChangedEventImpl[] hardwareChangedEvents = generateHardwareChangedEvent(rawMsg);
				if (hardwareChangedEvents != null)
				{
					// all events in hardwareChangedEvents MUST be forwarded
					for (int i = 0; i < hardwareChangedEvents.length; i++)
					{
						if ((hardwareChangedEvents[i].getNewResource() != null) && (hardwareChangedEvents[i].getOldResource() != null))
							logger.debug_general("Generated NIHardwareChangedEvent for : " 
									+ hardwareChangedEvents[i].getID()  + " " + hardwareChangedEvents[i].getOldResource().getComponentName());
						// Each event is forwarded first and then run through every generator, with
						// the resulting system events enqueued in generation order.
						forwarder.forwardEvent(hardwareChangedEvents[i]);
						
						// generate system events from hardware change events
						for (int index = 0; index < sysEvtGenerators.size(); index++){
							List sysEvents = ((NISystemEventGenerator)sysEvtGenerators.get(index)).generateFromEvent(hardwareChangedEvents[i]);
							for(int ii=0; ii<sysEvents.size(); ii++){
								sysEvtQueue.enqueueSystemEvent((NISystemEventImpl)sysEvents.get(ii));
							}
						}
					}
				}
			} 
		} else if (NOTIFICATION_ARRAYSITE_ADD.equalsIgnoreCase(notificationType) || NOTIFICATION_ARRAYSITE_DELETE.equalsIgnoreCase(notificationType)){ //only lead essServer need to process ArraySiteAdd/ArraySiteDelete events
			if (isMessageLeader){
				// A null result from the generator means nothing is queued for this message.
				NISystemEventImpl arraySiteEvent = NIHardwareSystemEventGenerator.generateArraySiteSystemEvent(rawMsg, essID);
				if (arraySiteEvent != null){
					sysEvtQueue.enqueueSystemEvent(arraySiteEvent);	
				}
			}
		} else if (NOTIFICATION_SERVICEABLE_EVENT_PROPERTY_CHANGE.equalsIgnoreCase(notificationType)){
			// Matches each property:name;oldValue:x;newValue:y; block; either value may be empty.
			Pattern notiPat = Pattern.compile("property:[^;:]+;oldValue:[^;:]*;newValue:[^;:]*;");
	        Matcher notification = notiPat.matcher(rawMsg);
	        
	        String oldServicabelEventSt = null;
	        String NewServicabelEventSt = null;
	        String oldCallHomeSt = null;
	        String newCallHomeSt = null;
	        // Ints used as flags; a later block can set one but never clears it.
	        int isNewServicableEvent = 0;
	        int isClosedServicableEvent = 0;
	        int isCallHomeComplete = 0;
	        
	        //handle data here
	        while(notification.find())
	        {
	            String notifyItem = notification.group();
	            String items[] = notifyItem.split(";");
	            String property = items[0].split(":")[1];

				if ("Status".equalsIgnoreCase(property)) {
		            // An empty value such as "oldValue:" splits into a single element, so the
		            // variable keeps null or the value from an earlier block.
		            if (items[1].split(":").length > 1)
		            	oldServicabelEventSt = items[1].split(":")[1];
		            if ((items[2].split(":").length > 1))
		            	NewServicabelEventSt = items[2].split(":")[1];
		            // A new event needs the status to go from the literal text "null" to "open"; a
		            // new value of "close" marks a closed event whatever the old value was.
		            if (("null".equalsIgnoreCase(oldServicabelEventSt)) && ("open".equalsIgnoreCase(NewServicabelEventSt))){
		            	isNewServicableEvent = 1;
		            }
		            else if ("close".equalsIgnoreCase(NewServicabelEventSt)){
		            	isClosedServicableEvent = 1;
		            }
				} else if ("CallHomeStatus".equalsIgnoreCase(property)) {
		            if (items[1].split(":").length > 1)
		            	oldCallHomeSt = items[1].split(":")[1];
		            if ((items[2].split(":").length > 1))
		            	newCallHomeSt = items[2].split(":")[1];
		            // Call-home is complete only on a move from "attempting" to "successful" or
		            // "failed".
		            if (("attempting".equalsIgnoreCase(oldCallHomeSt))
							&& (("successful".equalsIgnoreCase(newCallHomeSt)) || ("failed".equalsIgnoreCase(newCallHomeSt)))) {
		            	isCallHomeComplete = 1;
		            }
				}
	        }

	        // get serviceable event number
	        int eventNum = 0;
	        NIServiceableEvent serviceableEvent = null;
	        // The event number is the header ID when it is all digits, e.g.
	        // "heartbeat:ServiceableEventPropertyChange:42;" gives 42; otherwise it stays 0.
	        Pattern notiParten = Pattern.compile("heartbeat:[^:;]+:(\\d+);");
	        Matcher noti = notiParten.matcher(rawMsg);
	        if(noti.find())
	        	eventNum = Integer.parseInt(noti.group(1));

        	// The full event is fetched only for new or call-home-complete events; a closed event
        	// needs only its number. An IOException is logged and leaves serviceableEvent null.
        	if((isCallHomeComplete == 1) || (isNewServicableEvent == 1)){
    			try {
    				serviceableEvent = NIHardwareResourceQueryAdapter.getServiceableEventByNumber(eventNum);
    			} catch (IOException e) {
    				logger.error("can not get serviceable event by number: "+eventNum+".");
    			}
	        }

        	List systemEvents = new ArrayList();
	        
			// The leader handles both cases; any other server handles them only for a fetched
			// event that is not cross-HMC. Closed events below are handled on every server.
			if (isMessageLeader || ((serviceableEvent != null) && !serviceableEvent.isCrossHMC()))
			{
	        	if (isCallHomeComplete == 1){
	        		List callHomeEvents = NIServiceableEventSystemEventGenerator.generateCallHomeCompleteSystemEvent(serviceableEvent);
	        		if (callHomeEvents != null)
	        			systemEvents.addAll(callHomeEvents);
	        	}
	        	
	        	if (isNewServicableEvent == 1){
	        		List serviceableEvents = NIServiceableEventSystemEventGenerator.handleServiceableEvent(serviceableEvent, essID);
					if (serviceableEvents != null)
						systemEvents.addAll(serviceableEvents);
	        	}
			}
			
        	if (isClosedServicableEvent == 1){
    			List serviceableEvents = NIServiceableEventSystemEventGenerator.handleServiceableEvent(eventNum, 
    					essID );
    			if (serviceableEvents != null)
					systemEvents.addAll(serviceableEvents);
        	}
        	
        	// Events are queued after all are generated: call-home first, then new-event, then
        	// closed-event events.
        	for(int i=0; i<systemEvents.size(); i++){
        		sysEvtQueue.enqueueSystemEvent((NISystemEventImpl)systemEvents.get(i));
        	}
        	
        	// check if issue login password recovery event
        	if (serviceableEvent != null &&
        			serviceableEvent.getRefCode() != null && RSC_LOGIN_REF_CODE.equalsIgnoreCase(serviceableEvent.getRefCode())){
        		// Sits outside the leader condition, so any server that fetched a newly opened
        		// event with this reference code queues it.
        		if (isNewServicableEvent == 1){
		        	NISystemEventImpl sysEvt = new NISystemEventImpl(267, 1);
		        	sysEvt.setESSID(essID);
					sysEvtQueue.enqueueSystemEvent(sysEvt);
        		}
        	}
		} else { // systemObjectChangedEvent
			// Any unrecognized type is tried as a service API object change; an empty result is
			// only logged.
			List sysEvents = generateServiceObjectChangedEvent(rawMsg);
			if(sysEvents!= null && sysEvents.size()!=0){
				for(Object sysEvt : sysEvents){
					sysEvtQueue.enqueueSystemEvent((NISystemEventImpl)sysEvt);
				}
			} else {
				logger.debug_general("can not identify event type" +
						" from raw string " + rawMsg);
			}			
		}
	}

	/**
	 * Receives a rawMsg from RAS
	 * rawMsg will be something like
	 * heartbeat:PropertyChange:0000000BBL00001AK;property:State;oldValue:available;newValue:offline;;
	 * @param rawMsg
	 * @return NIHardwareChagnedEvent
	 */
	private static NIHardwareChangedEventImpl[] generateHardwareChangedEvent(String rawMsg) {
			
	    // Header gives the hardware ID, and the property blocks give the old values used to build
	    // an old-resource snapshot next to a freshly fetched new one.
	    String embededPattern = "heartbeat:[^:;]+:[^;:]+;";
		String propertyPattern = "property:[^;:]+;oldValue:[^;:]*;newValue:[^;:]*;";
		Pattern eventPattern = Pattern.compile(embededPattern);	        
        Matcher eventMatcher = eventPattern.matcher(rawMsg);
        if (eventMatcher.find())
        {
            // Third colon field of the header with its semicolon stripped, e.g.
            // "heartbeat:PropertyChange:0000000BBL00001AK;" gives "0000000BBL00001AK".
            String hardwareID = eventMatcher.group().split(":")[2];
            if(hardwareID != null) hardwareID = hardwareID.replaceAll(";", "");

            // new resource is fetched from RAS, old resource is cloned from it
            NIAbstractHardwareResource oldResource = null;
            NIHardwareResource newResource = null;
            try {
            	// The storage facility is looked up from the hardware ID itself; an IOException or
            	// a null result means no events for this message.
            	newResource = NIHardwareResourceQueryAdapter.getHardwareResourceByID(
            			NIHardwareResourceQueryAdapter.getSFID(hardwareID), hardwareID, false);
            } catch (IOException e) {
            	logger.debug_general("Can not get hardware object " + hardwareID);
            	return null;
            }
            if (newResource == null) {
            	logger.warning("Can not get hardware object for " + hardwareID + "maybe no support");
            	return null;
            }

	        Pattern notiPat = Pattern.compile(propertyPattern);
	        Matcher notification = notiPat.matcher(rawMsg);
	        // Old values of ordinary properties, later applied to a clone of the new resource to
	        // stand for its prior state.
	        Hashtable attrs = new Hashtable();
	        int oldSerivcableEventNum = 0;
	        int newServicableEventNum = 0;
	        // Becomes true once any property block matches; events are built only then.
	        boolean skipProperty = false;
	        while(notification.find())
	        {
	        	skipProperty = true;
	            String notifyItem = notification.group();
	            String items[] = notifyItem.split(";");
	            /*
	            now the items should contains three strings.
	            property:PropertyName
	            oldValue:value1
	            newValue:value2
	            */

	            String property = items[0].split(":")[1];
	            String oldValue = null;
	            String newValue = null;
	            if(items[1].split(":").length > 1) 
	            	oldValue = items[1].split(":")[1];
	            if(items[2].split(":").length > 1) 
	            	newValue = items[2].split(":")[1];

		        /*
		         * both oldChildren & newChildren could be null
		         * if oldValue or newValue of "***items" is null
		         * It means the old/new child object is deleted
		         */
	            if(property.equalsIgnoreCase(ATTR_SERVICEABLE_EVENT_NUMBER))
	            {
					// An empty or non-numeric value throws NumberFormatException, which leaves
					// this method and is logged by the handler thread, dropping the message.
					oldSerivcableEventNum = Integer.parseInt(oldValue);
					newServicableEventNum = Integer.parseInt(newValue);
	            }
	            else if(property.equalsIgnoreCase(ATTR_ITEMS) || property.equalsIgnoreCase(ATTR_EXTENTIONS))
	            {
	            	String[] oldChildren = null;
	                String[] newChildren = null;
	                // Comma-separated child IDs; a null side means there are no children on that
	                // side.
	                if(oldValue != null) oldChildren = oldValue.trim().split(",");
	                if(newValue != null) newChildren = newValue.trim().split(",");
	                ArrayList addedChildrenID = new ArrayList();
	    			if (newResource == null)
	    			{
			            logger.warning("Couldn't get new resource from RAS");
			            return null;
	    			}
	    			// The old resource is the fresh resource with its child ID list swapped for
	    			// the old list, so the two differ only in their children.
	    			oldResource = (NIAbstractHardwareResource)newResource.clone();
	    			oldResource.setChildrenIdList(oldChildren);
		            // Collects new IDs absent from the old list, e.g. old "a,b" and new "b,c" give
		            // [c]; removed children show only through the two ID lists.
		            for (int index = 0; (newChildren != null) && (index < newChildren.length); index++) {
		            	boolean childExist = false;
		            	if(oldChildren != null)
		                for (int i = 0; i < oldChildren.length; i++)
		                    if (newChildren[index].equals(oldChildren[i])){
		                        childExist = true;
		                        break;
		                    }
		                if (!childExist)
		                    addedChildrenID.add(newChildren[index]);
		            }
		            // if added children exist
		            if (addedChildrenID.size() > 0){
		             	// Fetches each added child and attaches it to newResource before the new
		             	// ID list is set.
		             	newResource = buildNewResourceWithChildren(newResource, addedChildrenID);
		             }                
		            ((NIAbstractHardwareResource) newResource).setChildrenIdList(newChildren);
		        } else {
	            	/* special attributes */
	            	
	            	if ((oldValue != null) && (! oldValue.equalsIgnoreCase("null"))) {
						attrs.put(property, oldValue);
					}
				} 
		    }
	        
			// Re-clones from the new resource, replacing any clone made in the child-list branch.
			if (attrs.size() > 0 && newResource != null) {
				oldResource = (NIAbstractHardwareResource) newResource.clone();
				oldResource.setSpecialAttrs(attrs);
			} 
	       
			// only generate new hardwareChangedEvent if property change event comes
	        if (skipProperty)
			{
				ArrayList hwChangedEvents = new ArrayList();
				
				// for the arraySite event we have to trigger update on all array site
				if (attrs.containsKey(ATTR_STATE) && (newResource instanceof NIAbstractHardwareResource))
				{
					// A State change on a combined array site produces events for its group
					// members too.
					NIHardwareResource[] arraySites = ((NIAbstractHardwareResource) newResource).getCombinedHardwareResource();
					if (arraySites != null)
					{
						NIHardwareResource[] oldArraySites = new NIHardwareResource[arraySites.length];
						// Only the first site's combined flag decides the handling for the whole
						// group.
						if (((NIAbstractHardwareResource) arraySites[0]).isCombined())
						{
							// If the changed resource heads the group, only its old snapshot is
							// marked; otherwise each member gets its own changed event from a
							// marked clone, and the old snapshot takes the new resource's state.
							if (arraySites[0] == newResource)
							{
								oldResource.setState(-2);
							}
							else
							{
								for (int index = 0; index < arraySites.length; index++){
									oldArraySites[index] = (NIAbstractHardwareResource) arraySites[index].clone();
									((NIAbstractHardwareResource) oldArraySites[index]).setState(-2);
									hwChangedEvents.add(new NIHardwareChangedEventImpl(oldArraySites[index],arraySites[index],arraySites[index].getServiceableEventNum(),arraySites[index].getServiceableEventNum()));
								}	
								oldResource.setState(newResource.getState());
							}
						}
					}
				}	
					
				// add a NIHardwareChangedEvent here for the object itself 
				hwChangedEvents.add(new NIHardwareChangedEventImpl(oldResource,newResource,oldSerivcableEventNum,newServicableEventNum));
				
				// The array-site events come first in the array and the resource's own event comes
				// last.
				int eventNum = hwChangedEvents.size();
				NIHardwareChangedEventImpl[] events = new NIHardwareChangedEventImpl[eventNum];
				events = (NIHardwareChangedEventImpl[]) hwChangedEvents.toArray(events);
				
				return events;
			}
	    }
        // Reached when the header is missing or no property block matched.
        return null;
	}
	
	/**
	 * Builds system events from a service API object change notification.
	 * @param rawMsg
	 * @return the generated system events, empty if none apply
	 */
	private static List generateServiceObjectChangedEvent(String rawMsg) {
		// Never returns null; an empty list tells processEvents the message was not recognized.
		List sysEvents = new ArrayList();
		// Object ID is the third colon field up to its semicolon, e.g.
		// "svcapi:ServiceAPIObjectChangeEvent:X;" gives "X"; without this header the list stays
		// empty.
		String serviceObejctIdPattern = "svcapi:ServiceAPIObjectChangeEvent:[^;:]+;";
		// Greedy, so the match runs from the first "property:" to the end; content[0] is
		// "property:Name" and later segments carry extra fields.
		String propertyPattern = "property:.*;?";
		Pattern pattern = Pattern.compile(serviceObejctIdPattern);	     
		Matcher matcher = pattern.matcher(rawMsg);
		if (matcher.find()){
			String[] temp = matcher.group().split(":");
			String objectId = "";
			if (temp != null && temp.length >= 3 && temp[2]!=null)
				objectId = temp[2].split(";")[0];
			pattern = Pattern.compile(propertyPattern);
			matcher = pattern.matcher(rawMsg);
			if (matcher.find())
			{
				String properties = matcher.group();
				String[] content = properties.split(";");
				// When the name contains "}", its last character is dropped, e.g. "DNS}" becomes
				// "DNS".
				String property = content[0].split(":")[1];
				if(property.contains("}"))
					property = property.substring(0,property.length()-1);
				// 1 only when the server name is exactly "HMC1", otherwise 2.
				int hmcIndex = NIMessageRouterMetaData.getEssServerName()
						.equals("HMC1") ? 1 : 2;
				// Each property branch reads the object's current state from the local service API
				// under hmc/<objectId>/<property> and wraps the object ID, the response and the
				// HMC index in one system event, as objects and as strings, with a per-property
				// code.
				if (property.equals("EServiceAgent")) {
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							261,
							1, new Object[]{objectId, response, 
							hmcIndex}, new String[]{objectId, response, hmcIndex+""});
					event.setESSID(essID);
					sysEvents.add(event);
				} else if (property.equals("CustomerInfo")) {
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							262,
							1, new Object[]{objectId, response, 
							hmcIndex}, new String[]{objectId, response, hmcIndex+""});
					event.setESSID(essID);
					sysEvents.add(event);
				} else if (property.equals("AosAgent"))
				{
					// Method is the text after the first "method" up to the next colon, e.g.
					// "method:deleteX;" gives "deleteX;", which selects the delete code.
					String method = "";
					if (rawMsg.contains("method:"))
						method = rawMsg.substring(rawMsg.indexOf("method")).split(":")[1];
					// update event, or delete event for a delete method
					int eventCode = 263;
					if(method.startsWith("delete"))
						eventCode = 264;
					
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							eventCode,
							1, new Object[]{objectId, response, 
							hmcIndex}, new String[]{objectId, response, hmcIndex+""});
					event.setESSID(essID);
					sysEvents.add(event);
				}
				else if ("RscAccessCode".equals(property))
				{
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							268,
							1, new Object[]{
									objectId, response, hmcIndex }, new String[]{ objectId,
									response, hmcIndex + "" });
					event.setESSID(essID);
					sysEvents.add(event);
				}
				else if ("RscConfiguration".equals(property))
				{
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							269,
							1, new Object[]{
									objectId, response, hmcIndex }, new String[]{ objectId,
									response, hmcIndex + "" });
					event.setESSID(essID);
					sysEvents.add(event);
				}
				else if ("CallHomeProxy".equals(property))
				{
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;
					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							270,
							1, new Object[]{
									objectId, response, hmcIndex }, new String[]{ objectId,
									response, hmcIndex + "" });
					event.setESSID(essID);
					sysEvents.add(event);
				}
				/*
				 * HMC network settings:
				 * DNS
				 * Route
				 * Device
				 * Network
				 * GatewayIP
				 * HMCInfo
				 */
				else if(property != null && (property.equals("DNS") || property.equals("Route") ||
						property.equals("Device") || property.equals("Network") ||
						property.equals("GatewayIP") || property.equals("HMCInfo")))
				{
					// All listed network properties share one event code and are read under the
					// net path, except HMCInfo.
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
						+ encodePathSegment(objectId.trim())
						+ "/"
						+ "net"
						+ "/"
						+ property;
					// HMCInfo is not under the net path
					if (property.equals("HMCInfo")) {
						restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim())
							+ "/"
							+ property;						
					}
					String response = ServiceManager.get(restURL);
                    if (DISPLAY_ID_PREFIX == null) {
                        setDisplayIDPrefix();                        
                    }
                    // This comparison ignores case, unlike the one used for hmcIndex.
                    String displayID = NIMessageRouterMetaData.getEssServerName()                            
                            .equalsIgnoreCase("HMC1") ? DISPLAY_ID_PREFIX
                            + "-R1FHMC1" : DISPLAY_ID_PREFIX + "-R1FHMC2";
                    try{
	                    // get HMC object
	                    NIHMCImpl hmc = (NIHMCImpl) NIHardwareResourceQueryAdapter
	                            .getHardwareResourceByID(sfID, displayID, false);
	                    if (hmc != null){
		                    NISystemEventImpl event = new NISystemEventImpl(
		                            265,
		                            1, new Object[]{
		                                    objectId, response, hmcIndex, property, hmc.getID() }, new String[]{ objectId,
		                                    response, hmcIndex + "", property, hmc.getHostName() });
		                    event.setESSID(essID);
		                    sysEvents.add(event);
	                    } else {
	                    	logger.error("Failed to query hardware resource " + displayID);
	                    }               
	                } catch (Exception e){
	                	logger.error("Failed at querying HMC object when generating HMC LAN Setting events");
	                		logger.throwable(e);
	                }
				}
				else if (property != null
						&& property
								.equalsIgnoreCase("SelfSignedCertificate"))
				{
					// Both certificate properties, matched case-insensitively, read the same
					// HMCCertificate path and put the HMC index first in the arguments.
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim()) + "/" + "HMCCertificate";

					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							273,
							1,
							new Object[] { hmcIndex, objectId, response },
							new String[] { hmcIndex + "", objectId, response });
					event.setESSID(essID);
					sysEvents.add(event);
				}
				else if (property != null
						&& property
								.equalsIgnoreCase("SignedCertificate"))
				{
					String restURL = "https://localhost:13443/svcapi/svctasks/hmc/"
							+ encodePathSegment(objectId.trim()) + "/" + "HMCCertificate";

					String response = ServiceManager.get(restURL);
					NISystemEventImpl event = new NISystemEventImpl(
							272,
							1,
							new Object[] { hmcIndex, objectId, response },
							new String[] { hmcIndex + "", objectId, response });
					event.setESSID(essID);
					sysEvents.add(event);
				}
				else if (property != null
						&& property.equalsIgnoreCase("ControlSwitch"))
				{
					try {
						// Reads from the sfi path plus the switch name, taken from the second
						// segment, e.g. "property:ControlSwitch;name:sw1}" gives "sw1"; any
						// failure such as a missing segment is logged and adds no event.
						String restURL = "https://localhost:13443/svcapi/svctasks/sfi/"
								+ encodePathSegment(objectId.trim()) + "/" + "ControlSwitch" + "/";
						// parse switch resource name which is used in REST REQ
						String name = content[1].split(":")[1];
						if (name!=null&&name.length()>0) {
							name = name.split("}")[0];
							restURL = restURL + encodePathSegment(name);
							String response = ServiceManager.get(restURL);

							NISystemEventImpl event = new NISystemEventImpl(
									284,
									1,
									new Object[] { objectId, response },
									new String[] { objectId, response });
							event.setESSID(essID);
							sysEvents.add(event);
						} else {
							logger.error("Failed to get switch name from: "+rawMsg);
						}
					} catch (Exception e) {
						logger.error("Failed to generate system event from: "+rawMsg);
					}
				}
			}
		}
		
		return sysEvents;
	}

	/**
	 * for newly added children, we need to put all the newly added children into the given
	 * resource
	 * @return the resource with the added children
	 */
	private static NIHardwareResource buildNewResourceWithChildren(NIHardwareResource newResource, ArrayList addedChildren) {
		// for every new added resources, update the resource tree
		for (int index = 0; index < addedChildren.size(); index++) {                    
			// Each added ID is fetched with newResource as its parent; a failed fetch is logged
			// and that child is skipped.
			String addedID = (String) addedChildren.get(index);
			
			NIAbstractHardwareResource child = null;
			try {
				child = (NIAbstractHardwareResource) NIHardwareResourceQueryAdapter.getHardwareResourceByID(newResource.getSFID(), addedID, newResource, true);
			} catch (IOException e) {
				logger.error("Failed to fetch child Objects.");
				logger.throwable(e);
			}
			if(child != null) 
				((NIAbstractHardwareResource)newResource).addChild(child);
 		}
		// Loads the subtree of every child, existing ones included, after the new children are
		// attached.
		for (int index = 0; index < newResource.getChildren().size(); index++){
			try {
				NIPhysConfigServiceAgent.fetchChildrenObj(((NIAbstractHardwareResource)newResource.getChildren().get(index)));
			} catch (IOException e) {
				logger.error("Failed to fetch child Objects.");
				logger.throwable(e);
			}
		}
		// The same object passed in, now mutated.
		return newResource;
	}

	/**
	 * Accept loop: one connection carries one message, read until the sender closes its side.
	 */
	public void run()
	{
		Socket client = null;
		String event = null;
		StringBuffer eventBuf = null;
		BufferedReader responseFromRAS = null;
		try
		{
			// RAS sends its events from this machine, so only the loopback address is bound
			hwEvtSock = new ServerSocket(HARDWARE_EVENT_PORT, 0, InetAddress.getByName(null));
			
			while (running)
			{
				client = hwEvtSock.accept();
				
				try
				{
					responseFromRAS = new BufferedReader(new InputStreamReader(client.getInputStream()));
				}
				catch (IOException e) {
					logger.throwable(e);
					client.close();
					continue;
				}

				if (responseFromRAS != null)
				{
					try
					{
						// Retried on each connection, so a domain service agent set after
						// construction still takes effect.
						if(essID == null) {setESSID();}
						
		        		String eventTemp = new String();
		        		// Lines are joined without separators, so messages rely on their own ";"
		        		// delimiters.
		        		while((event = responseFromRAS.readLine())!=null){
		        			eventTemp += event;
		        		}
						eventBuf = new StringBuffer(eventTemp);
						if (!eventBuf.toString().trim().equals(""))
						{
							// Sends one byte of TCP urgent data back to the sender before queuing;
							// blank messages get no reply and are not queued.
							client.sendUrgentData(0);
							logger.debug_general("Receive Event from RAS: " + eventBuf.toString());
							// Only queues the message; parsing happens on the handler thread, so
							// the next accept is not held up by processing.
							MsgQueue.enqueue(eventBuf.toString());
						}

					}
					catch(IOException e)
					{
						logger.debug_general("Hardware event client disconnected...");
						logger.throwable(e);							
					}
					responseFromRAS.close();
					client.close();
				}
			}
		}
		catch (Exception e)
		{
			logger.debug_general("Hardware event listener error: " + e.getMessage());
		}
		finally
		{
			try{
				if(hwEvtSock != null)
					hwEvtSock.close();
			}
			catch(IOException e){
				logger.debug_general("Hardware event listener error during closing the socket: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Clears the flag, closes the socket to unblock accept, interrupts this thread, and then stops
	 * the handler thread.
	 */
	public synchronized void shutDown()
	{
		running = false;
		try{
			if(hwEvtSock != null)
				hwEvtSock.close();
		}
		catch(IOException e){
			logger.debug_general("Hardware event listener error during closing the socket: " + e.getMessage());
		}
		this.interrupt();
		logger.debug_general("NIHardwareEventListener: shutting down");
		eventHandler.shutdown();
	}

	private class HardwareEventHandler extends Thread{
		/**
		 * Volatile so the handler sees shutdown's change without extra locking.
		 */
		volatile boolean handlerRunning = true;
		public void run() {
			while(handlerRunning){
				String evt = null;
				try{
		             // An InterruptedException here is logged and the loop checks the flag again,
		             // so shutdown's interrupt ends the thread.
		             evt = (String)MsgQueue.dequeue();
		             if (evt != null){
		            	 processEvents(evt);
		             }
		         }
		         catch (InterruptedException ie) {
					logger.debug_general("Hardware Event Handler got Interupted!");
					logger.throwable(ie);
		         } catch (Exception e){
		        	 // Any failure while processing is logged and that message is dropped, and the
		        	 // loop goes on to the next one.
		        	 logger.debug_general("hit exception when processing event: "+evt);
		        	 logger.throwable(e);
		         }
		    }
		}
		
		public void shutdown(){
			// Cleared before the interrupt so the woken thread finds it false.
			handlerRunning = false;
			this.interrupt();
		}
	}
}
