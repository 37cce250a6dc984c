package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIParameterInvalidServerException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;

/**
 * The diagnostic control service of the HMC's command agent: the storage image takes the state save
 * on the diagnostic control command that the console sends it over the command channel
 * (NIFastCCWServiceAgent), to the first volume of each cluster that has one (from the image's
 * resources): a 20-byte CCW, the suborder in byte 0 (0x18 the force non-disruptive state save of an
 * on demand dump, 0x14 the force state save of a warm start) and 16 in byte 3. The result is
 * successful when each cluster took it; code 2 where the image refused it.
 */
public class NIDiagnosticControlServiceAgent implements NIDiagnosticControlService
{
	private final NIFastCCWServiceAgent channel = new NIFastCCWServiceAgent();

	public NIResult onDemandDump(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		return stateSave(essID, 0x18);
	}

	public NIResult warmstart(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
	{
		return stateSave(essID, 0x14);
	}

	private NIResult stateSave(NIESSID essID, int suborder) throws NIServerException
	{
		int[] volumes = firstVolumes(essID);
		boolean sent = false;
		for (int volume : volumes) {
			if (volume >= 0) {
				byte[] ccw = new byte[20];
				ccw[0] = (byte) suborder;
				ccw[3] = 16;
				if (channel.send(essID, volume >> 8, new int[] { volume & 0xFF }, new byte[][] { ccw })[0] == null) {
					return new NIResultImpl(false, 2);
				}
				sent = true;
			}
		}
		if (!sent) {
			throw new NIParameterInvalidServerException(0, essID, "no volume of " + essID + " takes a state save");
		}
		return new NIResultImpl(true, 0);
	}

	/** The first volume (LSS << 8 | device) of each cluster of the image, -1 for a cluster without one; even LSSs are cluster 0's. */
	private static int[] firstVolumes(NIESSID essID) throws NIServerException
	{
		int[] volumes = { -1, -1 };
		try {
			for (McAttribute[] volume : NIMcSessionManager.localSession.queryResources("IBM.EssLogicalVolume", null)) {
				String mtms = null;
				String number = null;
				for (McAttribute attribute : volume) {
					if (attribute.getName().equals("storageFacilityImageMTMS")) {
						mtms = String.valueOf(attribute.getValue().getValue());
					} else if (attribute.getName().equals("logicalVolumeNumber")) {
						number = String.valueOf(attribute.getValue().getValue());
					}
				}
				if (essID != null && mtms != null && number != null && new NIESSID(mtms).toString().equals(essID.toString())) {
					int id = Integer.parseInt(number, 16);
					int cluster = (id >> 8) % 2;
					if (volumes[cluster] < 0 || id < volumes[cluster]) {
						volumes[cluster] = id;
					}
				}
			}
		} catch (McException e) {
			throw new NIServerException(e.getMessage());
		}
		return volumes;
	}
}
