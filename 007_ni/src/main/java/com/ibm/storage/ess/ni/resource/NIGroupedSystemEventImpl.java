package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIGroupedSystemEvent;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyRelationshipWithdrawnSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCEstablishedSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathEstablishedSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathWithDrawnSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCWithDrawnSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NISessionMemberAddedSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NISessionMemberDeletedSeExtractor;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExtractor;

import java.util.ArrayList;
import java.util.List;

/**
 * A system event standing for the single events of one bulk operation. It keeps their data in the
 * compact form its generator built (rows of volume bytes, or a member bitmap) and extracts the
 * single events from it with the extractor of its type.
 */
public class NIGroupedSystemEventImpl extends NISystemEventImpl implements NIGroupedSystemEvent {
    private static final long serialVersionUID = 1L;

    private final Object subEventData;
    private final int subEvtNum;

    public NIGroupedSystemEventImpl(int eventType, int severity, Object[] parameters, String[] parameterStrings,
            Object subEventData, int subEvtNum) {
        super(eventType, severity, parameters, parameterStrings);
        this.subEventData = subEventData;
        this.subEvtNum = subEvtNum;
    }

    public int getSubEvtNum() {
        return subEvtNum;
    }

    /** The single events; a group type without an extractor gives none. */
    public List getSubSystemEvents() {
        NISystemEventExtractor extractor = getExtractor(getEventType());
        return extractor == null ? new ArrayList() : extractor.extractEvents(subEventData, this);
    }

    private static NISystemEventExtractor getExtractor(int eventType) {
        switch (eventType) {
            case 1007:
                return new NIFlashCopyRelationshipWithdrawnSeExtractor();
            case 1008:
                return new NIPPRCPathEstablishedSeExtractor();
            case 1009:
                return new NIPPRCPathWithDrawnSeExtractor();
            case 1010:
                return new NIPPRCEstablishedSeExtractor();
            case 1011:
                return new NIPPRCWithDrawnSeExtractor();
            case 1012:
                return new NISessionMemberAddedSeExtractor();
            case 1013:
                return new NISessionMemberDeletedSeExtractor();
            default:
                return null;
        }
    }
}
