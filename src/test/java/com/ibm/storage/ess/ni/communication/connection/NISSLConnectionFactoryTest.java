/*
 * Checks that loading the SSL connection factory in legacy mode leaves SSLv3 among the JDK's
 * disabled TLS algorithms. The class is loaded through a fresh class loader so that its static
 * initializer runs again. The global security and system properties it can change are saved first
 * and restored afterwards.
 */
package com.ibm.storage.ess.ni.communication.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;

import org.junit.jupiter.api.Test;

class NISSLConnectionFactoryTest {

    /** Loads the factory afresh in legacy mode with com.ibm.jsse2.disableSSLv3 unset: SSLv3 stays disabled. */
    @Test
    void legacyModeKeepsSSLv3DisabledByDefault() throws Exception {
        String tls = Security.getProperty("jdk.tls.disabledAlgorithms");
        String certpath = Security.getProperty("jdk.certpath.disabledAlgorithms");
        // Clears the strict mode property that other tests set. clearProperty returns the old
        // value so that it can be put back in finally.
        String mode = System.clearProperty("com.ibm.jsse2.sp800-131");
        URL classes = NISSLConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform class loader, not the application one, so
        // NISSLConnectionFactory is defined again from its own code location instead of being
        // found already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
            // Passing true for initialize runs the static initializer now.
            Class.forName(NISSLConnectionFactory.class.getName(), true, loader);
            assertTrue(Security.getProperty("jdk.tls.disabledAlgorithms").contains("SSLv3"));
        } finally {
            // Security properties are JVM-wide, so both are restored for the tests that follow.
            Security.setProperty("jdk.tls.disabledAlgorithms", tls);
            Security.setProperty("jdk.certpath.disabledAlgorithms", certpath);
            if (mode != null) {
                System.setProperty("com.ibm.jsse2.sp800-131", mode);
            }
        }
    }
}
