package com.ibm.csm.common.options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The order in which the sites of a multi-target session are chosen as the target of a HyperSwap,
 * and whether z/OS may choose the target itself.
 */
public class HyperSwapPriorityOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "HyperSwapPriorityOption";

    private List<String> sitesInPriorityOrder;
    private boolean allowIOSToDetermineTargetSite;

    public HyperSwapPriorityOption(int numSites) {
        super(NAME);
        sitesInPriorityOrder = new ArrayList<String>(numSites);
    }

    public List<String> getSitesInPriorityOrder() {
        return sitesInPriorityOrder;
    }

    public void setSitesInPriorityOrder(List<String> sitesInPriorityOrder) {
        this.sitesInPriorityOrder = new ArrayList<String>(sitesInPriorityOrder);
    }

    public boolean isAllowIOSToDetermineTargetSite() {
        return allowIOSToDetermineTargetSite;
    }

    public void setAllowIOSToDetermineTargetSite(Boolean allow) {
        this.allowIOSToDetermineTargetSite = allow;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("hyperswapPriority", sitesInPriorityOrder);
        values.put("allowIOSToDetermineTargetSite", allowIOSToDetermineTargetSite);
    }
}
