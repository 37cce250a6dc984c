package com.ibm.storage.ess.ni.agent.hmc.mrpd;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Keeps the machine reported product data of each storage image in a file of its own on the HMC,
 * in the directory named by com.ibm.storage.ess.ni.mrpd.dir (/var/essni/mrpd by default).
 */
public class NIMrpdFileHandler {
    private static final Logger logger = NILoggerFactory.getLogger(NIMrpdFileHandler.class);

    private static final NIMrpdFileHandler INSTANCE = new NIMrpdFileHandler();

    private final File directory = new File(System.getProperty("com.ibm.storage.ess.ni.mrpd.dir", "/var/essni/mrpd"));

    public static NIMrpdFileHandler getInstance() {
        return INSTANCE;
    }

    public File getMrpdDataFile(NIESSID essID) {
        return new File(directory, essID + ".properties");
    }

    /** Writes the image's data; a file that cannot be written is logged and left as it was. */
    public synchronized void writeMrpdDataFile(NIESSID essID, Properties data) {
        directory.mkdirs();
        File target = getMrpdDataFile(essID);
        File temp = new File(directory, target.getName() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                data.store(out, "MRPD data of " + essID);
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            temp.delete();
            logger.warning("MRPD data of " + essID + " not written: " + e);
        }
    }
}
