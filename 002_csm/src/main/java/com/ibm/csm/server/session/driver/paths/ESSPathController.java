package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSBaseDriver;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manages the paths between one source and one target LSS in either direction. Port pairs
 * configured in the port pairing reader take precedence; otherwise the hardware is queried.
 */
public class ESSPathController {

	protected PortPairingReader portReader = null;
	protected ESSMgrInterface hwProxy = null;

	private ESSLogicalSubSystem sourceLSS = null;
	private ESSLogicalSubSystem targetLSS = null;
	private String sessionName = null;
	private String rolePair = null;


	/**
	 * Constructor
	 * @param sourceLSS
	 * @param targetLSS
	 * @param sessionName
	 * @param rolePair
	 */
	public ESSPathController(ESSLogicalSubSystem sourceLSS, ESSLogicalSubSystem targetLSS, String sessionName, String rolePair) {
		// Runs before the fields below are assigned, so an override of initialize sees sourceLSS,
		// targetLSS, sessionName and rolePair as null.
		initialize();
		this.sourceLSS = sourceLSS;
		this.targetLSS = targetLSS;
		this.sessionName = sessionName;
		this.rolePair = rolePair;
	}

	/**
	 * Looks up the port pairing reader and the hardware proxy.
	 */
	protected void initialize() {
		this.portReader = PortPairingReader.getPortPairingReader();
		this.hwProxy = CSM.getEssHwMgr();
	}

	/**
	 * Looks up the paths for the LSS pair passed in and either re-establishes the paths to the
	 * actual DS8000/ESS or establishes them for the first time.
	 *
	 * @param direction - true for source to target, false for target to source
	 * @param flags - the command flags for the session
	 * @param reestablish - true to re-establish the paths even if a normal path exists
	 * @param sessionName
	 * @param sequenceName
	 * @return boolean - true, if paths have been re-established. False otherwise.
	 * @exception HWException if hardware return code results in error
	 * @exception CSMException if the path command fails
	 */
	public boolean administerPath(boolean direction, CmdFlags flags,
			boolean reestablish, String sessionName, String sequenceName)
	throws HWException, CSMException {
		Log.entry(this, "administerPath direction " + direction);
		boolean result;

		// When port pairs exist, the reestablish flag is ignored and the establish is always
		// issued.
		boolean didNewWork = this.establishPath_new(direction, flags, sessionName, sequenceName);
		if (!didNewWork) {
			// No port pairs are configured, fall back to querying the hardware.
			result = this.administerPath_old(direction, flags,
					reestablish, sessionName, sequenceName);
		} else {
			result = true;
		}

		Log.exit(this, "administerPath", result);
		return result;
	}

	/**
	 * Establishes the paths using the port pairs from the port pairing reader, if there
	 * are any for this LSS pair.
	 * @param directionSrcToTgt
	 * @param flags
	 * @param sessionName
	 * @param sequenceName
	 * @return true if the paths were established, false if there were no port pairs
	 * @throws CSMException
	 * @throws HWException 
	 */
	private boolean establishPath_new(boolean directionSrcToTgt,
			CmdFlags flags, String sessionName, String sequenceName) throws CSMException, HWException {
		ArrayList<PortPair> portList;
		ESSLogicalSubSystem source;
		ESSLogicalSubSystem target;
		// A false direction swaps the roles: the target LSS becomes the source for both the port
		// lookup and the command.
		if(directionSrcToTgt){
			portList = portReader.getPortPairs(this.sourceLSS.getBoxName(),this.targetLSS.getBoxName(),
					this.sourceLSS.getLSS(),this.targetLSS.getLSS(),
					sessionName);
			source = this.sourceLSS;
			target = this.targetLSS;
		} else {
			portList = portReader.getPortPairs(this.targetLSS.getBoxName(),this.sourceLSS.getBoxName(),
					this.targetLSS.getLSS(),this.sourceLSS.getLSS(),
					sessionName);
			source = this.targetLSS;
			target = this.sourceLSS;
		}
		// Only null sends the caller to the query path. A non-null empty list still issues an
		// establish, with zero ports.
		if(portList!=null){
			boolean establishWithoutCG = calcEstablishPathsWithoutCG(flags);
			this.issueEstablishToHW(source, target, portList, establishWithoutCG, sessionName,sequenceName);
			return true;
		}else{
			// caller can still try old method
			return false;
		}
	}

