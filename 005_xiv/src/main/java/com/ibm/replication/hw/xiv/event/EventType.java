package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.event.parser.ConsistencyGroupEventParser;
import com.ibm.replication.hw.xiv.event.parser.EventParser;
import com.ibm.replication.hw.xiv.event.parser.MirrorEventParser;
import com.ibm.replication.hw.xiv.event.parser.MovedEventParser;
import com.ibm.replication.hw.xiv.event.parser.MultiSiteEventParser;
import com.ibm.replication.hw.xiv.event.parser.QuorumWitnessEventParser;
import com.ibm.replication.hw.xiv.event.parser.SnapGroupEventParser;
import com.ibm.replication.hw.xiv.event.parser.TargetEventParser;
import com.ibm.replication.hw.xiv.event.parser.VolumeEventParser;

/**
 * Type of possible events that occur in the XIV.
 * 
 * @see Event
 */
public enum EventType {

    /** A new consistency group is created */
    CONS_GROUP_CREATE(new ConsistencyGroupEventParser(ChangeType.CREATE)),

    /** A consistency group is deleted */
    CONS_GROUP_DELETE(new ConsistencyGroupEventParser(ChangeType.DELETE)),

    /** A consistency group is renamed */
    CONS_GROUP_RENAME(new ConsistencyGroupEventParser(ChangeType.RENAME)),

    /** A consistency group is moved */
    CONS_GROUP_MOVE(new MovedEventParser()),

    /** A volume has been added to an existing consistency group */
    CONS_GROUP_ADD_VOLUME(new ConsistencyGroupEventParser(ChangeType.ADD)),

    /** A volume has been removed from an existing consistency group */
    CONS_GROUP_REMOVE_VOLUME(
        new ConsistencyGroupEventParser(ChangeType.REMOVE)),

    /** A group of snapshots of a consistency group has been created */
    CONS_GROUP_SNAPSHOTS_CREATE(new SnapGroupEventParser(ChangeType.CREATE)),

    /** 
     * An existing group of snapshots of a consistency group has been
     * overwritten
     */
    CONS_GROUP_SNAPSHOTS_OVERWRITE(
        new SnapGroupEventParser(ChangeType.OVERWRITE)),
        
    /**
     * An existing snapshot group has been restored to its consistency group.
     */
    SNAPSHOT_GROUP_RESTORE(new SnapGroupEventParser(ChangeType.RESTORE)),
    
    /**
     * An existing snapshot group has been duplicated.
     */
    SNAPSHOT_GROUP_DUPLICATE(new SnapGroupEventParser(ChangeType.DUPLICATE)),
    
    /**
     * A snapshot group has been renamed.
     */
    SNAPSHOT_GROUP_RENAME(new SnapGroupEventParser(ChangeType.RENAME)),
    
    /**
     * A snapshot group has been deleted.
     */
    SNAPSHOT_GROUP_DELETE(new SnapGroupEventParser(ChangeType.DELETE)),
      
    /**
     * The deletion priority of the snapshot group has been changed.
     */
    SNAPSHOT_GROUP_CHANGE_PRIORITY(
        new SnapGroupEventParser(ChangeType.CHANGE_PRIORITY)),
    
    /**
     * A snapshot group has been locked.
     */
    SNAPSHOT_GROUP_LOCK(new SnapGroupEventParser(ChangeType.LOCK)),
    
    /**
     * A snapshot group has been unlocked.
     */
    SNAPSHOT_GROUP_UNLOCK(new SnapGroupEventParser(ChangeType.UNLOCK)),

    /**
     * A snapshot group has been deleted due to the exhaustion of the 
     * system snapshot pool size.
     */
    SNAPSHOT_GROUP_DELETED_DUE_TO_POOL_EXHAUSTION(
        new SnapGroupEventParser(ChangeType.DELETE)),
       
    
    /**
     * A snapshot group has been disbanded into separate
     * volumes.
     */
    SNAPSHOT_GROUP_DISBAND(new SnapGroupEventParser(ChangeType.DISBAND)),
    
    /** A volume has been created */
    VOLUME_CREATE(new VolumeEventParser(ChangeType.CREATE)),

    /** A volume has been deleted */
    VOLUME_DELETE(new VolumeEventParser(ChangeType.DELETE)),

    /** A volume is moved */
    VOLUME_MOVE(new MovedEventParser()),
    
    /** A mirror is activated */
    MIRROR_ACTIVATE(new MirrorEventParser(ChangeType.ACTIVATED)),
    
    /** A mirror has been created */
    MIRROR_CREATE(new MirrorEventParser(ChangeType.CREATE)),
    
    /** A mirror is deactivated */
    MIRROR_DEACTIVATE(new MirrorEventParser(ChangeType.DEACTIVATED)),
    
    /** A mirror has been deleted */
    MIRROR_DELETE(new MirrorEventParser(ChangeType.DELETE)),
    
    /** A mirror synchronization process has started */
    MIRROR_SYNC_STARTED(new MirrorEventParser(ChangeType.SYNC_STARTED)),
    
    /** A mirror synchronization process has ended */
    MIRROR_SYNC_ENDED(new MirrorEventParser(ChangeType.SYNC_ENDED)),
    
    /** A mirror is achieving its destination's RPO */
    MIRROR_RPO_OK(new MirrorEventParser(ChangeType.RPO_OK)),
    
