/*
 * Turns a change notification for an array or a rank into zero or more system event records. Each
 * record is built from a type code, an impact level, an array of raw values and a matching array
 * of display strings. generateFromEvent dispatches on the event class. An array change is checked
 * in a fixed order for pool unassign and assign, first configuration, and state change; a rank
 * change can yield only the over-driven record. Each helper compares the old and new snapshots and
 * returns null or an empty list when it finds no relevant transition. Pool names, string
 * conversion and a shared pool-to-segment-size map are reached through static helpers and the
 * inherited agent.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIMArrayChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIRankChangedEvent;
import com.ibm.storage.ess.ni.application.resource.NIMArray;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no instance fields of its own, so every result depends only on the event passed in, the
 * agent and the static helpers.
 */
public class NIMArraySystemEventGenerator extends NIAbstractSystemEventGenerator {

    private static final Logger logger = NILoggerFactory
            .getLogger(NIMArraySystemEventGenerator.class);

    public NIMArraySystemEventGenerator(NISystemEventAgent agent) {
        super(agent);
    }

    /**
     * Returns a new list that is empty when the event is neither an array change nor a rank
     * change. For an array change, the unassign and assign records come first, then the configured
     * record, then the state-changed record.
     */
    @Override
    public List generateFromEvent(NIEventImpl event) {
        // generate the following systemEvents:
        // array assigned / unassigned (type 1 / 6, with type 2 details)
        // array configured (type 3)
        // array state changed (type 5)
        // array over driven (type 4)
        List result = new ArrayList();

        if (event instanceof NIMArrayChangedEvent) {
            NIMArrayChangedEvent e = (NIMArrayChangedEvent) event;
            List list = generateArrayAssignedEvent(e);
            if (list != null) {
                result.addAll(list);
            }
            NISystemEvent arrayConfiguredEvent = generateArrayConfiguredEvent(e);
            if (arrayConfiguredEvent != null) {
                result.add(arrayConfiguredEvent);
            }
            NISystemEvent arrayStateChangedEvent = generateArrayStateChangedEvent(e);
            if (arrayStateChangedEvent != null) {
                result.add(arrayStateChangedEvent);
            }
        } else if (event instanceof NIRankChangedEvent) {
            // The rank event is passed as a general event, and the helper repeats the type check
            // itself.
            NISystemEvent arrayOverDrivenEvent = generateArrayOverDrivenEvent(event);
            if (arrayOverDrivenEvent != null) {
                result.add(arrayOverDrivenEvent);
            }
        }

        return result;
    }

    /**
     * Builds up to four records. When the array leaves a pool it adds an unassign record (type 6)
     * and a zeroed details record (type 2). When it joins a pool it adds an assign record (type 1)
     * and a details record that carries the new extent count. A move from pool A to pool B yields
     * all four, unassign first. A pool ID that is null or has pool number -1 counts as no pool.
     */
    private List generateArrayAssignedEvent(NIMArrayChangedEvent event) {
        NIMArray oldResource = event.getOldResource();
        NIMArray newResource = event.getNewResource();
        List result = new ArrayList();
        // Equal snapshots return an empty list, not null. Both snapshots must be non-null, because
        // the logging below dereferences each of them.
        if (newResource.equals(oldResource)) {
            return result;
        }
        logger.debug_general("Old ExtentPoolID: "
                + oldResource.getExtentPoolID() + "; New ExtentPoolID: "
                + newResource.getExtentPoolID());

        // The ID is taken from the new snapshot and used for both the unassign and the assign
        // records.
        NIMArrayID arrayID = (NIMArrayID) (event.getNewResource().getID());
        // unassign
        if (oldResource.getExtentPoolID() != null
                && oldResource.getExtentPoolID().getExtentPoolNumber() != -1
                && !oldResource.getExtentPoolID().equals(
                        newResource.getExtentPoolID())) {
            // generate a unassign event
            Integer zero = new Integer(0);
            String zeroStr = String.valueOf(0);
            String poolName = NISystemEventUtil.getPoolNameFromID(agent,
                    oldResource.getExtentPoolID());
            // The second constructor argument is the impact level, the same slot the state-changed
            // builder fills with its computed impact. The raw values are the array ID and the old
            // pool ID, and the strings are the converted ID and the old pool's name.
            NISystemEvent unassignEvent = new NISystemEventImpl(
                    6,
                    1, new Object[] { arrayID,
                            oldResource.getExtentPoolID() }, new String[] {
                            NISystemEventConverter.fromNIMArrayID(arrayID),
                            poolName });
            result.add(unassignEvent);

            // need reset configure info
            NISystemEvent configureEvent = new NISystemEventImpl(
                    2,
                    1, new Object[] { arrayID, zero,
                            zero, zero, zero },
                    new String[] {
                            NISystemEventConverter.fromNIMArrayID(arrayID),
                            zeroStr, zeroStr, zeroStr, zeroStr });

            // All four details are zeroed, including the first slot, which the assign path fills
            // with the extent count.
            result.add(configureEvent);
        }

        // assign
        if (newResource.getExtentPoolID() != null
                && newResource.getExtentPoolID().getExtentPoolNumber() != -1
                && !newResource.getExtentPoolID().equals(
                        oldResource.getExtentPoolID())) {
            // generate a assign event
            Integer zero = new Integer(0);
            String zeroStr = String.valueOf(0);
            String poolName = NISystemEventUtil.getPoolNameFromID(agent,
                    newResource.getExtentPoolID());
            
            // Records the new pool's segment size flags in the volume poller's static map before
            // the assign record is built. This runs only on assignment, and no call in this class
            // removes the entry on unassign.
            NIVolumeSystemEventPoller.addPoolSegSizeMap(newResource.getExtentPoolID(), newResource.getSegmentSizeFlags());
            
            // The pool name appears both as a raw value and in two display slots.
            NISystemEvent arrayAssigned = new NISystemEventImpl(
                    1, 1,
                    new Object[] { arrayID, newResource.getExtentPoolID(),
                            poolName }, new String[] {
                            NISystemEventConverter.fromNIMArrayID(arrayID),
                            poolName, poolName });
            result.add(arrayAssigned);

            // need set configure info
            NISystemEvent configureEvent = new NISystemEventImpl(
                    2,
                    1, new Object[] {
                            arrayID,
                            new Integer((int) (newResource
                                    .getNumExtents())),
                            zero, zero, zero },
                    new String[] {
                            NISystemEventConverter.fromNIMArrayID(arrayID),
                            String.valueOf(newResource.getNumExtents()),
                            zeroStr, zeroStr, zeroStr });

            // The raw value is the extent count cast to int, while the display string is built
            // from the uncast count.
            result.add(configureEvent);
        }

        return result;
    }

