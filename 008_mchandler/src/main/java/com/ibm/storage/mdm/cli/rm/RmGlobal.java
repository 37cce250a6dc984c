package com.ibm.storage.mdm.cli.rm;

import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaProcessException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * What the CLI handlers share: the proxies to the server's managers, the CLI's message texts,
 * the confirmation prompt and the checks of command values.
 */
public class RmGlobal {

    /** The resource bundle of the CLI's message and prompt texts. */
    public static final String CLI_MESSAGES = "com.ibm.storage.mdm.cli.rm.CliMessages";

    private static RmGlobal global;

    private static BufferedReader in;

    private final UserMgrInterface userMgr;
    private final ESSMgrInterface essMgr;
    private final SessionMgrInterface rmClient;

    public RmGlobal(UserMgrInterface userMgr, ESSMgrInterface essMgr, SessionMgrInterface rmClient) {
        this.userMgr = userMgr;
        this.essMgr = essMgr;
        this.rmClient = rmClient;
    }

    public static RmGlobal getGlobal() {
        return global;
    }

    /** The host sets the proxies of the server it is connected to before it runs a command. */
    public static void setGlobal(RmGlobal rmGlobal) {
        global = rmGlobal;
    }

    public UserMgrInterface getUserManagementProxy() {
        return userMgr;
    }

    /**
     * @return the server's ESS manager as the hardware manager of ESS devices: its calls go to
     *         the ESS manager proxy
     */
    public IHwMgr getESSHWClientProxy() {
        return (IHwMgr) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IHwMgr.class, ESSMgrInterface.class }, (proxy, method, args) -> {
                    try {
                        return method.invoke(essMgr, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public SessionMgrInterface getRMClientProxy() {
        return rmClient;
    }

    /** @return the CLI text of that key, or null when there is none */
    public static String getProperty(String key) {
        try {
            return ResourceBundle.getBundle(CLI_MESSAGES).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static String getTimestamp() {
        return DateFormat.getDateTimeInstance().format(new Date());
    }

    public static MetaProcessException getRmCliMetaProcessException(MetaMethod mm, String msgKey, Object[] inserts) {
        String text = getProperty(msgKey);
        return new MetaProcessException(text == null ? msgKey : MessageFormat.format(FixMessageFormat.fixPattern(text), inserts), true);
    }

    /** @return the next line the user types, or null at the end of the input */
    public static synchronized String readLine() {
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in));
            }
            return in.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** Shows the message and asks the user to go on; true when the answer is yes. */
    public static boolean commandPrompt(String message) {
        System.out.print(message + " " + getProperty("PROMPT_CONTINUE") + " ");
        System.out.flush();
        String answer = readLine();
        return answer != null && (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes")
                || answer.trim().equalsIgnoreCase(getProperty("YES")));
    }

    public static boolean showDefaultCommandPrompt(MetaMethod mm, String rmAction) throws MetaProcessException {
        return commandPrompt(MessageFormat.format(FixMessageFormat.fixPattern(getProperty("common.confirm")), rmAction));
    }

    public static boolean showCommandPrompt(MetaMethod mm, CmdPrompt cmdPrompt) throws MetaProcessException {
        return commandPrompt(cmdPrompt.toString(CLI_MESSAGES));
    }

    /** Throws the CLI error when the value is not a whole number. */
    public static void validateInteger(MetaMethod mm, String intVal) throws MetaProcessException {
        try {
            Integer.parseInt(intVal);
        } catch (NumberFormatException e) {
            throw getRmCliMetaProcessException(mm, "RM_Global.validateInteger.1", new Object[] { getTimestamp(), intVal });
        }
    }

    /** Throws the CLI error when the ID is not of the form TYPE:BOX:NAME. */
    public static void validateDevice(MetaMethod mm, String deviceID) throws MetaProcessException {
        String[] parts = deviceID == null ? new String[0] : deviceID.split(":");
        if (parts.length != 3 || !parts[1].equals("BOX") || parts[0].isEmpty() || parts[2].isEmpty()) {
            throw getRmCliMetaProcessException(mm, "RM_Global.validateDevice.7", new Object[] { getTimestamp(), deviceID });
        }
    }
}
