package com.ibm.csm.common.hw.ec.svc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element catalog names of the SVC family. The device type of a cluster is its platform name as
 * the CLI reports it, with '_' turned into '-' (and the Storwize V5000 models cut to one name).
 */
public class SVCECConstants extends ECConstants {

    private static final String SVC = "SVC";

    private static final String STORWIZE_V5000 = "STORWIZE-V5000";

    private static final Collection<String> DEVICE_TYPES = Collections.unmodifiableList(Arrays.asList(
            SVC, "STORWIZE-V3500", "STORWIZE-V3700", "STORWIZE-V7000", "STORWIZE-V7000-Unified",
            STORWIZE_V5000, "FLASHSYSTEM-V840", "FLASHSYSTEM-V9000", "FLASHSYSTEM-9100",
            "FLASHSYSTEM-9200"));

    /** The specific type of every SVC family element. */
    public static String deviceSpecificTypeConstant() {
        return SVC;
    }

    public static String deviceTypeConstantSVC() {
        return SVC;
    }

    /** The device type used when the platform of a cluster is not known. */
    public static String deviceTypeConstantDefault() {
        return SVC;
    }

    public static String deviceTypeConstantStorwizeV5000() {
        return STORWIZE_V5000;
    }

    /** The part of a platform name that marks a Storwize V5000 model. */
    public static String v5000Constant() {
        return "V5000";
    }

    /** All device types of the SVC family. */
    public static Collection<String> deviceTypeConstants() {
        return DEVICE_TYPES;
    }

    public static String clusterConstant() {
        return "CLUSTER";
    }

    public static String ioGroupConstant() {
        return "IOGROUP";
    }
}
