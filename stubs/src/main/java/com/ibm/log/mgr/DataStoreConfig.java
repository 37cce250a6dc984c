// Stand-in for the DataStoreConfig class of the outside logging toolkit com.ibm.log.mgr: the
// settings of one named logging object; its "name" property holds the name.
package com.ibm.log.mgr;

import java.util.Properties;

public class DataStoreConfig extends Properties {

    private static final long serialVersionUID = 1L;

    public DataStoreConfig(String name) {
        setProperty("name", name);
    }

    public String getName() {
        return getProperty("name");
    }
}
