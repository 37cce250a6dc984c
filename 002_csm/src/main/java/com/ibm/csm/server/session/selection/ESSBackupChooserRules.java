package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SafeguardedCopyFeatureCode;
import com.ibm.csm.server.log.RMLog;

import java.util.Set;

/**
 * Checks compatibility of two Elements for use as source and destination
 * of FlashCopy copy relationships.
 * 
 * Currently only the rules common to all FlashCopy relationship backups are enforced:
 * - Volumes must be on same box and cluster
 * - Volumes must be of the same type and capacity.
 * 
 * Individual copy relationships such as SVC VDisk mirroring may have
 * additional rules that need to be enforced.
 *
 */
public class ESSBackupChooserRules extends FCChooserRules {

	/**
	 * Constructs an ESSBackupChooserRules object for the given session and sequence.
	 * @param sessionName the session to use with the compatibility check
	 * @param seqName the name of the sequence to use in the compatibility check.
	 */
	public ESSBackupChooserRules(String sessionName, String seqName) {
		super(sessionName, seqName);
	}

	/**
	 * Only the source's storage system is checked here. On failure the key is set to IWNR5224E and
	 * the system name is added to the set. Passing systems leave the result untouched, so one
	 * failure in a batch keeps the error key.
	 */
	public void checkMinCodeLevel(Element source, String copysetID, CmdResult result, Set<String> storageSystemList)
	{
		RMLog.log.entry("ESSBackupChooserRules", "isMinCodeLevel", getSessionName() + " : " + copysetID + " : " + getSequenceName());
		supported(source, copysetID, result, storageSystemList);
	}
	
	private void supported(Element element, String copysetID, CmdResult result, Set<String> storageSystemList)
	{
		// The feature check is done against the storage system that hosts the element.
		String essName = ESSElementHelper.getESSName(element);
		boolean supported = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName)
				.isFeatureCodeInstalled(new SafeguardedCopyFeatureCode());

		if (!supported) {
			result.setMsgKey("IWNR5224E");
			storageSystemList.add(essName);
		}
	}
}
