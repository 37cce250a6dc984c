package com.ibm.replication.hw.xiv.event;

/**
 * Specifies the changes applied to XIV
 * 
 *  This enumeration applies to more than one object type.
 *  At the same time, not every value is applicable to all object types.
 *  See class javadoc of {@link Event} and its subclasses for a list of
 *  applicable values.
 */
public enum ChangeType {

    /** Add volume to consistency group */
    ADD, 
    
    /** Remove volume from consistency group */
    REMOVE, 
    
    /** Create object */
    CREATE, 
    
    /** Delete object */
    DELETE, 
    
    /** Rename object */
    RENAME, 
    
    /** Move consistency group or volume */
    MOVE, 
    
    /** Restore snapshot group */
    RESTORE, 
    
    /** Duplicate snapshot group */
    DUPLICATE, 
    
    /** Overwrite snapshot group */
    OVERWRITE, 
    
    /** Disband snapshot group */
    DISBAND, 
    
    /** Lock snapshot group */
    LOCK, 
    
    /** Unlock snapshot group */
    UNLOCK, 
    
    /** Change snapshot group deletion priority */
    CHANGE_PRIORITY,
    
    /** Mirroring activated */
    ACTIVATED, 
    
    /** Mirroring deactivated */
    DEACTIVATED, 
    
    /** Mirroring sync started */
    SYNC_STARTED, 
    
    /** Mirroring sync ended */
    SYNC_ENDED,
    
    /** Mirror RPO OK */
    RPO_OK, 
    
    /** Mirror RPO lagging */
    RPO_LAGGING,
    
    /** Mirror roles to slave */
    ROLES_TO_SLAVE, 
    
    /** Mirror roles to master */
    ROLES_TO_MASTER,
    
    /** Mirror reverse role to master */
    REVERSE_ROLES_TO_MASTER, 
    
    /** Mirror reverse role to slave */
    REVERSE_ROLES_TO_SLAVE,
    
    /** Multisite Mirror switch roles to master */
    MULTISITE_SWITCH_ROLES_TO_MASTER, 
    
    /** Multisite Mirror switch roles to SMASTER */
    MULTISITE_SWITCH_ROLES_TO_SMASTER,
    
    /** Multisite Mirror change slave role to master */
    MULTISITE_CHANGE_SLAVE_ROLE_TO_MASTER, 
    
    /** Multisite Mirror change master role to slave */
    MULTISITE_CHANGE_MASTER_ROLE_TO_SLAVE,
    
    /** Multisite Mirror change SMASTER role to master */
    MULTISITE_CHANGE_SMASTER_ROLE_TO_MASTER, 
    
    /** Multisite Mirror change master role to SMASTER */
    MULTISITE_CHANGE_MASTER_ROLE_TO_SMASTER,    
    
    /** HA has automatically failed over */
    FAILOVER,
    
    /** Start converting a mirror to an HA mirror */
    CONVERT_TO_HA_START,
    
    /** End converting a mirror to an HA mirror */
    CONVERT_TO_HA_END,
    
    /** Finish converting an HA mirror to a mirror */
    CONVERT_TO_MIRROR,
    
    /** HA enabled */
    HA_ENABLED, 
    
    /** HA disabled */
    HA_DISABLED, 
    
    /** QW communication is down */
    QW_COMM_DOWN, 
    
    /** QW communication is up */
    QW_COMM_UP;

}
