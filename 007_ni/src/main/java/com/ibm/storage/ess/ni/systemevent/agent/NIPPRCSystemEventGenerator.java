/*
 * Turns batches of PPRC pair events into system events for the agent given to the constructor.
 * generateFromEvent makes three passes over the same batch. Pair-created events become at most one
 * grouped event, and pair-deleted events become at most one grouped event that is flagged to
 * inactivate earlier events before it is stored. Each changed pair whose state code differs before
 * and after becomes one single event. getState reduces a pair attribute to an integer code, which
 * is used both to detect the change and to choose its category.
 */
package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.data.cs.NIPPRCPairChangedEventData;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairCreatedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairDeletedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairEvent;
import com.ibm.storage.ess.ni.application.resource.NISystemEvent;
import com.ibm.storage.ess.ni.application.results.NIPPRCAttribute;
import com.ibm.storage.ess.ni.application.results.NIPPRCState;
import com.ibm.storage.ess.ni.application.results.NIRelationship;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExtractorUtil;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIGroupedSystemEventImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.util.ArrayList;
import java.util.List;

public class NIPPRCSystemEventGenerator extends NIBulkSystemEventGeneratorObserver {

  private static final Logger logger =
      NILoggerFactory.getLogger(NIPPRCSystemEventGenerator.class);

  public NIPPRCSystemEventGenerator(NISystemEventAgent ceb) {
    super(ceb);
  }

  @Override
  public Class[] getInterestedEventTypes() {
    // Only the common pair event type is listed, and getGroupedSystemEventTypeFromInterestedEvents
    // then tells the created, changed and deleted kinds apart.
    Class[] clses = {NIPPRCPairEvent.class};
    return clses;
  }

  @Override
  protected List<NISystemEvent> generateFromEvent(List<NIEvent> events) {
    // The output order is the created group, then the deleted group, then the changes in input
    // order. The list is empty when the batch holds none of the three kinds.
    List<NISystemEvent> ret = new ArrayList();
    NISystemEvent event = this.generatePPRCEstablishedGroupedEvent(events);
    if (event != null) {
      ret.add(event);
    }
    event = this.generatePPRCWithdrawGroupedEvent(events);
    if (event != null) {
      ret.add(event);
    }
    List<NISystemEvent> pprcChangedEvents = this.generatePPRCStateChangedEvent(events);
    // generatePPRCStateChangedEvent returns null only for a null batch and otherwise returns a
    // list, which may be empty.
    if (pprcChangedEvents != null) {
      ret.addAll(pprcChangedEvents);
    }
    return ret;
  }

  @Override
  protected int getGroupedSystemEventTypeFromInterestedEvents(NIEvent ev) {
    // Each code returned here is the same type code that the matching generator below passes to
    // its event constructor, and any other event yields 0.
    if (ev instanceof NIPPRCPairCreatedEvent) {
      return 1010;
    }
    if (ev instanceof NIPPRCPairChangedEvent) {
      return 100;
    }
    if (ev instanceof NIPPRCPairDeletedEvent) {
      return 1011;
    }
    return 0;
  }

