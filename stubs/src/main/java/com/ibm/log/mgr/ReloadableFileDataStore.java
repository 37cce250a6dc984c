// Stand-in for the ReloadableFileDataStore class of the outside logging toolkit com.ibm.log.mgr:
// logging settings kept in a properties file, that can be read again and written back.
package com.ibm.log.mgr;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ReloadableFileDataStore extends PropertyDataStore {

    private final String fileName;

    public ReloadableFileDataStore(String fileName) {
        this.fileName = fileName;
    }

    /** Reads the file again and applies its settings to the objects already made. */
    public void reloadFromFile() throws IOException {
        if (fileName == null) {
            throw new FileNotFoundException("No logging properties file is set");
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        load(props);
        LogManager.getManager().configureAll(this);
    }

    public void saveConfig(boolean overwrite) throws IOException {
        if (fileName == null) {
            throw new FileNotFoundException("No logging properties file is set");
        }
        if (!overwrite && new java.io.File(fileName).exists()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(fileName)) {
            toProperties().store(out, null);
        }
    }
}
