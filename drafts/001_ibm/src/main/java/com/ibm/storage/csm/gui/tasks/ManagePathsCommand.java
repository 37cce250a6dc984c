package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.PathCommand;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Establishes or removes the PPRC paths from a source LSS to a target LSS over the port pairs
 * given (source port i with target port i), then has the paths of the source storage system read
 * again. The SSIDs and WWNNs come from the path the server already has between the two.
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

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, command + " " + srcLss + " -> " + tgtLss);
		try {
			ESSPathIdentification known = GetAllPathingInfoQuery.findPath(this, srcLss, tgtLss);
			ESSPathIdentification path = new ESSPathIdentification(GetAllPathingInfoQuery.boxOf(srcLss), known == null ? -1
					: known.getSourceSSID(), GetAllPathingInfoQuery.lssOf(srcLss), GetAllPathingInfoQuery.boxOf(tgtLss), known == null ? -1
					: known.getTargetSSID(), GetAllPathingInfoQuery.lssOf(tgtLss), srcPorts, tgtPorts);
			if (known != null) {
				path.setSourceWWNN(known.getSourceWWNN());
				path.setTargetWWNN(known.getTargetWWNN());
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
