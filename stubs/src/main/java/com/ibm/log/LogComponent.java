// Stand-in for the LogComponent type of the outside logging toolkit com.ibm.log: a named object
// (logger, filter, handler) that com.ibm.log.mgr.LogManager creates and configures.
package com.ibm.log;

import java.util.Properties;

public interface LogComponent {

    String getName();

    void setName(String name);

    /** The settings this object was configured with (empty when it was built in code). */
    Properties getConfig();

    void setConfig(Properties config);
}
