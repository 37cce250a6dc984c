package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.PathCommand;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Establishes or removes the PPRC paths from a source LSS to a target LSS over the port pairs
 * given (source port i with target port i), then has the paths of the source storage system read
 * again. The SSIDs and WWNNs come from the path the server already has between the two, or for a
 * new path from the candidate port pairs.
 */
public class ManagePathsCommand extends Command {
	private final PathCommand command;
	private final String srcLss;
	private final int[] srcPorts;
	private final String tgtLss;
	private final int[] tgtPorts;

	public ManagePathsCommand(PathCommand command, String srcLss, int[] srcPorts, String tgtLss, int[] tgtPorts) {
		this.command = command;
		this.srcLss = srcLss;
		this.srcPorts = srcPorts;
		this.tgtLss = tgtLss;
		this.tgtPorts = tgtPorts;
	}

	/**
	 * @return a candidate port pair from the source LSS to the target LSS, or null
	 */
	private ESSPPRCCandidatePath findCandidate(String srcBox, int src, String tgtBox, int tgt) throws CSMException {
		QueryCandidatePathsResult candidates = getClient().getESSMgr().queryCandidatePaths(GetAllPathingInfoQuery.FIBRE_CHANNEL, srcBox,
				tgtBox);
		if (candidates.getCandidatePaths() != null) {
			for (ESSPPRCCandidatePath candidate : candidates.getCandidatePaths()) {
				if (candidate.getSourceLSS() == src && candidate.getTargetLSS() == tgt) {
					return candidate;
				}
			}
		}
		return null;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, command + " " + srcLss + " -> " + tgtLss);
		try {
			String srcBox = GetAllPathingInfoQuery.boxOf(srcLss);
			String tgtBox = GetAllPathingInfoQuery.boxOf(tgtLss);
			int src = GetAllPathingInfoQuery.lssOf(srcLss);
			int tgt = GetAllPathingInfoQuery.lssOf(tgtLss);
			ESSPathIdentification path;
			ESSPathIdentification known = GetAllPathingInfoQuery.findPath(this, srcLss, tgtLss);
			if (known != null) {
				path = new ESSPathIdentification(srcBox, known.getSourceSSID(), src, tgtBox, known.getTargetSSID(), tgt, srcPorts, tgtPorts);
				path.setSourceWWNN(known.getSourceWWNN());
				path.setTargetWWNN(known.getTargetWWNN());
			} else {
				// a new path: the SSIDs and WWNNs of the two LSSs come with the candidate ports
				ESSPPRCCandidatePath candidate = findCandidate(srcBox, src, tgtBox, tgt);
				path = new ESSPathIdentification(srcBox, candidate == null ? -1 : candidate.getSourceSSID(), src, tgtBox,
						candidate == null ? -1 : candidate.getTargetSSID(), tgt, srcPorts, tgtPorts);
				if (candidate != null) {
					path.setSourceWWNN(candidate.getSourceWWNN());
					path.setTargetWWNN(candidate.getTargetWWNN());
				}
			}
			addResult(getClient().getESSMgr().pathCommand(new PathFlags(command.getCommand()), path));
			StorageSystem source = CSMSystem.getHWManager().getStorageSystem(ElementIdUtils.getDeviceId(srcLss));
			if (source instanceof ESSStorageSystem) {
				((ESSStorageSystem) source).refreshPathInfo();
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