    /**
     * Reports only the first configuration, meaning the extent type went from null to a value.
     * Example: old type null and new type set passes all three checks and yields a type 3 record
     * with impact 1. Old type set and new type different passes the first two checks but returns
     * null at the third.
     */
    private NISystemEvent generateArrayConfiguredEvent(NIMArrayChangedEvent event) {
        NIMArray oldResource = event.getOldResource();
        NIMArray newResource = event.getNewResource();
        if (newResource.equals(oldResource)) {
            return null;
        }
        // Compared with ==, so the same reference, or both null, counts as no change.
        if (oldResource.getExtentType() == newResource.getExtentType()) {
            return null;
        }
        // only report the first configuration (no extent type before)
        if (oldResource.getExtentType() != null) {
            return null;
        }
        logger.debug_general("Old Raid Type: " + oldResource.getRaidType()
                + "; New Raid Type: " + newResource.getRaidType()
                + "; Old Extent Type: " + oldResource.getExtentType()
                + "; New Extent Type: " + newResource.getExtentType()
                + "; Old Segment Size Flags: "
                + oldResource.getSegmentSizeFlags()
                + "; New Segment Size Flags: "
                + newResource.getSegmentSizeFlags());

        NIMArrayID arrayID = (NIMArrayID) (event.getNewResource().getID());
        // Carries the extent type, the RAID type, the spare count from the array-site
        // configuration, and the segment size flags. getArraySiteConfiguration must return
        // non-null here.
        return new NISystemEventImpl(

        3, 1,
                new Object[] {
                        arrayID,
                        newResource.getExtentType(),
                        newResource.getRaidType(),
                        new Integer(newResource.getArraySiteConfiguration()
                                .getNumSpares()),
                        Integer.valueOf(newResource.getSegmentSizeFlags()) },
                
                new String[] {
                        NISystemEventConverter.fromNIMArrayID(arrayID),
                        NISystemEventConverter.fromNIExtentType(newResource
                                .getExtentType()),
                        NISystemEventConverter.fromNIRaidType(newResource
                                .getRaidType()),
                        String.valueOf(newResource
                                .getArraySiteConfiguration().getNumSpares()),
                        newResource.getSegmentSizeFlags() + "" });
    }

