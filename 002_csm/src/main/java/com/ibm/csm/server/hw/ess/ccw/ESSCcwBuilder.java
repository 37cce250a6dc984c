/*
 * Builds the command buffer objects for flash copy, consistency group, PPRC, freeze/thaw and
 * set-characteristics requests, and merges several LSS command buffers into one. Each builder
 * reads the command code from its flags object and adjusts some options on that same object. Those
 * adjustments depend on the control unit names, an installed feature code or CSMConfiguration
 * settings. Only then does the builder read the final option array and pass it, with the subsystem
 * ids and volume block arrays, to the matching command constructor. Builders that switch on the
 * command code return null for any code they do not handle, so callers must check the result.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SEFeatureCode;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.CheckinConsistencyGroup;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.FlashCopyEstablish;
import com.ibm.ess.api.command.FlashCopyWithdraw;
import com.ibm.ess.api.command.LSSCCWBuffer;
import com.ibm.ess.api.command.PPRCEstablish;
import com.ibm.ess.api.command.PPRCFreeze;
import com.ibm.ess.api.command.PPRCResume;
import com.ibm.ess.api.command.PPRCSetCharacteristics;
import com.ibm.ess.api.command.PPRCSuspend;
import com.ibm.ess.api.command.PPRCTerminate;
import com.ibm.ess.api.command.PPRCThaw;
import com.ibm.ess.api.command.SGCPerformRecovery;

import java.util.ArrayList;
import java.util.List;

final class ESSCcwBuilder {

   /**
    * Builds a FlashCopyEstablish for command 1 or a FlashCopyWithdraw for command 2, choosing
    * between the constructor with target arrays and the one without. All option changes happen
    * before getAllOptionsArray is called, so the array passed to the constructor already includes
    * them.
    */
   public static CCWBuffer fcCommand(FCFlags cmdFlags, String targetCuName,
			        int sourceSubsystemId, int[] blockArraySource,
			        int targetSubsystemId, int[] blockArrayPoint,
			        int deviceType, int dataSetSize) throws CommandCreationException {
      if (cmdFlags.getCommand() == 1) {

		 // Option 198 depends only on whether the target control unit name starts with "2107". Any
		 // other name removes it, so a value left on the flags from an earlier call cannot leak
		 // into this command.
		 if (targetCuName.startsWith("2107")) {
			 cmdFlags.addOption(198);
		 } else {
			 cmdFlags.removeOption(198);
	  	}

         // With option 15 the establish is built without targets
         if (cmdFlags.hasOption(15) ) {

            // Option 198 is removed again here even when the 2107 check just added it. For
            // example, a "2107…" target with option 15 set ends up without 198 and is built with
            // source arrays only.
            cmdFlags.removeOption(198);
            return new FlashCopyEstablish(cmdFlags.getAllOptionsArray(),
                                          sourceSubsystemId, blockArraySource,
                                          deviceType, dataSetSize);

         } else {

            // Without option 15, the target subsystem id and target block array are included.
            return new FlashCopyEstablish(cmdFlags.getAllOptionsArray(),
                                          sourceSubsystemId, blockArraySource,
                                          targetSubsystemId, blockArrayPoint,
                                          deviceType, dataSetSize);
         }

      } else if (cmdFlags.getCommand() == 2) {
         // The extra option is added if the flags ask to release space or if the configuration key
         // is true. The key defaults to false when it is not set.
         if (cmdFlags.isReleaseSpace() || CSMConfiguration.get("csm.server.fc.force_free_se_space", false)) {
            cmdFlags.addOption(197);
         }
         // With option 11 the withdraw is built without targets
         if (cmdFlags.hasOption(11) ) {
            // Option 11 selects the source-only withdraw, so targetSubsystemId and blockArrayPoint
            // are not passed in this branch.
            return new FlashCopyWithdraw(cmdFlags.getAllOptionsArray(),
                                         sourceSubsystemId, blockArraySource,
                                         deviceType, dataSetSize);
         } else {
            return new FlashCopyWithdraw(cmdFlags.getAllOptionsArray(),
                                         sourceSubsystemId, blockArraySource,
                                         targetSubsystemId, blockArrayPoint,
                                         deviceType, dataSetSize);
         }
      }
      // Any command code other than 1 or 2 reaches this point, and the caller receives null
      // instead of an exception.
      return null;
   }


   /**
    * Builds a consistency group check-in from the flags, the source control unit name, the source
    * subsystem and the source block array. The target parameters are accepted but not passed to
    * the command.
    */
   public static CCWBuffer sgcCheckinCommand(SGCFlags cmdFlags,
                                             String sourceCuName,
                                             int sourceSubsystemId,
                                             int[] sourceBlockArray,
                                             int targetSubsystemId,
                                             int[] targetBlockArray,
                                             int deviceType, int dataSetSize) throws CommandCreationException {
      return new CheckinConsistencyGroup(cmdFlags.getAllOptionsArray(),
                                         sourceCuName, sourceSubsystemId,
                                         sourceBlockArray, deviceType,
                                         dataSetSize);
   }


   public static CCWBuffer sgcRecoveryCommand(SGCFlags cmdFlags,
                                              String sourceCuName,
                                              int sourceSubsystemId,
                                              int[] sourceBlockArray,
                                              int targetSubsystemId,
                                              int[] targetBlockArray,
                                              int deviceType,
                                              int dataSetSize) throws CommandCreationException {
      // Unlike the check-in, the recovery command is given both the source and the target
      // subsystem ids and block arrays.
      return new SGCPerformRecovery(cmdFlags.getAllOptionsArray(),
                                    sourceSubsystemId, sourceBlockArray,
                                    targetSubsystemId, targetBlockArray,
                                    deviceType, dataSetSize);
   }


   /**
    * Builds the PPRC command for command codes 1, 3, 4 and 2. The throttle value and the
    * configuration flag are computed once, before the branch, and shared by every case. Both
    * control unit names go through CCWUtils.parseEssName before they reach the constructors.
    */
   public static CCWBuffer pprcCommand(PPRCFlags cmdFlags,
                                       String sourceCuName,
                                       int sourceSubsystemId,
                                       int sourceSsid,
                                       int[] sourceBlockArray,
                                       String targetCuName,
                                       int targetSubsystemId,
                                       int targetSsid,
                                       int[] targetBlockArray,
                                       int dataSetSize) throws CommandCreationException {
      String srcName = sourceCuName;
      String tgtName = targetCuName;

      // Throttling is decided from the pair of control unit names and passed unchanged to every
      // PPRC command built below.
      boolean throttle = CCWUtils.shouldThrottle(sourceCuName, targetCuName);

      // Next add the preventReadFromSecondary flag
      boolean preventReadFromSecondary = CSMConfiguration.get("com.ibm.csm.server.preventReadFromSecondary", false); 

      if (cmdFlags.getCommand() == 1) {
    	  
    	// Option 37 only when both boxes are 2107 and the SE feature code is installed
    	if (sourceCuName.startsWith("2107") && targetCuName.startsWith("2107")) {
    		SEFeatureCode seFeatureCode = new SEFeatureCode();
        	// Only the source box's feature code service is asked about the SE feature. The target
        	// box is qualified by its name prefix alone.
        	if (FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceCuName)
        			.isFeatureCodeInstalled(seFeatureCode))
        		cmdFlags.addOption(37);
        	else
        		cmdFlags.removeOption(37);
    	} else {
    		// Option 37 is removed whenever either name does not start with "2107", so it can only
    		// stay set when both boxes pass that check.
    		cmdFlags.removeOption(37);
    	}
    	
    	// Now set the option for preventing read from mirror volume
    	if (preventReadFromSecondary)
    		cmdFlags.addOption(40);    	
    	
         // The establish receives option 40 only if the configuration flag read above is true.
         // Nothing in this method removes option 40 when the flag is false.
         return new PPRCEstablish(cmdFlags.getAllOptionsArray(),
                                  CCWUtils.parseEssName(srcName), sourceSubsystemId, sourceBlockArray, sourceSsid,
                                  CCWUtils.parseEssName(tgtName), targetSubsystemId, targetBlockArray, targetSsid,
                                  dataSetSize, throttle);

      } else if (cmdFlags.getCommand() == 3) {
         // Terminate uses the flags exactly as given; this method adds or removes no options for
         // command 3.
         return new PPRCTerminate(cmdFlags.getAllOptionsArray(),
                                  CCWUtils.parseEssName(srcName), sourceSubsystemId, sourceBlockArray, sourceSsid,
                                  CCWUtils.parseEssName(tgtName), targetSubsystemId, targetBlockArray, targetSsid,
                                  dataSetSize, throttle);

      } else if (cmdFlags.getCommand() == 4) {
         // Suspend, like terminate, passes the option array through unchanged.
         return new PPRCSuspend(cmdFlags.getAllOptionsArray(),
                                CCWUtils.parseEssName(srcName), sourceSubsystemId, sourceBlockArray, sourceSsid,
                                CCWUtils.parseEssName(tgtName), targetSubsystemId, targetBlockArray, targetSsid,
                                dataSetSize, throttle);

      } else if (cmdFlags.getCommand() == 2) {
    	  
    	// Now set the option for preventing read from mirror volume
    	if (preventReadFromSecondary)
    		cmdFlags.addOption(40);    	
    	  
         // Resume gets the same option 40 treatment as establish, but option 37 is not checked for
         // this command.
         return new PPRCResume(cmdFlags.getAllOptionsArray(),
                               CCWUtils.parseEssName(srcName), sourceSubsystemId, sourceBlockArray, sourceSsid,
                               CCWUtils.parseEssName(tgtName), targetSubsystemId, targetBlockArray, targetSsid,
                               dataSetSize, throttle);

      }
      // Unhandled PPRC command codes yield null.
      return null;
   }


   /**
    * Builds a PPRC freeze for command 1 or a thaw for command 2. Both use subsystem ids and SSIDs
    * but no volume block arrays.
    */
   public static CCWBuffer freezeThawCommand(FreezeThawFlags cmdFlags,
                                             String sourceCuName,
                                             int sourceSubsystemId,
                                             int sourceSsid,
                                             String targetCuName,
                                             int targetSubsystemId,
                                             int targetSsid,
                                             int deviceType, int dataSetSize) throws CommandCreationException {
      if (cmdFlags.getCommand() == 1) {
         // Freeze is built without dataSetSize, so that parameter only matters for the thaw
         // branch.
         return new PPRCFreeze(cmdFlags.getAllOptionsArray(),
                               CCWUtils.parseEssName(sourceCuName), sourceSubsystemId, sourceSsid,
                               CCWUtils.parseEssName(targetCuName), targetSubsystemId, targetSsid,
                               deviceType, false);

      } else if (cmdFlags.getCommand() == 2) {
         // Thaw takes the same leading arguments as freeze, plus dataSetSize as its last argument.
         return new PPRCThaw(cmdFlags.getAllOptionsArray(),
                             CCWUtils.parseEssName(sourceCuName), sourceSubsystemId, sourceSsid,
                             CCWUtils.parseEssName(targetCuName), targetSubsystemId, targetSsid,
                             deviceType, false, dataSetSize);

      }
      // Any other freeze/thaw command code gives null.
      return null;
   }


   public static CCWBuffer setCharacteristicCommand(PPRCSetCharacteristicsFlags cmdFlags,
                                                    String sourceCuName,
                                                    int sourceSubsystemId,
                                                    int[] sourceBlockArray,
                                                    String targetCuName,
                                                    int targetSubsystemId,
                                                    int[] targetBlockArray,
                                                    int deviceType) throws CommandCreationException {
      // The set-characteristics command has no command-code switch, so it is built for any flags
      // and never returns null.
      return new PPRCSetCharacteristics(cmdFlags.getAllOptionsArray(),
                                        CCWUtils.parseEssName(sourceCuName), sourceSubsystemId, sourceBlockArray,
                                        CCWUtils.parseEssName(targetCuName), targetSubsystemId, targetBlockArray, deviceType);
   }


  /**
   * Merges the inner CCW buffers of all given LSS CCW buffers into the first one.
   *
   * @param ccwCommands the commands to merge; all must be LSSCCWBuffer instances
   * @exception CommandCreationException is thrown if a command is not an LSSCCWBuffer.
   * @return the first command, holding all inner CCW buffers
   */
   public static CCWBuffer mergeCCWCommands(CCWBuffer[] ccwCommands) throws CommandCreationException {

      // Get first command to use as master object to update.
      CCWBuffer ccwGroup = ccwCommands[0];
      // An empty array fails on the index above before this check is reached, and a first element
      // of the wrong type is rejected before any buffers are collected.
      if (!(ccwGroup instanceof LSSCCWBuffer)) {
         throw new CommandCreationException("CCW is an incorrect type - this type is not supported");
      }

      // The loop includes the first command, so its own inner buffers appear first in the merged
      // list. The inner buffers of the following commands are added after them, in array order.
      // For example, first and second commands holding 2 and 3 inner buffers leave the first
      // command with 5.
      List<CCWBuffer> allCCWs = new ArrayList<CCWBuffer>();
      for (CCWBuffer ccw : ccwCommands) {
         // One element of the wrong type anywhere in the array aborts the merge with an exception,
         // and the first command is not updated.
         if (!(ccw instanceof LSSCCWBuffer)) {
            throw new CommandCreationException("CCW is an incorrect type - this type is not supported");
         }

         for (CCWBuffer myccw : ((LSSCCWBuffer)ccw).getCCWBuffers()) {
            allCCWs.add(myccw);
         }
      }

      // Now update the buffers for the first top level object
      CCWBuffer[] myccws = new CCWBuffer[allCCWs.size()];
      // The array is sized to the list, so toArray fills and returns that same array in list
      // order.
      myccws = allCCWs.toArray(myccws);

      ((LSSCCWBuffer)ccwGroup).setCCWBuffers(myccws);

      // Return the built object
      return ccwGroup;
   }
}
