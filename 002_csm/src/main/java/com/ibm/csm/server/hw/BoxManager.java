package com.ibm.csm.server.hw;

import java.util.List;

/**
 * Everything kept for one storage box: its hardware clients (through the hardware client
 * manager), its state monitor, its element catalog populator and the communicator that writes the
 * populator's changes to the element catalog.
 */
public class BoxManager {

	private final String boxName;
	private final HardwareClientManager hardwareClientManager;
	private final ElementCatalogCommunicator elementCatalogCommunicator;
	private volatile StateMonitor stateMonitor;
	private volatile ElementCatalogPopulator elementCatalogPopulator;

	public BoxManager(String boxName, HardwareClientManager hardwareClientManager) {
		this.boxName = boxName;
		this.hardwareClientManager = hardwareClientManager;
		this.elementCatalogCommunicator = new ElementCatalogCommunicator(this);
	}

	public String getBoxName() {
		return boxName;
	}

	public HardwareClientManager getHardwareClientManager() {
		return hardwareClientManager;
	}

	public HardwareLayer getHardwareLayer() {
		return hardwareClientManager.getHardwareLayer();
	}

	/** The clients through which this box is reached. */
	public List<HardwareClient> getHardwareClients() {
		return hardwareClientManager.getHardwareClients(boxName);
	}

	public ElementCatalogCommunicator getElementCatalogCommunicator() {
		return elementCatalogCommunicator;
	}

	public StateMonitor getStateMonitor() {
		return stateMonitor;
	}

	public void setStateMonitor(StateMonitor stateMonitor) {
		this.stateMonitor = stateMonitor;
	}

	public ElementCatalogPopulator getElementCatalogPopulator() {
		return elementCatalogPopulator;
	}

	public void setElementCatalogPopulator(ElementCatalogPopulator elementCatalogPopulator) {
		this.elementCatalogPopulator = elementCatalogPopulator;
	}

	@Override
	public String toString() {
		return "BoxManager:" + boxName;
	}
}