  private NISystemEvent generatePPRCEstablishedGroupedEvent(List<NIEvent> events) {
    List<Object[]> rows = new ArrayList();
    // scslm is overwritten for every relationship, so the group header names the source ESS of the
    // last pair seen, even when the pairs come from several sources.
    NIESSID scslm = null;
    for (NIEvent ev : events) {
      if (ev instanceof NIPPRCPairCreatedEvent) {
        NIPPRCPairCreatedEvent pairEvent = (NIPPRCPairCreatedEvent) ev;
        for (NIRelationship r : pairEvent.getRelationships()) {
          NIResourceIDPair resourceIDPair = r.getResourcePair();
          NIPPRCAttribute attr = (NIPPRCAttribute) r.getAttributes();
          scslm = resourceIDPair.getSource().getESS();
          // Each row has four columns: the stored source volume ID, the stored target volume ID,
          // the target ESS and the extended-distance flag. Both ends must be NIVolumeID, or the
          // casts throw ClassCastException.
          Object[] row = new Object[4];
          row[0] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getSource());
          row[1] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getTarget());
          row[2] = resourceIDPair.getTarget().getESS();
          row[3] = Boolean.valueOf(attr.isExtendedDistance());
          rows.add(row);
        }
      }
    }
    // When rows is non-empty, scslm has been set, so toString cannot meet null. For example,
    // created events with 2 and 3 relationships give one group whose count argument and string are
    // both 5, with 5 rows.
    if (rows.size() > 0) {
      return new NIGroupedSystemEventImpl(1010, 1,
          new Object[] {scslm, Integer.valueOf(rows.size())},
          new String[] {scslm.toString(), String.valueOf(rows.size())},
          rows.toArray(new Object[rows.size()]),
          rows.size());
    }
    return null;
  }

  private NISystemEvent generatePPRCWithdrawGroupedEvent(List<NIEvent> events) {
    // Builds rows in the same way as the created group, but from deleted events.
    List<Object[]> rows = new ArrayList();
    NIESSID scslm = null;
    for (NIEvent ev : events) {
      if (ev instanceof NIPPRCPairDeletedEvent) {
        NIPPRCPairDeletedEvent pairEvent = (NIPPRCPairDeletedEvent) ev;
        for (NIRelationship r : pairEvent.getRelationships()) {
          NIResourceIDPair resourceIDPair = r.getResourcePair();
          NIPPRCAttribute attr = (NIPPRCAttribute) r.getAttributes();
          scslm = resourceIDPair.getSource().getESS();
          Object[] row = new Object[4];
          row[0] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getSource());
          row[1] = NISystemEventExtractorUtil.storeVolumeID((NIVolumeID) r.getResourcePair().getTarget());
          row[2] = resourceIDPair.getTarget().getESS();
          row[3] = Boolean.valueOf(attr.isExtendedDistance());
          rows.add(row);
        }
      }
    }
    if (rows.size() > 0) {
      NIGroupedSystemEventImpl groupEv = new NIGroupedSystemEventImpl(
          1011, 1,
          new Object[] {scslm, Integer.valueOf(rows.size())},
          new String[] {scslm.toString(), String.valueOf(rows.size())},
          rows.toArray(new Object[rows.size()]),
          rows.size());
      // Only the deleted group sets this flag, so the created group and the single change events
      // are stored without it.
      groupEv.setSettingPreviousEventsInactiveNeededBeforeAddToDB(true);
      return groupEv;
    }
    return null;
  }

  private List<NISystemEvent> generatePPRCStateChangedEvent(List<NIEvent> events) {
    // A null batch yields null rather than an empty list, and generateFromEvent checks for that.
    if (events != null) {
      List<NISystemEvent> pprcChangedEvents = new ArrayList<>();
      for (NIEvent ev : events) {
        if ((ev instanceof NIPPRCPairChangedEvent)) {
          NIPPRCPairChangedEvent pairChangedEvent = (NIPPRCPairChangedEvent) ev;
          for (NIPPRCPairChangedEventData eventData : pairChangedEvent.getPPRCPairChangedEventData()) {
            NIResourceIDPair resourceIDPair = eventData.getRelationship().getResourcePair();
            NIPPRCAttribute attr = (NIPPRCAttribute) eventData.getRelationship().getAttributes();
            NIPPRCAttribute oldAttr = eventData.getOldAttribute();
            // The change test compares derived codes, not raw attributes. Two different attributes
            // that map to the same code, such as two unlisted error codes that both give 8,
            // produce no event.
            int state = getState(attr);
            int oldstate = getState(oldAttr);
            if (state != oldstate) {
              // Category depends on the previous state and the suspend reason
              int category;
              // The old state comes from the old attribute, but the suspend reason is read from
              // the new one. For example, old state 4 with reason 12 gives category 2, old state 4
              // with reason 3 gives 1, and old state 9 gives 3 whatever the reason is.
              if ((oldstate == 8) ||
                  (oldstate == 9) ||
                  (oldstate == 10) ||
                  (((oldstate == 4) || (oldstate == 7)) && ((attr
                      .getSuspendReason() == 6) || (attr
                          .getSuspendReason() == 8) || (attr
                              .getSuspendReason() == 14)))) {
                category = 3;
              } else if (((oldstate == 4) || (oldstate == 7)) && ((attr
                  .getSuspendReason() == 12) || (attr
                      .getSuspendReason() == 7) || (attr
                          .getSuspendReason() == 9) || (attr
                              .getSuspendReason() == 11))) {
                category = 2;
              } else {
                category = 1;
              }
              // The object arguments hold the raw IDs and integer codes, and the string arguments
              // hold their formatted forms in the same order. The copy mode label depends only on
              // the new attribute's extended-distance flag.
              NISystemEventImpl pprcChangeEvent = new NISystemEventImpl(
                  100, category,
                  new Object[] {resourceIDPair.getSource(),
                      resourceIDPair.getTarget().getESS(),
                      resourceIDPair.getTarget(),
                      attr.isExtendedDistance() ? "global copy" : "metro mirror",
                      Integer.valueOf(state),
                      Integer.valueOf(oldstate)},
                  new String[] {
                      NISystemEventUtil.getVolIDStr(
                          (NIVolumeID) resourceIDPair.getSource()),
                      resourceIDPair.getTarget().getESS().toString(),
                      NISystemEventUtil.getVolIDStr(
                          (NIVolumeID) resourceIDPair.getTarget()),
                      attr.isExtendedDistance() ? "global copy" : "metro mirror",
                      NISystemEventConverter.fromPPRCState(Integer.valueOf(state)),
                      NISystemEventConverter.fromPPRCState(Integer.valueOf(oldstate))});

              // The pair is attached as the event's resource, which the grouped events above do
              // not do.
              pprcChangeEvent.setResource(resourceIDPair);
              pprcChangedEvents.add(pprcChangeEvent);
            }
          }
        }
      }
      return pprcChangedEvents;
    }
    return null;
  }

  // Maps the PPRC attribute (error code and state value) to a system event state code
  public static int getState(NIPPRCAttribute attr) {
    // The state value is mapped only when the error code is 0, and any other error code goes
    // straight to the error checks below.
    long error = attr.getErrorCode();
    if (error == 0L) {
      NIPPRCState state = attr.getState();
      // Example: with error 0, state value 2, extended distance on and first pass state 5, the
      // result is 0. With first pass state 4 it is 1, and without extended distance it is 2.
      if (state.getStateValue() == -1) {
        return 8;
      }
      if (state.getStateValue() == 2) {
        if (attr.isExtendedDistance()) {
          if (attr.getFirstPassState() == 5) {
            return 0;
          }
          return 1;
        }
        return 2;
      }
      if (state.getStateValue() == 1) {
        return 3;
      }
      if (state.getStateValue() == 16) {
        return 5;
      }
      if (state.getStateValue() == 8) {
        return 6;
      }
      if (state.getStateValue() == 32) {
        return 7;
      }
      if (state.getStateValue() == 4) {
        return 4;
      }
    } else if (error == 173L) {
      return 10;
    }
    // This check is also reached when the error is 0 and the state value is not listed above.
    // Because 0 matches none of these codes, that case returns 8.
    if ((error == 3872L) || (error == 3873L) || (error == 3865L)) {
      return 9;
    }
    // The fallback 8 covers an unlisted state value with no error and any error code not tested
    // above.
    return 8;
  }
}
