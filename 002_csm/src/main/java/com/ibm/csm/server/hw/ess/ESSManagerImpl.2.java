package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.ManagePathsPermission;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.security.CSMAccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

/**
 * Front end for the storage box commands. Each method checks its arguments, finds the server for
 * one box name, and hands the call to essHwLayer. Bad input comes back as a CommandResult rather
 * than an exception, and any Throwable from the hardware layer is logged and turned into
 * IWNH1215E.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {

    /**
     * Every command is forwarded to this layer only after validation and the server lookup have
     * passed.
     */
    private ESSHardwareLayer essHwLayer;


    //--- API methods --------------------------------------------------------------------------//

    public final CommandResult freezeThawCommand(final FreezeThawFlags flags,
                                                 final String sourceBoxName,
                                                 final int[] sourceLogicalSubsystem,
                                                 final int[] sourceSSID,
                                                 final String[] targetBoxName,
                                                 final int[] targetLogicalSubsystem,
                                                 final int[] targetSSID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (sourceLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        // Only this array is rejected when empty. The length checks below force the other arrays
        // to the same length, so they are non-empty too.
        if (sourceLogicalSubsystem.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"sourceLogicalSubsystem"});
        if (sourceSSID == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceSSID"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});
        if (targetLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        if (targetSSID == null)
            return new CommandResult("IWNH1210E", new String[] {"targetSSID"});

        // All six arrays are parallel. Index i of each describes one source and target pair.
        if (sourceLogicalSubsystem.length != sourceSSID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "sourceSSID"});
        if (sourceLogicalSubsystem.length != targetBoxName.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetBoxName"});
        if (sourceLogicalSubsystem.length != targetLogicalSubsystem.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetLogicalSubsystem"});
        if (sourceLogicalSubsystem.length != targetSSID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetSSID"});


        // The lookup uses only the source box. Target box names go to the hardware layer as given.
        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.freezeThawCommand(serverMapping,
                                                  flags,
                                                  sourceBoxName,
                                                  sourceLogicalSubsystem,
                                                  sourceSSID,
                                                  targetBoxName,
                                                  targetLogicalSubsystem,
                                                  targetSSID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", ex);
            // The caller gets no details. The exception is only in the log.
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }



    /** {@inheritDoc} */
    @Override
    public final CommandResult startFreezeHeartbeat(final FreezeThawFlags flags,
                                              final String heartbeatName,
                                              final String sourceBoxName,
                                              final int sourceLogicalSubsystem,
                                              final int sourceSSID,
                                              final String targetBoxName,
                                              final int targetLogicalSubsystem,
                                              final int targetSSID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        if (heartbeatName == null)
            return new CommandResult("IWNH1210E", new String[] {"heartbeatName"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});

        // A negative value is reported with the same IWNH1210E code as a null. Zero is accepted.
        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (sourceSSID < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceSSID"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        if (targetSSID < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetSSID"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.startFreezeHeartbeat(serverMapping,
                                                     flags,
                                                     heartbeatName,
                                                     sourceBoxName,
                                                     sourceLogicalSubsystem,
                                                     sourceSSID,
                                                     targetBoxName,
                                                     targetLogicalSubsystem,
                                                     targetSSID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** {@inheritDoc} */
    @Override
    public final CommandResult stopFreezeHeartbeat(final String heartbeatName,
                                                   final String sourceBoxName,
                                                   final int sourceLogicalSubsystem,
                                                   final String targetBoxName,
                                                   final int targetLogicalSubsystem) {

        //--- Validate Parameters -------------------------------//
        if (heartbeatName == null)
            return new CommandResult("IWNH1210E", new String[] {"heartbeatName"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});

        // There are no SSID arguments here, so only the two LSS values are range-checked.
        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.stopFreezeHeartbeat(serverMapping,
                                                    heartbeatName,
                                                    sourceBoxName,
                                                    sourceLogicalSubsystem,
                                                    targetBoxName,
                                                    targetLogicalSubsystem);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "stopFreezeHeartbeat(String,String,int,String,int)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /**
     * Runs the path command on multiple paths, merging paths with the same LSSes first.
     * @param flags the path command to run.
     * @param thePaths the {@code Collection} of paths to run the command on.
     * @return a combined result holding the result for each merged path.
     */
    public CommandResult pathCommandBulk(final PathFlags flags, final Collection<ESSPathIdentification> thePaths) {

        // The permission is checked before any argument is looked at. pathCommand checks it again
        // for every merged path.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        }
        if (thePaths == null) {
            return new CommandResult("IWNH1210E", new String[]{"thePaths"});
        }

        // Validate the paths before running the command on them.
        for(ESSPathIdentification path: thePaths){
            final ValidatePathsResult res = validatePath(path);
            if (!res.isValid()) {
                return res.getCommandResult();
            }
        }

        // Merging must come after the validation loop above. areSameLSSes calls equals on the box
        // names and WWNNs, and only validation guarantees those are non-null.
        final Collection<ESSPathIdentification> mergedPaths = mergePaths(thePaths);

        // Run the command on each merged path and collect the results
        final CommandResult[] results = new CommandResult[mergedPaths.size()];
        boolean allSuccessful = true;

        int index = 0;
        // results follows the order of the merged paths, not the caller's order. Its length is the
        // merged count, so three input paths where two share a key give two entries.
        for (ESSPathIdentification path: mergedPaths){
            final CommandResult commandResult = pathCommand(flags, path);
            if (!commandResult.isSuccessful()) {
                allSuccessful = false;
            }
            results[index++] = commandResult;
        }

        final CommandResult result;
        // An empty collection runs nothing and leaves allSuccessful true, so command 0 or 1
        // reports success with an empty results array. A command code other than 0 or 1 always
        // gets IWNH1629E, even when every path succeeded.
        if (allSuccessful && (flags.getCommand() == 0)) {
            result = new CommandResult("IWNH1626I", new String[] {});
        } else if (allSuccessful && (flags.getCommand() == 1)) {
            result = new CommandResult("IWNH1627I", new String[] {});
        } else if (flags.getCommand() == 0) {
            result = new CommandResult("IWNH1628E", new String[]{});
        } else {
            result = new CommandResult("IWNH1629E", new String[]{});
        }

        // Attach the per-path results
        result.setTheResults(results);

        return result;
    }

    /**
     * Result of validatePath. A valid instance carries a null CommandResult, so getCommandResult
     * is only meaningful when isValid is false.
     */
    private static class ValidatePathsResult {
        private boolean valid;
        private final CommandResult result;

        private ValidatePathsResult(boolean valid) {
            this.valid = valid;
            this.result = null;
        }

        private ValidatePathsResult(boolean valid, CommandResult result) {
            this.valid = valid;
            this.result = result;
        }

        private boolean isValid() {
            return valid;
        }

        private CommandResult getCommandResult() {
            return result;
        }
    }

    /**
     * Every check runs even after one has failed, and each failure overwrites res. So the reported
     * field is the last failing check in this order. For example, a null source box together with
     * a negative target SSID reports only "thePath.getTargetSSID()". thePath itself must not be
     * null.
     */
    private ValidatePathsResult validatePath(final ESSPathIdentification thePath) {

        CommandResult res = null;
        
        if (thePath.getSourceBoxName() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceBoxName()"});
        }
        if (thePath.getTargetBoxName() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetBoxName()"});
        }
        if (thePath.getSourceWWNN() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceWWNN()"});
        }
        if (thePath.getTargetWWNN() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetWWNN()"});
        }
        if (thePath.getSourceLSS() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceLSS()"});
        }
        if (thePath.getTargetLSS() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetLSS()"});
        }
        if (thePath.getSourceSSID() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceSSID()"});
        }
        if (thePath.getTargetSSID() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetSSID()"});
        }
        if (res != null) {
            return new ValidatePathsResult(false, res);
        }

        return new ValidatePathsResult(true);
    }


    /**
     * The output keeps the order in which each key first appears. A path whose boxes, LSSes, SSIDs
     * and WWNNs match an earlier entry replaces that entry in place. The input collection is not
     * changed.
     */
    private Collection<ESSPathIdentification> mergePaths(final Collection<ESSPathIdentification> thePaths) {
        // Combine duplicate PathIdentification paths ("path" elements with the same source/target LSSes) into a single
        // path element
        ArrayList<ESSPathIdentification> mergedPaths = new ArrayList<>();
        for(ESSPathIdentification path: thePaths){
            boolean pathFound = false;
            ListIterator<ESSPathIdentification> itr = mergedPaths.listIterator();
            while(itr.hasNext()) {
                //Merge with an existing path that has the same boxes, LSSes, SSIDs and WWNNs
                ESSPathIdentification potentialDuplicate = itr.next();
                if (areSameLSSes(path, potentialDuplicate)) {
                    ESSPathIdentification mergedPath = buildMergedPath(path, potentialDuplicate);
                    itr.set(mergedPath);
                    pathFound = true;
                    // A key can appear at most once in mergedPaths, so stopping at the first match
                    // loses nothing.
                    break;
                }
            }
            if (!pathFound){
                mergedPaths.add(path);
            }
        }
        return mergedPaths;
    }


    private ESSPathIdentification buildMergedPath(ESSPathIdentification path,
                                                         ESSPathIdentification duplicate) {
        int arrayLength = path.getPathSourcePorts().length + duplicate.getPathSourcePorts().length;
        int[] sourcePorts = new int[arrayLength];
        int[] targetPorts = new int[arrayLength];
        int[] portStates = new int[arrayLength];
        boolean[] autoGenPorts = new boolean[arrayLength];
        //Copy all <source><target><portState><autoGen> from first path into the merged path
        int index = 0;
        for(int i=0; i<path.getPathSourcePorts().length; i++){
            sourcePorts[index] = path.getPathSourcePorts()[i];
            targetPorts[index] = path.getPathTargetPorts()[i];
            portStates[index] = path.getPathPortStates()[i];
            autoGenPorts[index] = path.getAutoGenerated()[i];
            index++;
        }
        //Copy all <source><target><portState><autoGen> from second path into the merged path
        for(int i=0; i<duplicate.getPathSourcePorts().length; i++){
            sourcePorts[index] = duplicate.getPathSourcePorts()[i];
            targetPorts[index] = duplicate.getPathTargetPorts()[i];
            portStates[index] = duplicate.getPathPortStates()[i];
            autoGenPorts[index] = duplicate.getAutoGenerated()[i];
            index++;
        }

        // The identity fields come from path alone. areSameLSSes has already shown they equal the
        // duplicate's.
        ESSPathIdentification mergedPath = new ESSPathIdentification(path.getSourceBoxName(),
                                                                     path.getSourceSSID(),
                                                                     path.getSourceLSS(),
                                                                     path.getTargetBoxName(),
                                                                     path.getTargetSSID(),
                                                                     path.getTargetLSS());
        mergedPath.setPathPorts(sourcePorts, targetPorts, portStates, autoGenPorts);
        return mergedPath;
    }

    /**
     * Despite the name, a match needs all eight fields to be equal: both box names, LSSes, SSIDs
     * and WWNNs. Paths on the same LSSes but different WWNNs stay separate.
     */
    private boolean areSameLSSes(ESSPathIdentification path, ESSPathIdentification potentialDuplicate) {
        if (path.getSourceBoxName().equals(potentialDuplicate.getSourceBoxName()) &&
            path.getTargetBoxName().equals(potentialDuplicate.getTargetBoxName()) &&
            path.getSourceLSS() == potentialDuplicate.getSourceLSS() &&
            path.getTargetLSS() == potentialDuplicate.getTargetLSS() &&
            path.getSourceSSID() == potentialDuplicate.getSourceSSID() &&
            path.getTargetSSID() == potentialDuplicate.getTargetSSID() &&
            path.getSourceWWNN().equals(potentialDuplicate.getSourceWWNN()) &&
            path.getTargetWWNN().equals(potentialDuplicate.getTargetWWNN())){
            return true;
        }
        return false;
    }

    @Override
    public CommandResult pathCommand(final PathFlags flags, final ESSPathIdentification thePath) {
        
        // The permission is checked before any argument validation.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});

        // This must come before the trace call, which reads thePath.
        if (thePath == null) {
            return new CommandResult("IWNH1210E", new String[] {"thePath"});
        }
        HWLog.log.trace(this, "pathCommand(final PathFlags flags, final ESSPathIdentification thePath)", 
                        thePath.getPathString());
        
        // These checks repeat validatePath in the same order. Here the first failure returns at
        // once, so the reported field can differ from the one the bulk call reports.
        if (thePath.getSourceBoxName() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});
        
        if (thePath.getTargetBoxName() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetBoxName()"});
        
        if (thePath.getSourceWWNN() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceWWNN()"});
        
        if (thePath.getTargetWWNN() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetWWNN()"});
        
        if (thePath.getSourceLSS() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceLSS()"});
        
        if (thePath.getTargetLSS() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetLSS()"});
        
        if (thePath.getSourceSSID() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceSSID()"});
        
        if (thePath.getTargetSSID() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetSSID()"});

        // Command 1 needs at least one path
        if (flags.getCommand() == 1 &&
            thePath.getNumberOfPaths() < 1)
            return new CommandResult("IWNH1218E", 
                                     new String[] {thePath.toHexString(), 
                                                   Integer.toString(thePath.getNumberOfPaths())});

        // The server is found from the source box only. The target box is passed through to the
        // hardware layer unresolved.
        final String[] serverLocation = findESSLocation(thePath.getSourceBoxName());

        if (serverLocation == null) {
            CommandResult result = new CommandResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
            HWLog.log.message(this, "pathCommand(PathFlags,ESSPathIdentification)", result);
            return result;
        }

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());

        CommandResult result = null;

        try {
            result = essHwLayer.pathCommand(serverMapping, flags, thePath);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "pathCommand(PathFlags,ESSPathIdentification)", ex);
            // Unlike the other commands, this stores the error and falls through to the shared
            // return.
            result = new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /**
     * The server comes from the sourceBoxName argument, not from each path's own source box. The
     * array elements are not validated here.
     */
    @Deprecated
    public CommandResult pathCommand(final PathFlags flags,
                                     final String sourceBoxName,
                                     final ESSPathIdentification[] thePaths) {
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});

        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});

        if (thePaths == null)
            return new CommandResult("IWNH1210E", new String[] {"thePaths"});

        if (thePaths.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"thePaths"});


        final String[] serverLocation = findESSLocation(sourceBoxName);

        if (serverLocation == null) {
            CommandResult result = new CommandResult("IWNH1200E", new String[] {sourceBoxName});
            HWLog.log.message(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", result);
            return result;
        }

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.pathCommand(serverMapping, flags, sourceBoxName, thePaths);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", ex);
            result = new CommandResult("IWNH1215E", new String[0]);
        }

        // The result is logged on every path through this point, including IWNH1215E after an
        // exception.
        HWLog.log.message(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", result);

        return result;
    }



    /** {@inheritDoc} */
    @Override
    public final CommandResult fcCommand(final FCFlags flags,
                                         final String boxName,
                                         final int sourceLogicalSubsystem,
                                         final int[] sourceVolumeID,
                                         final int targetLogicalSubsystem,
                                         final int[] targetVolumeID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        // A null boxName is reported under the name "sourceBoxName".
        if (boxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (sourceVolumeID == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceVolumeID"});
        if (sourceVolumeID.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"sourceVolumeID"});
        if (targetVolumeID == null)
            return new CommandResult("IWNH1210E", new String[] {"targetVolumeID"});
        // The volume lists are parallel, so the lengths must match before the LSS checks run.
        if (sourceVolumeID.length != targetVolumeID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});

        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(boxName);

        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {boxName});

        // Source and target volumes are addressed on this one box and server.
        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        CommandResult result = null;

        try {
            result = essHwLayer.fcCommand(serverMapping,
                                          flags,
                                          boxName,
                                          sourceLogicalSubsystem,
                                          sourceVolumeID,
                                          targetLogicalSubsystem,
                                          targetVolumeID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }




}
