package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pairs of one sequence that new copy sets added, by the driver that controls them, with the
 * flags to create them with (CopysetPersistence fills it, CopysetPairCreator hands each driver
 * its pairs).
 */
public class DriverPairMap {

	private final CmdFlags flags;

	private final Map<DriverLocal, List<PairExtended>> pairsByDriver = new LinkedHashMap<DriverLocal, List<PairExtended>>();

	public DriverPairMap(CmdFlags flags) {
		this.flags = flags;
	}

	public void addPair(DriverLocal driver, PairExtended pair) {
		List<PairExtended> pairs = pairsByDriver.get(driver);
		if (pairs == null) {
			pairs = new ArrayList<PairExtended>();
			pairsByDriver.put(driver, pairs);
		}
		pairs.add(pair);
	}

	/** @return the drivers, in the order their first pair was added */
	public Collection<DriverLocal> getDrivers() {
		return pairsByDriver.keySet();
	}

	/** @return the pairs of the driver, empty if it has none */
	public List<PairExtended> getPairsForDriver(DriverLocal driver) {
		List<PairExtended> pairs = pairsByDriver.get(driver);
		return pairs == null ? new ArrayList<PairExtended>(0) : pairs;
	}

	public CmdFlags getFlags() {
		return flags;
	}
}
