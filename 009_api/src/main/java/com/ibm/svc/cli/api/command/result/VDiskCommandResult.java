package com.ibm.svc.cli.api.command.result;

/**
 * This class is the wrapper class for returning the results of a VDisk command.
 * The methods 'supported' by this class are listed below:
 *  - getVdiskID
 *  - getVdiskName
 *  - getErrorCode
 */
public class VDiskCommandResult extends CommandResult {
    /**
     * This member holds the VDisk ID.
     */
    private String vdiskID;
    
    /**
     * This member holds the VDisk name.
     */
    private String vdiskName;
    
    /**
     * Public constructor.
     */
    public VDiskCommandResult(String errorCode, 
                              String vdiskId, 
                              String message, 
                              String vdiskName) { 
        // The VDisk id is passed on as the object id and also kept in vdiskID. There is no
        // no-argument constructor, so every instance is built from these four values, any of which
        // may be null.
        super(errorCode, vdiskId, message);
        this.vdiskID = vdiskId;
        this.vdiskName = vdiskName;
    }
    
    /**
     * Gets VDisk ID.
     */
    public String getVdiskID() { 
        return vdiskID;
    }
    
    /**
     * Gets VDisk name.
     */
    public String getVdiskName() { 
        return vdiskName;
    }
}
