package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the PPRC paths of ESS/DS storage systems from the server, one storage system at a time
 * on a thread of its own, and hands them to the storage system. A storage system already waiting
 * for its query is not queued twice.
 */
public class PathQueryManager {
	private final Logger log = LoggerFactory.getLogger("ServletLogger", PathQueryManager.class);
	private final Set<String> queued = ConcurrentHashMap.newKeySet();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GUI path query");
		t.setDaemon(true);
		return t;
	});

	public void queryPaths(final ESSStorageSystem storageSystem) {
		if (!queued.add(storageSystem.getName())) {
			return;
		}
		executor.execute(() -> {
			queued.remove(storageSystem.getName());
			InternalClient client = ConnectionFactory.getClient(null);
			if (client == null) {
				log.error("queryPaths", "No connection to the server, paths of " + storageSystem.getName() + " not read");
				return;
			}
			try {
				ESSPathStateResult result = client.getESSMgr().queryAllPaths(HWLayerUtils.boxNameToESSName(storageSystem.getName()));
				if (result.isSuccessful() && result.getThePaths() != null) {
					storageSystem.setPaths(result.getThePaths());
				} else {
					log.error("queryPaths", "Query of the paths of " + storageSystem.getName() + " failed: " + result);
				}
			} catch (Exception e) {
				log.error("queryPaths", e.getMessage(), e);
			}
		});
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
