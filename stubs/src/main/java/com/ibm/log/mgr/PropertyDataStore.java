// Stand-in for the PropertyDataStore class of the outside logging toolkit com.ibm.log.mgr: logging
// settings read from a java.util.Properties stream.
package com.ibm.log.mgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyDataStore extends DataStore {

    public PropertyDataStore() {
    }

    public PropertyDataStore(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No logging properties to read");
        }
        try {
            Properties props = new Properties();
            props.load(in);
            load(props);
        } finally {
            in.close();
        }
    }

    public void saveConfig(boolean overwrite) throws IOException {
        throw new IOException("These logging settings were not read from a file");
    }
}