    /** A mirror is lagging behind its destination's RPO */
    MIRROR_RPO_LAGGING(new MirrorEventParser(ChangeType.RPO_LAGGING)),
    
    /** A mirror has changed its role to slave */
    MIRROR_SWITCH_ROLES_TO_SLAVE(
        new MirrorEventParser(ChangeType.ROLES_TO_SLAVE)),
        
    /** A mirror has changed its role to master */
    MIRROR_SWITCH_ROLES_TO_MASTER(
        new MirrorEventParser(ChangeType.ROLES_TO_MASTER)),
    
    /** Mirror reverse role to master */
    MIRROR_REVERSE_ROLE_TO_MASTER(
        new MirrorEventParser(ChangeType.REVERSE_ROLES_TO_MASTER)),
        
    /** Mirror reverse role to slave */
    MIRROR_REVERSE_ROLE_TO_SLAVE(
        new MirrorEventParser(ChangeType.REVERSE_ROLES_TO_SLAVE)),
    
    /** An HA has been activated */
    HA_ACTIVATE(new MirrorEventParser(ChangeType.ACTIVATED)),
    
    /** An HA has been created */
    HA_CREATE(new MirrorEventParser(ChangeType.CREATE)),
    
    /** An HA is deactivated */
    HA_DEACTIVATE(new MirrorEventParser(ChangeType.DEACTIVATED)),
    
    /** An HA has been deleted */
    HA_DELETE(new MirrorEventParser(ChangeType.DELETE)),
   
    /** An HA synchronization process has started */
    HA_SYNC_STARTED(new MirrorEventParser(ChangeType.SYNC_STARTED)),
    
    /** An HA synchronization process has ended */
    HA_SYNC_ENDED(new MirrorEventParser(ChangeType.SYNC_ENDED)),
    
    /** An HA has changed its role to slave */
    HA_SWITCH_ROLES_TO_SLAVE(
        new MirrorEventParser(ChangeType.ROLES_TO_SLAVE)),
    
    /** An HA has changed its role to master */
    HA_SWITCH_ROLES_TO_MASTER(
        new MirrorEventParser(ChangeType.ROLES_TO_MASTER)),
    
    /** A Multisite peers have changed their role to master. */
    MULTISITE_SWITCH_ROLES_TO_MASTER(
    	new MultiSiteEventParser(ChangeType.MULTISITE_SWITCH_ROLES_TO_MASTER)),
        
    /** HA Reverse role to master */
    HA_REVERSE_ROLE_TO_MASTER(
        new MirrorEventParser(ChangeType.REVERSE_ROLES_TO_MASTER)),
        
    /** HA reverse role to slave */
    HA_REVERSE_ROLE_TO_SLAVE(
        new MirrorEventParser(ChangeType.REVERSE_ROLES_TO_SLAVE)),
 
    /** An HA has been converted into a mirror */
    HA_CONVERTED_INTO_MIRROR(
        new MirrorEventParser(ChangeType.CONVERT_TO_MIRROR)),
    
    /** Started process of converting a mirror to HA */
    MIRROR_CONVERT_INTO_HA_STARTED(
        new MirrorEventParser(ChangeType.CONVERT_TO_HA_START)),
    
    /** Ended process of converting a mirror to HA */
    MIRROR_CONVERT_INTO_HA_ENDED(
        new MirrorEventParser(ChangeType.CONVERT_TO_HA_END)),
    
    /** HA automatic failover successful */
    HA_AUTOMATIC_FAILOVER_SUCCESSFUL(
        new MirrorEventParser(ChangeType.FAILOVER)),
    
    /** HA High Availability enabled */
    HA_HIGH_AVAILABILITY_ENABLED(
        new MirrorEventParser(ChangeType.HA_ENABLED)),
        
    /** HA High Availability disabled */
    HA_HIGH_AVAILABILITY_DISABLED(
        new MirrorEventParser(ChangeType.HA_DISABLED)),
    
    /** QuorumWitness communication down */
    QUORUM_WITNESS_COMMUNICATION_DOWN(new QuorumWitnessEventParser()), 
    
    /** QuorumWitness communication up */
    QUORUM_WITNESS_COMMUNICATION_UP(new QuorumWitnessEventParser()),
    
    /** Target connection established */
    TARGET_CONNECTION_ESTABLISHED(new TargetEventParser()),

    /** Target disconnected */
    TARGET_DISCONNECTED(new TargetEventParser());

    /**
     * One parser instance per constant, reused for every event of that type. Several types share a
     * ChangeType. Mirror and HA types give the same values, and pool-exhaustion deletion gives
     * DELETE like a plain snapshot group delete. Move, quorum witness and target types pass no
     * ChangeType at all. Code that needs the exact type must keep the EventType.
     */
    EventParser<? extends Event> parser;
    
    /**
     * The parser passed in is the only one this type ever uses.
     */
    EventType(EventParser<? extends Event> parser) {
        this.parser = parser;
    }
    
    /**
     * Returns the {@link EventParser} that can be used to parse XML elements
     * and create {@link Event} objects
     * 
     * @return {@link EventParser} responsible for creation of related 
     *         {@link Event} objects
     */
    public EventParser<? extends Event> getEventParser() {
        // Returns the shared instance, not a new parser.
        return parser;
    }
    
}
