/*
 * Deactivates mirroring for a group of volumes named by string. executeCommand wraps each name in
 * a VolumeScope and sends the list, with the target fixed at construction, to the remote mirroring
 * service. processResults then spreads the single hardware result into one result per name.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;

import java.util.ArrayList;
import java.util.Collection;

public class VolumeMirrorDeactivator extends CommandExecutor<Collection<String>> {
    
    private final RemoteMirroringService service;
    private final String target;
    
    public VolumeMirrorDeactivator(XIVHardwareClient hardwareClient, 
                                    RemoteMirroringService service,
                                    String target) {
        super(hardwareClient, "IWNH1677E");
        this.service = service;
        this.target = target;
    }
    
    @Override
    protected String executeCommand(Collection<String> volumeNames) throws XIVException {
        // The list is sized to the name count, and an empty collection sends an empty list to the
        // service.
        ArrayList<VolumeScope> vols = new ArrayList<VolumeScope>(volumeNames.size());
        
        for(String volName : volumeNames)
            vols.add(new VolumeScope(volName));
        
        return service.deactivateMirror(vols, target);
    }
    
    @Override
    protected CommandResult processResults(String result, String cmdFailedMsgID, Collection<String> volumeNames) {
        CommandResult hwResult = super.processResults(result, cmdFailedMsgID, volumeNames);
        CommandResult theOverallResult = new CommandResult();
        
        // The overall message key is set only when the hardware result failed.
        if (!hwResult.isSuccessful())
            theOverallResult.setMsgKey("IWNH1001E");
        
        Collection<CommandResult> pairResults = new ArrayList<CommandResult>(volumeNames.size());
        // Every slot holds the same hwResult object, so three volume names give an array of three
        // references to one result, and an empty collection gives an empty array.
        for(int i=0; i < volumeNames.size(); i++)
            pairResults.add(hwResult);
        theOverallResult.setTheResults(pairResults.toArray(new CommandResult[pairResults.size()]));
        
        return theOverallResult;
    }
    
}
