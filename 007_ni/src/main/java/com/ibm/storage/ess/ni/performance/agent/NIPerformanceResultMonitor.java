package com.ibm.storage.ess.ni.performance.agent;

import java.io.File;

/**
 * Whether the performance samples of the storage images are collected: monitoring is turned off
 * by the presence of the touch file, whatever it contains.
 */
public class NIPerformanceResultMonitor {
    public static String touchFileName = "/opt/esshmc/data/config/performanceMonitoringDisable";

    private NIPerformanceResultMonitor() {
    }

    public static boolean isPerformanceMonitoringEnabled() {
        return !new File(touchFileName).exists();
    }
}