	private void issueEstablishToHW(ESSLogicalSubSystem source, ESSLogicalSubSystem target,
			ArrayList<PortPair> ports, boolean establishWithoutCG,String sessionName, String  sequenceName)
	throws CSMException, HWException {
		Log.entry(this, "issueEstablishToHW", source+" to "+target+" ports: "+ports);
		// Parallel arrays: index i of sourcePorts pairs with index i of targetPorts.
		int[] sourcePorts = new int[ports.size()];
		int[] targetPorts = new int[ports.size()];
		for(int i=0;i!=ports.size(); i++){
			sourcePorts[i]=ports.get(i).getPortOne();
			targetPorts[i]=ports.get(i).getPortTwo();
		}
		ESSPathIdentification path = new ESSPathIdentification(source.getBoxName(),
				source.getSSID(), source.getLSS(),
				target.getBoxName(), target.getSSID(), target.getLSS(),
				sourcePorts, targetPorts);
		path.setSourceWWNN(source.getWWNN());
		path.setTargetWWNN(target.getWWNN());
		ESSPathIdentification [] paths = new ESSPathIdentification[]{path};
		hwPathCmd(paths, establishWithoutCG, source == this.sourceLSS,sessionName,sequenceName);
		Log.exit(this,"issueEstablishToHW");
	}

