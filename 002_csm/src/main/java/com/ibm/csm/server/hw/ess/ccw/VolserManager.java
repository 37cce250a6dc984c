package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.ReadSubSystemOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gathers the volumes of a box whose volume serial (volser) must be read from the box, reads them
 * per LSS with the volume configuration query, names each volume element after its volser and
 * hands the alias volumes to the alias notifier.
 */
public class VolserManager {

	/**
	 * Told of each volume that the box reports as an alias.
	 */
	public interface VolumeAliasNotifier {
		void setVolumeAsAlias(ESSVolumeIdentification volume);
	}

	private final ESSHardwareClient hwClient;

	private final String essName;

	private final VolumeAliasNotifier aliasRemover;

	/** The volume elements to name, by LSS and volume number. */
	private final Map<Integer, Map<Integer, Element>> volumes = new TreeMap<Integer, Map<Integer, Element>>();

	public VolserManager(ESSHardwareClient hwClient, String essName, VolumeAliasNotifier aliasRemover) {
		this.hwClient = hwClient;
		this.essName = essName;
		this.aliasRemover = aliasRemover;
	}

	public VolumeAliasNotifier getAliasRemover() {
		return aliasRemover;
	}

	public synchronized void addVolume(int lss, int volumeID, Element volumeElement) {
		Map<Integer, Element> lssVolumes = volumes.get(lss);
		if (lssVolumes == null) {
			lssVolumes = new TreeMap<Integer, Element>();
			volumes.put(lss, lssVolumes);
		}
		lssVolumes.put(volumeID, volumeElement);
	}

	/**
	 * Reads the volsers of the gathered volumes.
	 *
	 * @return false when the volsers of an LSS could not be read
	 */
	public synchronized boolean performVolserQuery() {
		final String METHOD = "performVolserQuery";
		if (volumes.isEmpty()) {
			return true;
		}
		ESSConfig essBitmap = ((ESSMemoryMap) hwClient.getMemoryMap()).getEssBitmap();
		ESSStateMonitor stateMonitor = (ESSStateMonitor) hwClient.getStateMonitor();
		boolean allRead = true;
		List<Integer> lssNumbers = new ArrayList<Integer>();
		List<Integer> deviceIDs = new ArrayList<Integer>();
		List<Integer> deviceTypes = new ArrayList<Integer>();
		for (Integer lss : volumes.keySet()) {
			int deviceID = stateMonitor.findLssDeviceAddress(essName, lss, hwClient);
			int volumeDeviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lss);
			if (deviceID < 0 || volumeDeviceType < 0) {
				HWLog.log.warning(this, METHOD, "(" + essName + ") No device to read the volsers of LSS " + lss);
				allRead = false;
				continue;
			}
			lssNumbers.add(lss);
			deviceIDs.add(deviceID);
			// the query takes its own device type: fixed block or CKD
			deviceTypes.add(VolumeConfig.isDeviceTypeFixedBlock(volumeDeviceType)
					? ReadSubSystemOptions.READ_SUBSYSTEM_FIXED_BLOCK_VOLUME_ADDRESSED
					: ReadSubSystemOptions.READ_SUBSYSTEM_CKD_VOLUME_ADDRESSED);
		}
		ESSVolumeIdentification[][] found = hwClient.queryVolumeConfiguration(essName, toArray(lssNumbers),
				toArray(deviceIDs), toArray(deviceTypes));
		for (int i = 0; i < found.length; i++) {
			if (found[i].length == 0) {
				allRead = false;
				continue;
			}
			Map<Integer, Element> lssVolumes = volumes.get(lssNumbers.get(i));
			for (ESSVolumeIdentification volume : found[i]) {
				Element element = lssVolumes.get(volume.getVolumeID());
				if (element == null) {
					continue;
				}
				if (volume.isAlias()) {
					aliasRemover.setVolumeAsAlias(volume);
				} else if (volume.getVolumeSerial() != null && !"undefined".equalsIgnoreCase(volume.getVolumeSerial().trim())
						&& volume.getVolumeSerial().trim().length() > 0) {
					element.setNickname(volume.getVolumeSerial().trim());
				}
			}
		}
		return allRead;
	}

	private static int[] toArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}
}
