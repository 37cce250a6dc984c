package com.ibm.csm.server.license.lafiles;

import com.ibm.csm.license.LicenseVerify;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.LicenseChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the licence agreement (LA) files of the installed licences into the licence folder's
 * lafiles folder: for each licence file (IWN&lt;code&gt;...), the agreement text LA_&lt;code&gt;.txt
 * that ships beside this class, where there is one.
 */
public final class LAFilePrinter {

    private LAFilePrinter() {
    }

    public static void writeFiles() throws IOException {
        String licensePath = CSMConfiguration.get(LicenseChecker.LICENSE_PATH_PROPERTY, "license");
        File[] licenses = LicenseVerify.retrieveLicFiles(licensePath);
        if (licenses == null) {
            return;
        }
        File target = new File(licensePath, "lafiles");
        for (File license : licenses) {
            String name = "LA_" + license.getName().substring(3, 5) + ".txt";
            try (InputStream text = LAFilePrinter.class.getResourceAsStream(name)) {
                if (text == null) {
                    continue;
                }
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Cannot create " + target);
                }
                Files.copy(text, new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
