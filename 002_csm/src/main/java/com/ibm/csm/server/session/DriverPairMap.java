package com.ibm.csm.server.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.internal.PairExtended;

/**
 * The new pairs of one sequence grouped by their driver, with the flags their creation runs with.
 */
public class DriverPairMap {

    private final CmdFlags flags;

    private final Map<DriverLocal, List<PairExtended>> pairsByDriver = new LinkedHashMap<DriverLocal, List<PairExtended>>();

    public DriverPairMap(CmdFlags flags) {
        this.flags = flags;
    }

    public CmdFlags getFlags() {
        return flags;
    }

    public void addPair(DriverLocal driver, PairExtended pair) {
        List<PairExtended> pairs = pairsByDriver.get(driver);
        if (pairs == null) {
            pairs = new ArrayList<PairExtended>();
            pairsByDriver.put(driver, pairs);
        }
        pairs.add(pair);
    }

    /** @return the drivers in the order their first pair was added */
    public Collection<DriverLocal> getDrivers() {
        return new ArrayList<DriverLocal>(pairsByDriver.keySet());
    }

    /** @return the pairs of the driver, empty when it has none */
    public List<PairExtended> getPairsForDriver(DriverLocal driver) {
        List<PairExtended> pairs = pairsByDriver.get(driver);
        return pairs == null ? new ArrayList<PairExtended>(0) : pairs;
    }
}
