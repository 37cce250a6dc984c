package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.ESESizerRules;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.GMBasicRules;
import com.ibm.csm.common.policy.rules.GMBasicSVCRules;
import com.ibm.csm.common.policy.rules.GMCVSVCRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteSVCRules;
import com.ibm.csm.common.policy.rules.GMPracticeTwoSiteRules;
import com.ibm.csm.common.policy.rules.GMRules;
import com.ibm.csm.common.policy.rules.GMSVCRules;
import com.ibm.csm.common.policy.rules.GMTwoSiteRules;
import com.ibm.csm.common.policy.rules.GMXIVRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.MMCVSVCRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteSVCRules;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_4SiteRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_XIVRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MM_4SiteRules;
import com.ibm.csm.common.policy.rules.MigrationRules;
import com.ibm.csm.common.policy.rules.SGCRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Provides information about the copy rules available in the CSM.
 */
public class CopyRulesManager {

    /**
     * Registration order here is the order returned by getAvailableCopyRules.
     */
    private static final List<CopyRules> RULES = new ArrayList<CopyRules>();
    /**
     * Hashtable rejects null keys. A rule whose short name is null would make class initialization
     * fail, and a lookup with a null short name throws.
     */
    private static final Map<String, CopyRules> shortNameToRulesMap = new Hashtable<String, CopyRules>();

    static {
        // Instantiate all CopyRules implementations and register them here

        // Snapshots
        RULES.add(new ESESizerRules());
        RULES.add(new FCRules());
        RULES.add(new SnapshotRules());

        // Consistency Groups
        RULES.add(new SGCRules());

        // Migration
        RULES.add(new MigrationRules());

        // Metro Mirror
        RULES.add(new MMBasicRules());
        RULES.add(new MMRules());
        RULES.add(new MMPracticeOneSiteRules());
        RULES.add(new MMPracticeOneSiteSVCRules());
        RULES.add(new MMXIVRules());
        RULES.add(new MMCVSVCRules());

        // Global Mirror
        RULES.add(new GMBasicRules());
        RULES.add(new GMBasicSVCRules());
        RULES.add(new GMRules());
        RULES.add(new GMSVCRules());
        RULES.add(new GMXIVRules());
        RULES.add(new GMPracticeOneSiteSVCRules());
        RULES.add(new GMPracticeOneSiteRules());
        RULES.add(new GMPracticeTwoSiteRules());
        RULES.add(new GMCVSVCRules());
        RULES.add(new GMTwoSiteRules());

        // Multi-Target
        RULES.add(new MGMRules());
        RULES.add(new MGMPracticeOneSiteRules());
        RULES.add(new MMHyperswapRules());
        RULES.add(new MT_MM_MMRules());
        RULES.add(new MT_MM_GMRules());
        RULES.add(new MT_MM_GMPracticeRules());
        RULES.add(new MT_MM_GM_Site3GMRules());
        RULES.add(new MT_MM_GM_4SiteRules());
        RULES.add(new MT_MM_GM_XIVRules());
        RULES.add(new MT_MM_MM_4SiteRules());

        // The map is filled only once the list is complete. If two rules share a short name, the
        // later one wins in the map, but both stay in the list.
        for (CopyRules r : RULES) {
            shortNameToRulesMap.put(r.getShortName(), r);
        }
    }

    /**
     * Returns a collection of copy rules that are built-in to the CSM. The returned collection is
     * a copy of the internal list of the CopyRules.
     * 
     * @return a collection of copy rules that are built-in to the CSM.
     */
    public static Collection<CopyRules> getAvailableCopyRules() {
        // Callers get a new list, so changing it does not affect the registry. The rule objects
        // themselves are shared.
        return new ArrayList<CopyRules>(RULES);
    }

    /**
     * Returns the full name associated with the given short name that may be the name of a policy
     * copy rules. If a short name that represents a copy rules name is provided the full name is
     * returned. If an unrecognized short name is provided, the short name is returned.
     * 
     * @param shortName
     *            the short name may represent a copy rules name
     * @return the full name of the policy copy rules associated with the given the short name, or
     *         the short name provided as input if the name is invalid
     */
    public static String shortNameToFullName(final String shortName) {
        // An unknown short name is returned unchanged rather than rejected.
        final CopyRules cr = shortNameToRulesMap.get(shortName);
        if (cr != null) {
            return cr.getName();
        } else {
            return shortName;
        }
    }

}
