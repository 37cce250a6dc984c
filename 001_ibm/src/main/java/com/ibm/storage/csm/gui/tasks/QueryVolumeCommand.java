package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;

/**
 * Reads a volume (isSingle) or the volumes of a subsystem from the element catalog; the output
 * holds their Volume elements.
 */
public class QueryVolumeCommand extends Query {
	private final String id;
	private final boolean isSingle;

	public QueryVolumeCommand(String id, boolean isSingle) {
		this.id = id;
		this.isSingle = isSingle;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, id);
		HWRawQueryResult result = isSingle ? StorageDeviceHandler.getVolume(id) : StorageDeviceHandler.getVolumes(id);
		addResult(result);
		StringBuilder xml = new StringBuilder();
		for (Volume volume : Volume.getVolumesFromElements(result.getElements())) {
			xml.append(volume.getAsXML(getUser().getLocale()));
		}
		setOutput(xml.toString());
		logger.exit("doWork#" + taskId);
	}
}
