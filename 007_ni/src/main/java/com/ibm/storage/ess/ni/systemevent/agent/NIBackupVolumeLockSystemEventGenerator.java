/*
 * Logs backup volume lock changes at debug level and produces no system events. Events of any
 * other class skip the handler entirely, so every path returns an empty, non-null list.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NIBackupVolumeLockChangeEvent;
import com.ibm.storage.ess.ni.application.resource.NIBackupVolumeLock;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Handles NIBackupVolumeLockChangeEvent: the old and new backup volume lock
 * values are logged, no system event is generated.
 * 
 */

public class NIBackupVolumeLockSystemEventGenerator extends NIAbstractSystemEventGenerator {

    private static final Logger logger =  NILoggerFactory.getLogger(NIBackupVolumeLockSystemEventGenerator.class);
    
    public NIBackupVolumeLockSystemEventGenerator(NISystemEventAgent systemEventAgent) {
        super(systemEventAgent);
    }

    @Override
    public List/*<NISystemEvent>*/ generateFromEvent(NIEventImpl event) {
        // The list is created before the type check so that callers get a non-null list on every
        // path.
        List/*<NISystemEvent>*/ returnedEvents = new ArrayList();
        
        if(event instanceof NIBackupVolumeLockChangeEvent) {
            NISystemEvent systemEvent = null;

            //Generate BackupVolumeLockStateChanged System Event

            systemEvent = generateBackupVolumeLockStateChangedEvent((NIBackupVolumeLockChangeEvent)event);
            // The helper returns null on every path, so this add is skipped and the list stays
            // empty.
            if (systemEvent != null) {
                returnedEvents.add(systemEvent);
            }

        }
        return returnedEvents;
    }
    
    /**
     * Both the old and the new resource are dereferenced without checks, so the change event must
     * carry both. The value read from each is used only in the log line, and the still-null
     * systemEvent is returned.
     */
    private NISystemEvent generateBackupVolumeLockStateChangedEvent(NIBackupVolumeLockChangeEvent lockChangeEvent) {
        NISystemEvent systemEvent = null;

        NIBackupVolumeLock oldResource = lockChangeEvent.getOldResource();
        NIBackupVolumeLock newResource = lockChangeEvent.getNewResource();
        int oldValue = oldResource.getBackupVolumeLockValue();
        int newValue = newResource.getBackupVolumeLockValue();

        logger.debug_general("Old Volume Lock value: " + oldValue + "; New Volume Lock value: " + newValue);
        
        return systemEvent;
    }

}
