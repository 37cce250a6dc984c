/*
 * Runs one command given as program arguments. The first argument chooses the handler, and the
 * remaining arguments become the parameters of a MetaMethod, which must hold every required value.
 * Then it connects through CSMClient using the csmclient settings and installs the server's
 * proxies in RmGlobal. Finally it calls, by reflection, the handler method named like the command.
 * A handler reports its outcome by throwing MetaProcessException, which is printed and turned into
 * exit code 1 for an error and 0 otherwise; 2 means bad usage.
 */
package com.ibm.storage.mdm.cli.rm;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.client.CSMClientException;
import com.ibm.storage.common.meta.client.MetaClass;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaParameter;
import com.ibm.storage.common.meta.client.MetaProcessException;
import com.ibm.storage.mdm.cli.rm.mchandler.MkdevicedumpHandler;
import com.ibm.storage.mdm.cli.rm.mchandler.MkuserHandler;
import com.ibm.storage.mdm.cli.rm.mchandler.RuntaskHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Example host of the CLI handlers: runs one command given on its command line against the
 * server named by the csmclient settings (csmclient.server, csmclient.port, csmclient.username,
 * csmclient.password), and prints its outcome.
 *
 * <pre>
 * mkuser -name NAME [-password PW] -authlevel admin|useradmin|operator|monitor [-sessions S1;S2] [-allsessions]
 * mkdevicedump -type warmstart|odd [-quiet] DEVICE_ID
 * runtask [-sync] [-quiet] ID
 * </pre>
 */
public class RmCli {

    /** The flags and the value each stands for: quiet and sync are read as yes/no, allsessions as a boolean. */
    private static final Map<String, String> FLAGS = new HashMap<String, String>();
    static {
        // These flags take no value on the command line; the value stored for them is the fixed
        // one given here.
        FLAGS.put("quiet", "yes");
        FLAGS.put("sync", "yes");
        FLAGS.put("allsessions", "true");
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Runs the command and prints its outcome; @return the exit code: 0 done, 1 failed, 2 bad usage */
    public static int run(String[] args) throws Exception {
        if (args.length == 0) {
            return usage();
        }
        String cmd = args[0];
        RmMetaClassHandler handler;
        String positional = null;
        String[] required;
        if (cmd.equals("mkuser")) {
            handler = new MkuserHandler();
            required = new String[] { "name", "authlevel" };
        } else if (cmd.equals("mkdevicedump")) {
            handler = new MkdevicedumpHandler();
            positional = "device_id";
            required = new String[] { "type", positional };
        } else if (cmd.equals("runtask")) {
            handler = new RuntaskHandler();
            positional = "id";
            required = new String[] { positional };
        } else {
            System.err.println("unknown command: " + cmd);
            return 2;
        }
        // Parameters are registered up front with null values so that later lookups find them; the
        // password default below depends on "password" being present.
        MetaMethod mm = new MetaMethod(cmd);
        for (String name : new String[] { "name", "password", "authlevel", "sessions", "type" }) {
            mm.addParam(new MetaParameter(name, null));
        }
        mm.addParam(new MetaParameter("allsessions", null));
        mm.addParam(new MetaParameter("synchronous", null));
        // For example, "runtask -sync 42" stores "yes" under synchronous and 42 under id. Names
        // that were not registered are added as new parameters. Plain arguments are dropped when
        // the command takes no positional value, as mkuser does.
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                String name = args[i].substring(1);
                // A value starting with "-" counts as a missing value, so a valued option followed
                // by another option, or by nothing, ends in usage.
                if (!FLAGS.containsKey(name) && (i + 1 == args.length || args[i + 1].startsWith("-"))) {
                    return usage();
                }
                String value = FLAGS.containsKey(name) ? FLAGS.get(name) : args[++i];
                MetaParameter mp = mm.getParamByName(name.equals("sync") ? "synchronous" : name);
                if (mp == null) {
                    mm.addParam(new MetaParameter(name, value));
                } else {
                    mp.setValue(value);
                }
            } else if (positional != null) {
                mm.addParam(new MetaParameter(positional, args[i]));
            }
        }
        // Each required name must have a non-null value; registered but unset parameters fail here
        // as well.
        for (String name : required) {
            if (mm.getParamByName(name) == null || mm.getParamByName(name).getValue() == null) {
                return usage();
            }
        }
        if (mm.getParamByName("password").getValue() == null) {
            mm.getParamByName("password").setValue("");
        }

        CSMClient client;
        try {
            // Without settings, this connects to localhost on port 9560 with a null user name and
            // password.
            client = new CSMClient(CSMClientConfig.get("csmclient.server", "localhost"),
                    CSMClientConfig.get("csmclient.port", 9560), CSMClientConfig.get("csmclient.username", null),
                    CSMClientConfig.get("csmclient.password", null));
        } catch (CSMClientException e) {
            // A failed connection is printed as the CLI message common.csmexception, with the time
            // and the client's error, and returns 1.
            System.out.println(RmGlobal.getRmCliMetaProcessException(mm, "common.csmexception",
                    new String[] { RmGlobal.getTimestamp(), e.getMessage() }).getMessage());
            return 1;
        }
        int rc = 0;
        try {
            // This must come before the invoke, since handlers reach the server's managers through
            // RmGlobal.getGlobal.
            RmGlobal.setGlobal(new RmGlobal(client.getUserMgr(), client.getESSMgr(), client.getSessionMgr()));
            // The handler needs a public method named like the command that takes (MetaMethod,
            // MetaClass). A normal return prints nothing and leaves the exit code at 0.
            handler.getClass().getMethod(cmd, MetaMethod.class, MetaClass.class).invoke(handler, mm,
                    new MetaClass(handler.getMetaClassName()));
        } catch (InvocationTargetException e) {
            // Anything other than a MetaProcessException propagates out of run and main.
            if (!(e.getCause() instanceof MetaProcessException)) {
                throw e;
            }
            MetaProcessException outcome = (MetaProcessException) e.getCause();
            System.out.println(outcome.getMessage());
            rc = outcome.isError() ? 1 : 0;
        } finally {
            // Runs on every path once the client is connected, including when an exception is
            // rethrown.
            client.shutdown();
        }
        return rc;
    }

    /**
     * Prints the command summary to standard error and gives exit code 2.
     */
    private static int usage() {
        System.err.println("usage: mkuser | mkdevicedump | runtask  [-param value] ...");
        return 2;
    }
}