	/**
	 * Used in 2 places, so to keep code clean, it is made into a method of it's own.
	 * @param flags - the session command flags
	 * @return boolean - true if establish paths without CG option is set false otherwise
	 */
	private boolean calcEstablishPathsWithoutCG(CmdFlags flags) {
		boolean establishPathsWithoutCG = false;
		// Either option alone turns off the CG. Null flags always mean the paths are established
		// with a CG.
		if(flags!=null && (flags.isOptionSet(ContinuousCmdOption.PATHS_NO_CG) ||
				flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE))){
			establishPathsWithoutCG = true;
		}
		Log.trace(this, "administerPath", "establishPathsWithoutCG = " + establishPathsWithoutCG);
		return establishPathsWithoutCG;
	}

	/**
	 * Queries the paths on the hardware and establishes them if needed.
	 * @param direction
	 * @param flags
	 * @param reestablish
	 * @param sessionName
	 * @param sequenceName
	 * @return
	 * @throws HWException
	 * @throws CSMException
	 */
	private boolean administerPath_old(boolean direction, CmdFlags flags,
			boolean reestablish, String sessionName, String sequenceName)
	throws HWException, CSMException {

		Log.entry(this, "administerPath_old");

		boolean establishPathsWithoutCG = calcEstablishPathsWithoutCG(flags);
		boolean reestablishAllPaths = reestablish;
		boolean answer = false;
		boolean isQueryResultValid = false;
		ESSPathIdentification [] paths = null;
		try {
			// query the paths
			paths = this.hwPathQuery(direction);

			// Look through return values to see if established paths exist
			if (paths != null && paths.length > 0) {
				for (int i = 0; i < paths.length; i++) {
					// The loop stops at the first entry in state 1, so later entries are not
					// examined for validity.
					if (paths[i].hasState(1)) {
						// there is at least one normal path, so all is well
						answer = true;
						// A state-1 entry with zero paths leaves answer true but the query result
						// not valid.
						if (paths[i].getNumberOfPaths()!=0) {
							isQueryResultValid = true;
						}
						break;
					} else if(paths[i].getNumberOfPaths()!=0) {
						/*
						 * The way the hardware returns results is that if there is no existing
						 * established paths. it returns a paths object with 0 paths and 0 ports,
						 * 0 ports tested and no success flag set. Like the thing is trying
						 * to get something called ESSPathState, but there is none, which means
						 * you have nothing to pass in to the path command.
						 * 
						 * If the ESSPathState is valid then the hw always returns a 
						 * non-zero paths object. This is true for normal path state lines, 
						 * port problems and any other situation that results in a valid
						 * query path result.
						 * 
						 */
						isQueryResultValid = true;
					}
				}
			}

		} catch (HWException hwe) {
			// Adds only a trace entry; the same exception is rethrown.
			Log.trace(this,"administerPath_old",
					"There was a problem with the path query. Rethrow the exception");
			throw hwe;
		}

		// A command is issued when reestablish is requested or no entry is in state 1. Example:
		// reestablish false and one entry in state 1 means nothing is sent. Reestablish false and
		// entries with nonzero path counts but none in state 1 means the queried entries are
		// re-sent.
		if (reestablishAllPaths || !answer) {
			if(isQueryResultValid){
				// Reuses the queried path objects as command targets, so their existing path
				// definitions are sent back.
				this.hwPathCmd(paths, establishPathsWithoutCG, direction,sessionName,sequenceName);
			}else{
				// the query returns 0 paths and no
				// data. But there may still be already established paths that we can tell the hw
				// to bring up to the desired number of paths.
				this.hwEstablishNumPaths(direction, establishPathsWithoutCG,sessionName,sequenceName );
			}
	
			answer = true;
		}

		// Every normal return is true: either a state-1 entry was found or a command was issued
		// without throwing.
		Log.exit(this, "administerPath_old", Boolean.toString(answer));
		return answer;
	}

	/**
	 * Invokes the ESS queryPath HW command. This method also performs error handling
	 * in case the command results in an error.
	 * @return ESSPathIdentification[] an array of paths between the source and target.
	 * @throws HWException if command results in error
	 */
	protected ESSPathIdentification[] hwPathQuery(boolean direction)
	throws HWException {
		// determine box names, LSSs based on direction
		String sBox, tBox;
		int sSSID, sLSS, tSSID, tLSS;
		// Direction picks which LSS is queried as the source, as in establishPath_new.
		if (direction) {
			sBox = sourceLSS.getBoxName();
			sSSID = sourceLSS.getSSID();
			sLSS = sourceLSS.getLSS();
			tBox = targetLSS.getBoxName();
			tSSID = targetLSS.getSSID();
			tLSS = targetLSS.getLSS();
		} else {
			sBox = targetLSS.getBoxName();
			sSSID = targetLSS.getSSID();
			sLSS = targetLSS.getLSS();
			tBox = sourceLSS.getBoxName();
			tSSID = sourceLSS.getSSID();
			tLSS = sourceLSS.getLSS();
		}
		ESSPathStateResult pathState = null;
		try {
			final ESSPathIdentification essPath = new
			ESSPathIdentification(sBox, sSSID, sLSS, tBox, tSSID, tLSS);
			Log.trace(this, "hwPathQuery", "Getting path state with :" + essPath.toString());
			pathState = hwProxy.queryPathState(essPath);
		} catch(Exception e) {
			// Any exception from the proxy, including runtime ones, is converted here, so callers
			// see only the converted exception.
			throw ESSBaseDriver.hwProxyException(e);
		}

		Log.trace(this,"hwPathQuery","Results from query paths: ",  new String[] {
				"MsgKey:        " + pathState.getMsgKey(),
				"Result Type:   " + pathState.getResultType(),
				"Inserts:       " + Arrays.toString(pathState.getInserts()),
				"Paths:\t\t\t" + Arrays.toString(pathState.getThePaths()),
				"toString:      " + pathState.toString()});

		// A nonzero result type is an error. The message depends on the sense bytes: IWNR2323W
		// with four inserts when there are none, IWNR2330W with six when byte nine is available,
		// and IWNR2322W with five otherwise.
		if (pathState.getResultType() != CmdResult.INFO) {
			Log.trace(this, "hwPathQuery", "There was an error " +
			"while trying to query paths.");
			PathException pE = null;
			String[] inserts = null;
			// we hope that the query result makes the return info known
			// (and in the case of error a byte array.)
			byte[] sense = pathState.getByteArrayReturnInfo();
			if (sense == null) {
				// hmmm no return info... odd case, but the HW can decide whats it does...
				inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
						Integer.toHexString(tLSS)};
				pE = new PathException("IWNR2323W", null, inserts);
			} else {
				// get the result code and byte nine if needed to
				// surface this error
				String hexStrCode = this.getReasonCodeFromSenseBytes(sense);
				String hexStrByteNine = null;
				boolean isByteNineNeeded = false;
				// If the sense bytes cannot be parsed, the message falls back to the variant
				// without byte nine rather than failing.
				try {
					ControlUnitSense ss = new ControlUnitSense(sense);
					hexStrByteNine =
						SenseHelper.getHexStrByteNineOrNull(ss);
					if (null != hexStrByteNine) {
						isByteNineNeeded = true;
					}
				} catch (UnknownSenseFormatException use) {
					// do nothing
				} catch (IllegalArgumentException ille){
					//do nothing
				}

				if (isByteNineNeeded) {
					inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
							Integer.toHexString(tLSS), hexStrCode,hexStrByteNine};
					pE = new PathException("IWNR2330W", hexStrCode, inserts);
				} else {
					inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
							Integer.toHexString(tLSS), hexStrCode};
					pE = new PathException("IWNR2322W", hexStrCode, inserts);
				}

			}
			Log.exception(this, "hwPathQuery", pE);
			throw pE;
		}
		ESSPathIdentification[] thePaths = null;
		// Null and empty both return null, so callers only need a null check.
		if(pathState.getThePaths() == null ||
				pathState.getThePaths().length == 0) {
			Log.trace(this, "hwPathQuery", "There are no paths, will return null");
		} else {
			thePaths = pathState.getThePaths();
			for(int i = 0; i < thePaths.length; i ++) {
				Log.trace(this, "hwPathQuery", "path " + i + ":" +
					thePaths[i].getPathString());
			}
		}
		Log.exit(this, "hwPathQuery");
		return thePaths;
	}

	/**
	 * Issues a establish path to the DS/ESS HW using the passed in
	 * paths as targets for the command. Returns the reult of the command
	 * as CommandResult result is assumed to have been successful.
	 * @param paths
	 * @param establishWithoutCG - true, if paths should be
	 * established without consistency group, false otherwise.
	 * @param direction
	 * @throws CSMException
	 */
	protected CommandResult hwPathCmd(ESSPathIdentification [] paths,
			boolean establishWithoutCG, boolean direction, String sessionName, String sequenceName)
	throws CSMException, PathException {

		Log.entry(this, "hwPathCmd", "establishWithoutCG = " + establishWithoutCG);
		PathFlags flags;

		// Without a CG the option list holds only 901; otherwise both 1 and 901 are passed.
		// hwEstablishNumPaths builds the same flags.
		if (establishWithoutCG) {
			// don't establish a CG.
			flags = new PathFlags(1, new int[] {901});
		} else {
			// establish a CGU
			flags = new PathFlags(1, new int[] {1, 901});
		}

		flags.setLogPathResults(false);
		flags.setSessionName(sessionName);
		flags.setSequenceName(sequenceName);
		// if there was at least one success, there will be no PathException thrown
		boolean atLeastOneSuccess = false;
		CommandResult result = null;
		CommandResult resultSuccess = null;

		// Every path gets a command even after one succeeds. result keeps the last attempt and
		// resultSuccess keeps the last success.
		for(int i = 0; i < paths.length; i ++) {

			Log.trace(this,"hwPathCmd","Going to reestablish paths");
			Log.trace(this,"hwPathCmd","Path info: path type = " + paths[i].getPathType());

			result = hwProxy.pathCommand(flags, paths[i]);
			Log.trace(this,"hwPathCmd","",  new String[] {
					"MsgKey :           " + result.getMsgKey(),
					"ICAT return code : " + result.getCommandReturnCode()});
			if (result.getResultType() == CmdResult.INFO) {
				// if there was at least one success, there will be no PathException thrown
				atLeastOneSuccess = true;
				resultSuccess = result;
			}

		}

		PathException pE = null;
		// Thrown only if every path failed. The sense bytes come from the last attempt. The
		// callers in this class pass at least one path, so result is set here.
		if (!atLeastOneSuccess) {
			// determine the inserts for the PathException
			// depending on the direction
			String sBox, tBox;
			int sLSS, sSSID, tLSS, tSSID;
			if (direction) {
				sBox = sourceLSS.getBoxName();
				sLSS = sourceLSS.getLSS();
				sSSID = sourceLSS.getSSID();
				tBox = targetLSS.getBoxName();
				tLSS = targetLSS.getLSS();
				tSSID = targetLSS.getSSID();
			} else {
				sBox = targetLSS.getBoxName();
				sLSS = targetLSS.getLSS();
				sSSID = targetLSS.getSSID();
				tBox = sourceLSS.getBoxName();
				tLSS = sourceLSS.getLSS();
				tSSID = sourceLSS.getSSID();
			}

			String[] inserts = null;
			// we hope that the command result makes the return info known
			// (and in the case of error a byte array.)
			byte[] sense = result.getByteArrayReturnInfo();
			if (sense == null) {
				// hmmm no return info... odd case, but the HW can decide whats it does...
				inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
						Integer.toHexString(tLSS)};
				pE = new PathException("IWNR2321W", null, inserts);
			} else {
				// get the result code and byte nine if needed to
				// surface this error
				String hexStrCode = this.getReasonCodeFromSenseBytes(sense);
				String hexStrByteNine = null;
				boolean isByteNineNeeded = false;
				try {
					ControlUnitSense ss = new ControlUnitSense(sense);
					hexStrByteNine =
						SenseHelper.getHexStrByteNineOrNull(ss);
					if (null != hexStrByteNine) {
						isByteNineNeeded = true;
					}
				} catch (UnknownSenseFormatException use) {
					// do nothing
				} catch (IllegalArgumentException ille){
					//do nothing
				}

				// Unlike the query errors, these inserts carry rolePair.
				if (isByteNineNeeded) {
					inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
							Integer.toHexString(tLSS), hexStrCode,hexStrByteNine, rolePair};
					pE = new PathException("IWNR2329W", hexStrCode, inserts);
				} else {
					// This variant upper-cases the hex and adds both SSIDs, for example LSS 26
					// becomes "1A". rolePair sits at index 5 here but at index 6 in the byte-nine
					// variant.
					inserts = new String[] {sBox, Integer.toHexString(sLSS).toUpperCase(), tBox,
							Integer.toHexString(tLSS).toUpperCase(), hexStrCode, rolePair,
							Integer.toHexString(sSSID).toUpperCase(),
							Integer.toHexString(tSSID).toUpperCase()};
					pE = new PathException("IWNR2320W", hexStrCode, inserts);
				}

			}
			Log.trace(this, "hwPathCmd", "Throwing PathException " + pE.msgID +
					" reason code " + pE.getSenseCode());
			throw pE;
		}

		return resultSuccess;
	}

	/**
	 * Issues a establish path to the DS/ESS HW to establish the desired number of paths.
	 *
	 * @param direction
	 * @param establishPathsWithoutCG
	 * @param sessionName
	 * @param sequenceName
	 * @return CommandResult - IF the result from the command is not 0, the command failed.
	 * @throws HWException if command fails.  The result type and command return code.
	 */
	protected CommandResult hwEstablishNumPaths(boolean direction, boolean establishPathsWithoutCG,
			String sessionName, String sequenceName) throws HWException, CSMException {

		Log.entry(this, "hwEstablishNumPaths");

		String sBox, tBox, sWWNN, tWWNN;
		int sLSS, sSSID, tLSS, tSSID;
		if (direction) {
			sBox = sourceLSS.getBoxName();
			sWWNN = sourceLSS.getWWNN();
			sSSID = sourceLSS.getSSID();
			sLSS = sourceLSS.getLSS();
			tBox = targetLSS.getBoxName();
			tWWNN = targetLSS.getWWNN();
			tSSID = targetLSS.getSSID();
			tLSS = targetLSS.getLSS();
		} else {
			sBox = targetLSS.getBoxName();
			sWWNN = targetLSS.getWWNN();
			sSSID = targetLSS.getSSID();
			sLSS = targetLSS.getLSS();
			tBox = sourceLSS.getBoxName();
			tWWNN = sourceLSS.getWWNN();
			tSSID = sourceLSS.getSSID();
			tLSS = sourceLSS.getLSS();
		}

		PathFlags flags;
		if (establishPathsWithoutCG) {
			// don't establish a CG.
			flags = new PathFlags(1, new int[] {901});
		} else {
			// establish a CGU
			flags = new PathFlags(1, new int[] {1, 901});
		}

		flags.setSessionName(sessionName);
		flags.setSequenceName(sequenceName);

		CommandResult result = null;

		// one command object to establish the paths between the LSSs
		ESSPathIdentification path = new ESSPathIdentification(sBox, sSSID, sLSS, tBox, tSSID, tLSS);
		// With no queried paths to reuse, a single command asks for a path count of 1 and path
		// type 1, identified by the WWNNs and without explicit ports.
		path.setNumberOfPaths(1);
		path.setPathType(1);
		path.setSourceWWNN(sWWNN);
		path.setTargetWWNN(tWWNN);

		result =hwProxy.pathCommand(flags, path);
		Log.trace(this,"hwEstablishNumPaths","Results of path command",  new String[] {
				"MsgKey :           " + result.getMsgKey(),
		"toString:           ", result.toString()});

		// Error messages and inserts are chosen exactly as in hwPathCmd.
		if (result.getResultType() != CmdResult.INFO) {

			PathException pE = null;
			String[] inserts = null;
			// we hope that the command result makes the return info known
			// (and in the case of error a byte array.)
			byte[] sense = result.getByteArrayReturnInfo();
			if (sense == null) {
				// hmmm no return info... odd case, but the HW can decide whats it does...
				inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
						Integer.toHexString(tLSS)};
				pE = new PathException("IWNR2321W", null, inserts);
			} else {
				// get the result code and byte nine if needed to
				// surface this error
				String hexStrCode = this.getReasonCodeFromSenseBytes(sense);
				String hexStrByteNine = null;
				boolean isByteNineNeeded = false;
				try {
					ControlUnitSense ss = new ControlUnitSense(sense);
					hexStrByteNine =
						SenseHelper.getHexStrByteNineOrNull(ss);
					if (null != hexStrByteNine) {
						isByteNineNeeded = true;
					}
				} catch (UnknownSenseFormatException use) {
					// do nothing
				} catch (IllegalArgumentException ille){
					//do nothing
				}

				if (isByteNineNeeded) {
					inserts = new String[] {sBox, Integer.toHexString(sLSS), tBox,
							Integer.toHexString(tLSS), hexStrCode,hexStrByteNine, rolePair};
					pE = new PathException("IWNR2329W", hexStrCode, inserts);
				} else {
					inserts = new String[] {sBox, Integer.toHexString(sLSS).toUpperCase(), tBox,
							Integer.toHexString(tLSS).toUpperCase(), hexStrCode, rolePair,
							Integer.toHexString(sSSID).toUpperCase(),
							Integer.toHexString(tSSID).toUpperCase()};
					pE = new PathException("IWNR2320W", hexStrCode, inserts);
				}

			}
			Log.trace(this, "hwEstablishNumPaths", "Throwing PathException " + pE.msgID +
					" reason code " + pE.getSenseCode());
			throw pE;
		}

		return result;
	}

	protected String getReasonCodeFromSenseBytes(byte[] sense) {

		String hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
		// A null code from the parser becomes "unknown", so message inserts never carry a null
		// reason code.
		if (hexStrCode == null) {
			hexStrCode = "unknown";
		}
		return hexStrCode;
	}

}
