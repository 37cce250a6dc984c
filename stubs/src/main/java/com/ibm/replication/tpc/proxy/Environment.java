// Stand-in for com.ibm.replication.tpc.proxy.Environment of the outside alert data server client
// library: names the system property through which that library learns which program it runs in.
package com.ibm.replication.tpc.proxy;

public class Environment {

    private static final String ENV_PROPERTY = "com.ibm.replication.tpc.environment";

    private static final String ENV_REPLICATION_SERVER = "ReplicationServer";

    /** @return the name of the system property that holds the environment */
    public static String getEnvProperty() {
        return ENV_PROPERTY;
    }

    /** @return the environment value of the replication server */
    public static String getEnvReplicationServer() {
        return ENV_REPLICATION_SERVER;
    }
}
