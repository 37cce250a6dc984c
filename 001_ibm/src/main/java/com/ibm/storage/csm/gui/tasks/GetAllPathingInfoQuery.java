package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

/**
 * Reads, for a source and a target LSS, the port pairs paths could use and the paths there are;
 * the output lists both.
 */
public class GetAllPathingInfoQuery extends Query {
	/** the path type of a PPRC path over fibre channel */
	static final int FIBRE_CHANNEL = 1;
	private final String srcLss;
	private final String tgtLss;

	public GetAllPathingInfoQuery(String srcLss, String tgtLss) {
		this.srcLss = srcLss;
		this.tgtLss = tgtLss;
	}

	/**
	 * @return the box name of an LSS id (TYPE:box:LSS:nn)
	 */
	static String boxOf(String lssId) {
		return lssId.split(":")[1];
	}

	/**
	 * @return the LSS number of an LSS id, read in hex
	 */
	static int lssOf(String lssId) {
		String[] fields = lssId.split(":");
		return Integer.parseInt(fields[fields.length - 1], 16);
	}

	/**
	 * @return the path the server has from the source LSS to the target LSS, or null
	 */
	static ESSPathIdentification findPath(Command command, String srcLss, String tgtLss) throws CSMException {
		ESSPathStateResult paths = command.getClient().getESSMgr().queryAllPaths(boxOf(srcLss), lssOf(srcLss));
		if (paths.isSuccessful() && paths.getThePaths() != null) {
			for (ESSPathIdentification path : paths.getThePaths()) {
				if (path.getTargetBoxName().equals(boxOf(tgtLss)) && path.getTargetLSS() == lssOf(tgtLss)) {
					return path;
				}
			}
		}
		return null;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, srcLss + " -> " + tgtLss);
		try {
			QueryCandidatePathsResult candidates = getClient().getESSMgr().queryCandidatePaths(FIBRE_CHANNEL, boxOf(srcLss), boxOf(tgtLss));
			addResult(candidates);
			StringBuilder xml = new StringBuilder(XMLUtils.createOpenTag("pathingInfo", new String[] { "srcLSS", srcLss, "tgtLSS", tgtLss }));
			if (candidates.getCandidatePaths() != null) {
				for (ESSPPRCCandidatePath candidate : candidates.getCandidatePaths()) {
					xml.append(XMLUtils.createOpenTag("candidate", new String[] { "srcPort", String.format("%04X", candidate.getSourcePort()),
							"tgtPort", String.format("%04X", candidate.getTargetPort()) })).append(XMLUtils.createCloseTag("candidate"));
				}
			}
			ESSPathIdentification path = findPath(this, srcLss, tgtLss);
			if (path != null) {
				String[] sourcePorts = path.getPathSourcePortsAsStrings();
				String[] targetPorts = path.getPathTargetPortsAsStrings();
				String[] states = path.getPathPortStatesAsStrings();
				for (int i = 0; i < sourcePorts.length; i++) {
					xml.append(XMLUtils.createOpenTag("path", new String[] { "srcPort", sourcePorts[i], "tgtPort", targetPorts[i], "state",
							i < states.length ? states[i] : "" })).append(XMLUtils.createCloseTag("path"));
				}
			}
			xml.append(XMLUtils.createCloseTag("pathingInfo"));
			setOutput(xml.toString());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
