package com.ibm.csm.server.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads, changes and writes the key stores and trust stores of the server.
 */
public final class KeyStoreUtility {

    private KeyStoreUtility() {
    }

    /**
     * Loads the key store file; a file that does not exist yet gives an empty store of the type.
     * A null password counts as an empty one.
     */
    public static KeyStore getKeyStoreFromFile(String path, String password, String type) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(type);
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, toChars(password));
            }
        } else {
            ks.load(null, toChars(password));
        }
        return ks;
    }

    /**
     * Adds the X.509 certificate (DER or PEM) as a trusted certificate, under an alias made of its
     * subject and serial number; a certificate that is there already is replaced.
     */
    public static void addPublicCertificateToTrustStore(KeyStore ks, byte[] certificate) throws GeneralSecurityException {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        String alias = (cert.getSubjectX500Principal().getName() + "_" + cert.getSerialNumber().toString(16)).toLowerCase();
        ks.setCertificateEntry(alias, cert);
    }

    /**
     * Writes the key store to the file, making its folder when needed.
     */
    public static void saveKeyStoreToFile(KeyStore ks, String path, String password) throws IOException, GeneralSecurityException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create the folder " + parent);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            ks.store(out, toChars(password));
        }
    }

    private static char[] toChars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}
