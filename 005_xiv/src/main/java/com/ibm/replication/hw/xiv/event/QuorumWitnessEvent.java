package com.ibm.replication.hw.xiv.event;

/**
 * Represents a change in quorum witness communication.
 * 
 * @see EventType#QUORUM_WITNESS_COMMUNICATION_DOWN
 * @see EventType#QUORUM_WITNESS_COMMUNICATION_UP
 */
public class QuorumWitnessEvent extends Event {

    /**
     * Constructor
     * 
     * @param metaData {@link EventMetaData} object containing information 
     *        about this event
     */
    public QuorumWitnessEvent(EventMetaData metaData) {
        // Holds nothing beyond the metadata.
        super(metaData);
    }
    
    /**
     * Gets information about this event in a human-readable manner.
     */
    @Override
    public String toString() {
        // The same text for every instance; it does not say whether communication went down or up.
        return "QuorumWitnessEvent";
    }
    
}
