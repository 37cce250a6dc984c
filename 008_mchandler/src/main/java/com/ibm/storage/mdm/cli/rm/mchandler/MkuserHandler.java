/*
 * Creates a user account with an authorization level and, for operators, a set of managed
 * sessions. If the password is missing or blank after trimming, it is prompted for twice and both
 * entries must match. The semicolon-separated sessions list is split only when allsessions is not
 * true. The authlevel text picks the role object, and the user manager proxy adds the user with
 * it. The method never returns normally: errors and the final result are both thrown as
 * MetaProcessException.
 */
package com.ibm.storage.mdm.cli.rm.mchandler;

import com.ibm.csm.cli.log.CSMCLILog;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.storage.common.meta.client.MetaClass;
import com.ibm.storage.common.meta.client.MetaInstance;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaProcessException;
import com.ibm.storage.mdm.cli.rm.FixMessageFormat;
import com.ibm.storage.mdm.cli.rm.RmGlobal;
import com.ibm.storage.mdm.cli.rm.RmMetaClassHandler;
import com.ibm.storage.perfcollect.handlers.ConfigHandler;

import java.util.StringTokenizer;

public class MkuserHandler extends RmMetaClassHandler
{
    public MkuserHandler()
        {
        super("RM_Mkuser");
        }

    public MetaInstance[] mkuser (MetaMethod mm, MetaClass mc) throws MetaProcessException 
        {
        CSMCLILog.log.entry(this, "mkuser");

        RMCmdResult cmdResult = null;
        UserMgrInterface userMgr = null;
        String name = mm.getParamByName("name").getValue();
        String password = mm.getParamByName("password").getValue();
        // Surrounding spaces are dropped, so a password of only spaces counts as blank below.
        password = (password == null) ? null : password.trim();
        String authlevel = mm.getParamByName("authlevel").getValue();
        String sessionsParm = mm.getParamByName("sessions")
            .getValue();
        String[] sessions = new String[0];
        String allsess = mm.getParamByName("allsessions").getValue();

        // This is true only for "true" in any letter case; null, "yes" or "Y" all give false.
        boolean manageAllSessions = Boolean.parseBoolean(allsess);

        if (password == null || password.trim().equals(""))
            {
            // user either did not supply password or their password was blank.  So we will 
            // prompt them for the password.
            ConfigHandler configHandler = new ConfigHandler();

            // The prompts are shown with the new user's name, so the operator knows whose password
            // is being set.
            String prompt = FixMessageFormat.fixPattern(RmGlobal.getProperty("PROMPT_USER_PASSWORD"));
            password = configHandler.promptPasswordWithText(prompt, name);
            // A blank first entry stops the command before confirmation is asked.
            if (password == null || password.trim().equals(""))
                {
                CSMCLILog.log.trace(this, "mkuser", "Null password not allowed");
                throw getRmCliMetaProcessException(mm, "RM_Mkuser.mkuser.1", new String[]
                    { RmGlobal.getTimestamp(), name });
                }
            String confirmprompt = FixMessageFormat.fixPattern(RmGlobal.getProperty("PROMPT_CONFIRM_PASSWORD"));
            String confirmPassword = configHandler.promptPasswordWithText(confirmprompt, name);
            // The second entry must match the first exactly, with no trimming; "abc" and "abc "
            // are rejected.
            if (!password.equals(confirmPassword))
                {
                CSMCLILog.log.trace(this, "mkuser", "Passwords do not match");
                throw getRmCliMetaProcessException(mm, "RM_Mkuser.mkuser.2", new String[]
                    { RmGlobal.getTimestamp(), name });
                }
            }

        // With allsessions true, any sessions list is ignored and the empty array stays in place.
        if (!manageAllSessions && sessionsParm != null)
            {
            // list of managed sessions supplied and not using *ALL* (allsessions flag).

            StringTokenizer st = new StringTokenizer(sessionsParm, ";");
            // StringTokenizer skips empty tokens, so "s1;;s2;" gives two sessions, s1 and s2.
            int numTokens = st.countTokens();
            sessions = new String[numTokens];
            for (int i = 0; i < numTokens; i++)
                {
                sessions[i] = st.nextToken();
                }
            }

        try
            {
            userMgr = getRmGlobal().getUserManagementProxy();

            // Build the authLevel.
            Object o;
            // The comparisons are case-sensitive, so "Admin" does not match and ends in the
            // invalid-authlevel error.
            if (authlevel.equals("admin"))
                {
                o = new Administrator();
                }
            else if (authlevel.equals("useradmin"))
                {
                o = new UserAdministrator();
                }
            else if (authlevel.equals("monitor"))
                {
                o = new Monitor();
                }
            else if (authlevel.equals("operator"))
                {
                // An operator with all sessions gets the flag form, and otherwise gets the parsed
                // list, which may be empty. Both use the default action set for new operators.
                if (manageAllSessions)                                        
                    { 
                    o = new SessionOperator(true, SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS); 
                    }
                else
                    {
                    o = new SessionOperator(sessions, SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS);
                    }
                }
            else
                {
                // This MetaProcessException is thrown from inside the try block, before addUser is
                // reached.
                CSMCLILog.log.trace(this, "mkuser", "Invalid authlevel: " + authlevel);
                throw getRmCliMetaProcessException(mm, "RM_Mkuser.mkuser.3", new String[]
                    { RmGlobal.getTimestamp() });
                }
            // All branches that reach this line set o to a role class from the security roles
            // package, which is then cast to CSMUserRole for the user manager.
            cmdResult = userMgr.addUser(name, password, (CSMUserRole) o);
            }
        catch (CSMException exception)
            {
            CSMCLILog.log.exception(this, "mkuser", exception);
            // Server-side failures are turned into the common error message, holding a timestamp
            // and the exception text.
            throw getRmCliMetaProcessExceptionLocal(mm, "common.csmexception",
                    new String[]
                    { RmGlobal.getTimestamp(), exception.getMessage() });
            }

        CSMCLILog.log.exit(this, "mkuser");
        // The add result, success or failure, goes back to the caller as a thrown exception.
        throw getRmMetaProcessException(mm, cmdResult);
        }
}
