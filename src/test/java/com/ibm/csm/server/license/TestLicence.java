package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.license.LicenseVerify;
import com.ibm.csm.wlp.tools.version.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Licences for the tests of licensed jobs: the test's own licence files, in a temporary folder that
 * the checker is pointed at for the test's time; nothing of the program passes the check.
 */
public final class TestLicence {

    private TestLicence() {
    }

    /** Points the checker at a new folder holding one licence file for each feature. */
    public static void install(FeatureLicense... features) throws IOException {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "licence");
        Version version = new Version(CSMVersionFinder.getComponentVersion("csmserver").getVersion());
        for (FeatureLicense feature : features) {
            Files.createFile(dir.resolve(LicenseVerify.licenseNameBuilder(feature.featureCode, version)));
        }
        point(dir.toString());
    }

    /** Points the checker back at the server's own licence folder. */
    public static void remove() {
        point(null);
    }

    private static void point(String dir) {
        LicenseChecker.licensePathOverride(dir);
        LicenseChecker.clearLicCache();
        LicenseChecker.refreshLicenseChecker();
    }
}
