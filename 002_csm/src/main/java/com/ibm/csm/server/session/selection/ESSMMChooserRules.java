package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.log.RMLog;

import java.util.Date;
import java.util.Set;

/**
 * Checks compatibility of two Elements for use as source and destination
 * of MM copy relationships.
 * 
 * Note: For MM, the source destination volumes must be the same type and size.
 * 
 */
public class ESSMMChooserRules extends BaseChooserRules implements ICompatibleSequence {

	/**
	 * Codes returned by checkCompatibility. VOLUMES_COMPATIBLE (0) comes from the base class.
	 */
	private static final int WRONG_DEVICE_TYPE = 1;
	private static final int WRONG_SIZE = 3;
	private static final int WRONG_PAIR_ELEMENT_TYPE = 4;

	/**
	 * Constructs a ChooserRules object for checking compatibility of source and target Elements. 
	 * The source and target Elements may not be the actual source and target for that sequence.
	 * They may be candidates for the source or target. Therefore, the sequenceName should identify
	 * the sequence for which the source and target volumes are candidates for, ie, the source and target
	 * volume selections for that sequence.
	 * @param sessionName the session to use with the compatibility check
	 * @param seqName the name of the sequence to use in the compatibility check.
	 */
	public ESSMMChooserRules(String sessionName,String seqName) {
		super(sessionName,seqName);
	}

	/**
	 * @return WRONG_DEVICE_TYPE if the source disk is not an ESS device, WRONG_PAIR_ELEMENT_TYPE if the
	 *         source and target element types differ, WRONG_SIZE if their capacities differ,
	 *         or VOLUMES_COMPATIBLE (0)
	 */
	private int checkCompatibility(Element source, Element target) {
		int compatible = VOLUMES_COMPATIBLE;

		// If source is not ESS device then check failed.
		if (!source.getSpecificType().equals(ESSECConstants.deviceTypeConstant()))
			compatible = WRONG_DEVICE_TYPE;	else {
			boolean checkSizeAndType = true;
			// The type and size checks are skipped when larger targets are allowed by
			// configuration or when the copy rules are named "Migration". In those cases an ESS
			// source is always compatible.
			if (CSMConfiguration.get("csm.server.allow_larger_target_vol", false)
					|| (getRules() != null && "Migration".equalsIgnoreCase(getRules().getName()))) {
				checkSizeAndType = false;
			}
			if (checkSizeAndType) {
				// Get the source and target element types
				String sourceElementtype = source.getElementType();
				String targetElementtype = target.getElementType();

				// If the target element type does not match the source we failed.
				if (!sourceElementtype.equals(targetElementtype)) {
					compatible = WRONG_PAIR_ELEMENT_TYPE;
				}else if (source.getCapacity() != target.getCapacity()) {
					compatible = WRONG_SIZE;
				}
			}
		}

		return compatible;
	}

	/**
	 * Given a source and target Element and a copyset, returns those Elements as compatible
	 * or not.
	 * @param source source Element to check 
	 * @param target target Element to check
	 * @param copysetID a specific copyset to check
	 * @param cmdDate the performed date for the compatibility check
	 * @return the result whose message key tells whether the source and target Elements are compatible.
	 */
	@Override
	public CmdResult isCompatible(Element source, Element target, String copysetID, Date cmdDate) {
		RMLog.log.entry("ESSMMChooserRules", "isCompatible", getSessionName() + " : " + copysetID + " : " + getSequenceName());
		CmdResult result = new CmdResult();

		// checkCompatibility returns only the four handled codes, so the message key is always
		// set.
		int compatiblility = checkCompatibility(source, target);
		if(compatiblility == VOLUMES_COMPATIBLE){
			result.setMsgKey("IWNR5006I");
			// The success inserts put copysetID fourth. The error inserts put it fifth, after the
			// sequence name.
			result.setInserts(new String[]{source.getElementID(), target.getElementID(), getSessionName(), copysetID, getSequenceName()});
		}else if(compatiblility == WRONG_DEVICE_TYPE){
			result.setMsgKey("IWNR5209E");
			result.setInserts(new String[]{source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
		}else if(compatiblility == WRONG_PAIR_ELEMENT_TYPE){
			result.setMsgKey("IWNR5209E");
			result.setInserts(new String[]{source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
		}else if (compatiblility == WRONG_SIZE){
			result.setMsgKey("IWNR5210E");
			result.setInserts(new String[]{source.getElementID(), target.getElementID(), getSessionName(), getSequenceName(), copysetID});
		}

		RMLog.log.trace(this, "isCompatible", "MsgKey: " + result.getMsgKey());
		RMLog.log.exit("ESSContinuousChooserRules",  "isCompatible", getSessionName()+" : "+copysetID+" : "+getSequenceName());

		return result;
	}

	/**
	 * Both source and target systems are checked. The set keeps one entry for a system that fails
	 * twice.
	 */
	public void checkMinCodeLevel(Element source, Element target, String copysetID, CmdResult result, Set<String> storageSystemList) {
		RMLog.log.entry("ESSMMChooserRules", "isMinCodeLevel", getSessionName() + " : " + copysetID + " : " + getSequenceName());
		supported(source, copysetID, result, storageSystemList);
		supported(target, copysetID, result, storageSystemList);
	}

	private void supported(Element element, String copysetID, CmdResult result, Set<String> storageSystemList)
	{
		String essName = ESSElementHelper.getESSName(element);
		boolean supported = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName)
				.isFeatureCodeInstalled(new MultiTargetFeatureCode());

		if (!supported) {
			result.setMsgKey("IWNR5224E");
			storageSystemList.add(essName);
		}
	}
}