    /**
     * Emits a type 5 record only when the config state or the data state differs. A change in
     * pending action alone yields null, although both pending actions are carried in the payload.
     */
    private NISystemEvent generateArrayStateChangedEvent(
            NIMArrayChangedEvent event) {
        int oldConfigState = event.getOldResource().getConfigState();
        int newConfigState = event.getNewResource().getConfigState();
        int oldDataState = event.getOldResource().getDataState();
        int newDataState = event.getNewResource().getDataState();
        int oldPendAction = event.getOldResource().getPendingAction();
        int newPendAction = event.getNewResource().getPendingAction();

        if ((newConfigState == oldConfigState)
                && (newDataState == oldDataState)) {
            return null;
        }
        logger.debug_general("Old Config State: " + oldConfigState
                + "; New Config State: " + newConfigState
                + "; Old Data State: " + oldDataState + "; New Data State: "
                + newDataState + "; Old Pending Action: " + oldPendAction
                + "; New Pending Action: " + newPendAction);

        // Impact stays 0 when the config state changed to a value in none of the sets below and
        // the data state did not change.
        int impact = 0;
        NIMArrayID arrayID = (NIMArrayID) (event.getNewResource().getID());
        // map the new config state to an impact level
        if (newConfigState != oldConfigState) {
            // Config states 0 to 5, 21, 55 and 56 give impact 1; 22 gives 2; 6 and 8 give 3. Any
            // other value leaves the impact at 0.
            if ((newConfigState == 0)
                    || (newConfigState == 3)
                    || (newConfigState == 4)
                    || (newConfigState == 2)
                    || (newConfigState == 21)
                    || (newConfigState == 56)
                    || (newConfigState == 55)
                    || (newConfigState == 1)
                    || (newConfigState == 5)) {
                impact = 1;
            } else if (newConfigState == 22) {
                impact = 2;
            } else if ((newConfigState == 6)
                    || (newConfigState == 8)) {
                impact = 3;
            }
        }

        // a data state change overrides the config state impact
        if (newDataState != oldDataState) {
            // Data states 1 to 5 give impact 3 and data state 0 gives 1, and either replaces the
            // config impact. Example: config changed to 22 with data going from 0 to 2 gives 3,
            // while config 22 with data going from 2 to 0 gives 1, which lowers it. Other data
            // values keep the config impact.
            if ((newDataState == 1)
                    || (newDataState == 3)
                    || (newDataState == 5)
                    || (newDataState == 2)
                    || (newDataState == 4)) {
                impact = 3;
            } else if (newDataState == 0) {
                impact = 1;
            }
        }

        // This is the final override. If either new state converts to the text "unknow", ignoring
        // case, the impact becomes 3 whatever the earlier steps chose.
        if ("unknow".equalsIgnoreCase(NISystemEventConverter
                .fromNIMArrayConfigStatus(newConfigState))
                || "unknow".equalsIgnoreCase(NISystemEventConverter
                        .fromNIMArrayDataStatus(newDataState)))
            impact = 3;

        // The payload holds the old and new value of each of the three states, both as raw
        // integers and as converted strings, in the same order.
        return new NISystemEventImpl(

        5, impact, new Object[] { arrayID,
                new Integer(oldConfigState), new Integer(newConfigState),
                new Integer(oldDataState), new Integer(newDataState),
                new Integer(oldPendAction), new Integer(newPendAction) },
                
                new String[] {
                        NISystemEventConverter.fromNIMArrayID(arrayID),
                        NISystemEventConverter
                                .fromNIMArrayConfigStatus(oldConfigState),
                        NISystemEventConverter
                                .fromNIMArrayConfigStatus(newConfigState),
                        NISystemEventConverter
                                .fromNIMArrayDataStatus(oldDataState),
                        NISystemEventConverter
                                .fromNIMArrayDataStatus(newDataState),
                        NISystemEventConverter
                                .fromNIMArrayPendingAction(oldPendAction),
                        NISystemEventConverter
                                .fromNIMArrayPendingAction(newPendAction) });
    }

    /**
     * Yields a type 4 record with impact 2 only when saturation goes from 0 to 1. Any other pair,
     * such as 1 to 1 or 0 to 2, returns null.
     */
    private NISystemEvent generateArrayOverDrivenEvent(NIEvent event) {
        if (event instanceof NIRankChangedEvent) {
            NIRankChangedEvent rankEvent = (NIRankChangedEvent) event;
            NIRank oldRank = rankEvent.getOldResource();
            NIRank newRank = rankEvent.getNewResource();
            int oldStatus = oldRank.getRankSaturation();
            int newStatus = newRank.getRankSaturation();

            // only when the rank changes from not saturated to saturated
            if (!(oldStatus == 0 && newStatus == 1)) {
                return null;
            }

            try {
                // Looks up the array for this rank ID through the agent's config service. Any
                // exception during the lookup or the build is logged and turned into null, so the
                // rank change yields no record instead of failing generateFromEvent.
                NIMArray array = agent.getMArrayConfigService().getMArray(
                        (NIRankID) newRank.getID());
                return new NISystemEventImpl(4,
                        2, new Object[] { (NIMArrayID) (array
                                .getID()) },
                        
                        new String[] { NISystemEventConverter
                                .fromNIMArrayID((NIMArrayID) (array.getID())) });
            } catch (Exception e) {
                logger.error("error occurred while generating ArrayOverdriven system event");
                logger.throwable(e);
                return null;

            }
        }
        // Reached only for events that are not rank changes, which generateFromEvent never passes
        // here.
        return null;
    }
}
