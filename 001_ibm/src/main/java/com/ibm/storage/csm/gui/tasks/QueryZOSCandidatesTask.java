/*
 * Asks the ESS manager for storage systems reachable over z/OS connections and outputs each
 * candidate's name as a candidate element inside a candidates element.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

/**
 * Reads the storage systems the z/OS connections reach that are not yet added; the output lists
 * them as candidate elements.
 */
public class QueryZOSCandidatesTask extends Query {

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			ServerMappingResult result = getClient().getESSMgr().getCandidateZOSStorageSystems();
			addResult(result);
			StringBuilder xml = new StringBuilder(XMLUtils.createOpenTag("candidates"));
			// On a failed or empty result, the output is still an empty candidates element, so the
			// page always gets well-formed XML.
			if (result.isSuccessful() && result.getTheResults() != null) {
				for (ServerMappingResult candidate : result.getTheResults()) {
					// The name comes from the server config's device name, or else from the first
					// message insert; candidates with neither are left out.
					String name = candidate.getServerConfig() != null ? candidate.getServerConfig().getDeviceName()
							: candidate.getInserts() != null && candidate.getInserts().length > 0 ? candidate.getInserts()[0] : null;
					if (name != null) {
						xml.append(XMLUtils.createOpenTag("candidate", new String[] { "name", name })).append(
								XMLUtils.createCloseTag("candidate"));
					}
				}
			}
			xml.append(XMLUtils.createCloseTag("candidates"));
			setOutput(xml.toString());
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
