package com.ibm.csm.server.session;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.policy.CopyRulesHelper;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SessionMgr implements SessionMgrInterface, CSMComponent
{

    public SequenceSpecificsResult getSequenceSpecifics(String sessionName, String sequenceName)
    {
        Log.entry("SessionMgr", "getSequenceSpecifics", sessionName + " " + sequenceName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (sequenceName != null)
        {
            sequenceName = sequenceName.trim();
        }
        
        boolean isError = false;
        SequenceSpecificsResult seqInfo = new SequenceSpecificsResult(sequenceName, sessionName);
        seqInfo.setMsgKey("IWNR1580I");
        seqInfo.setInserts(new String[] { sessionName, sequenceName });

        try
        {
            if (sessionName == null || sessionName.equals(""))
            {
                seqInfo.setMsgKey("IWNR1581E");
                seqInfo.setInserts(new String[] {});

                Log.message(this, "getSequenceSpecifics", seqInfo);
                Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                return seqInfo;
            }
            else
            {

                Log.trace(this, "getSequenceSpecifics", "Before getting session");

                boolean hasPermission = true;
                StateMgr session = null;

                if (!canCurrentUserViewSession(sessionName))
                {
                    hasPermission = false;
                }
                if (hasPermission)
                {
                    session = getSessionStateMgr(sessionName);
                }

                Log.trace(this, "getSequenceSpecifics", "After getting session");

                if (session == null)
                {
                    // session does not exist on this system or is not visible to the user
                    Log.trace(this, "getSequenceSpecifics", "session entered not found");
                    seqInfo.setMsgKey("IWNR1582E");
                    seqInfo.setInserts(new String[] { sessionName });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;

                }

                SessionLocal theSession = findSession(sessionName);
                CopyRules rules = theSession.getCopyRules();

                if (!sessionTypeHasPairs(rules))
                {
                    // session types without pairs have no sequence specifics
                    Log.trace(this, "getSequenceSpecifics",
                            "snapshot session type invalid");
                    seqInfo.setMsgKey("IWNR1599E");
                    seqInfo.setInserts(new String[] { sessionName, rules.getName() });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }

                Sequence seq = rules.getSequence(sequenceName);
                if (seq == null)
                {
                    Log.trace(this, "getSequenceSpecifics", "sequece entered not found");
                    seqInfo.setMsgKey("IWNR1583E");
                    seqInfo.setInserts(new String[] { sessionName, sequenceName });

                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                ArrayList<SequenceSpecifics> specArray = new ArrayList<SequenceSpecifics>(1);
                Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
                if (drivers.isEmpty())
                {
                    // sequence exists but is has no drivers...means no specifics whatsoever
                    Log.trace(this, "getSequenceSpecifics", "sequence exists but no drivers for that sequence...session is empty");
                    seqInfo.setMsgKey("IWNR1584W");
                    seqInfo.setInserts(new String[] { sessionName });
                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                for (DriverLocal driver : drivers)
                {
                    DriverControl dc = driver.getCgInfo();
                    SequenceSpecifics specs = dc.getSequenceSpecifics();
                    if (specs != null)
                        specArray.add(specs);
                }
                if (specArray.isEmpty())
                {
                    // sequence exists and has drivers but none of them have specifics...
                    Log.trace(this, "getSequenceSpecifics", "no specifics to return for this sequence");
                    seqInfo.setMsgKey("IWNR1585I");
                    seqInfo.setInserts(new String[] { sessionName });
                    Log.message(this, "getSequenceSpecifics", seqInfo);
                    Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
                    return seqInfo;
                }
                seqInfo.setSeqSpecifics(specArray.toArray(new SequenceSpecifics[specArray.size()]));

            }

        }
        catch (Exception e)
        {
            Log.exception(this, "getSequenceSpecifics: unexpected error", e);
            isError = true;
        }
        // if we got here with an error, return the results with the error message. 
        if (isError)
        {
            seqInfo.setMsgKey("IWNR1586E");
            seqInfo.setInserts(new String[] { sessionName, sequenceName });
        }

        Log.exit("SessionMgr", "getSequenceSpecifics", seqInfo);
        return seqInfo;
    }//getSequenceSpecifics
    
    
    /**
     * Is used to get the session-level options. 
     * 
     * @param sessionName
     */
    public OptionsInfo getOptions(String sessionName)
    {
        String METHOD = "getOptions";
        Log.entry(this, METHOD);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }

        OptionsInfo optionsInfo = new OptionsInfo();
        optionsInfo.setMsgKey("IWNR1550I");
        optionsInfo.setInserts(new String[] {sessionName});
        try
        {
            Options[] options = null;
            if ((sessionName == null) || (sessionName.equals("")))
            {
                optionsInfo.setMsgKey("IWNR1552E");
                optionsInfo.setInserts(new String[] {});
                Log.exit(this, METHOD, optionsInfo);
                return optionsInfo;
            }
            Log.trace(this, METHOD, "Before getting session");

            boolean hasPermission = true;
            StateMgr session = null;
            
            if (!canCurrentUserViewSession(sessionName))
            {
                hasPermission = false;
            }
            if (hasPermission)
            {
                session = getSessionStateMgr(sessionName);
            }
            
            Log.trace(this, METHOD, "After getting session");
            if (session == null)
            {
                optionsInfo.setMsgKey("IWNR1556E");
                Log.exit(this, METHOD, "Session entered not found"+optionsInfo);
                return optionsInfo;
            }

            CopyRules rules = session.getCopyRules();
            if (rules != null)
            {                
                List<String> propEnabledOptions = rules.getListOfPropertyEnabledOptions();
                if (propEnabledOptions != null)
                {
                    Hashtable<String, Options> optionsHash = null;
                    
                    // a non-empty list restricts the options to the property-enabled ones
                    if (propEnabledOptions.size() > 0) 
                    {
                       optionsHash = CopyRulesHelper.getFilteredRuleOptions(rules.getOptions(),propEnabledOptions);                     
                    }
                    else {
                        optionsHash = rules.getOptions();
                    }
                    
                    Collection<Options> optionsCollection = optionsHash.values();
                    options = optionsCollection.toArray( new Options[] {});

                    optionsInfo.setOptions(options);
                }
                else
                {
                    Log.trace(this, METHOD, "propEnabledOptions is null");
                }
            }
            else
            {
                Log.trace(this, METHOD, "copy rules was null");
            }

        }
        catch (Exception fe)
        {
            Log.exception(this, "getOptions: internal error", fe);
            optionsInfo.setMsgKey("IWNR1554E");
            optionsInfo.setInserts(new String[] { sessionName });
            Log.exit(this, METHOD, optionsInfo);
            return optionsInfo;
        }

        Log.exit(this, METHOD, optionsInfo);
        return optionsInfo;
    }

    public final DeviceInfo getSessionSystems(String sessionName)
    {
        Log.entry(this, "getSessionSystems", sessionName);
        
        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1563I");
        deviceInfo.setInserts(new String[] { sessionName });
        deviceInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1564E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSystems", deviceInfo);
            Log.exit(this, "getSessionSystems", deviceInfo);
            return deviceInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                deviceInfo.setMsgKey("IWNR1565E");
                deviceInfo.setInserts(new String[] {});
                Log.message(this, "getSessionSystems", deviceInfo);
                Log.exit(this, "getSessionSystems", deviceInfo);
                return deviceInfo;            
            }

            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSessionSystems(sessionName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionSystems: internal error", ex);
            deviceInfo.setMsgKey("IWNR1566E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSystems", deviceInfo);
            Log.exit(this, "getSessionSystems", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSessionSystems", deviceInfo);
        Log.exit(this, "getSessionSystems", deviceInfo);
        return deviceInfo;
    }
    
    public final SystemRoleInfo getSessionSystemsAndRoles(String sessionName)
    {
        String methodName = "getSessionSystemsAndRoles";
        Log.entry(this, methodName, sessionName);
        
        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        
        SystemRoleInfo info = new SystemRoleInfo();
        info.setMsgKey("IWNR1563I");
        info.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            info.setMsgKey("IWNR1564E");
            Log.message(this, methodName, info);
            Log.exit(this, methodName, info);
            return info;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                info.setMsgKey("IWNR1565E");
                Log.message(this, methodName, info);
                Log.exit(this, methodName, info);
                return info;            
            }

            String[] roles = session.getCopyRules().getRoles();
            
            ArrayList<SystemRole> sysRoles = SessionDBCmdHandler.findSessionSystemsAndRoles(sessionName);
            
            info.setSystemRoles(sysRoles, roles);
            
        }
        catch (Exception ex)
        {
            Log.exception(this, methodName+": internal error", ex);
            info.setMsgKey("IWNR1566E");
            Log.message(this, methodName, info);
            Log.exit(this, methodName, info);
            return info;
        }
        Log.message(this, methodName, info);
        Log.exit(this, methodName, info);
        return info;        
    }

    public final DeviceInfo getSystemSessions(String systemName)
    {
        String methodName = "getSystemSessions";
        Log.entry(this, methodName, systemName);

        if (systemName != null)
        {
            systemName = systemName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1588I");
        deviceInfo.setInserts(new String[] { systemName });
        deviceInfo.setBaseDate(new Date());

        if (systemName == null || systemName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1589E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSystemSessions", deviceInfo);
            Log.exit(this, "getSystemSessions", deviceInfo);
            return deviceInfo;
        }

        try
        {
            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSystemSessions(systemName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSystemSessions: internal error", ex);
            deviceInfo.setMsgKey("IWNR1591E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSystemSessions", deviceInfo);
            Log.exit(this, "getSystemSessions", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSystemSessions", deviceInfo);
        Log.exit(this, "getSystemSessions", deviceInfo);
        return deviceInfo;

    }

    public final DeviceInfo getSessionSubSystems(String sessionName, String deviceName)
    {
        Log.entry(this, "getSessionSubSystems", "session=" + sessionName + ",device="
                + deviceName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (deviceName != null)
        {
            deviceName = deviceName.trim();
        }
        
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMsgKey("IWNR1567I");
        deviceInfo.setInserts(new String[] { sessionName });
        deviceInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1569E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }
        if (deviceName == null || deviceName.equals(""))
        {
            deviceInfo.setMsgKey("IWNR1569E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                deviceInfo.setMsgKey("IWNR1569E");
                deviceInfo.setInserts(new String[] {});
                Log.message(this, "getSessionSubSystems", deviceInfo);
                Log.exit(this, "getSessionSubSystems", deviceInfo);
                return deviceInfo;
            }

            deviceInfo.setDeviceNames(SessionDBCmdHandler.findSessionSubSystems(sessionName,
                    deviceName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionSubSystems: internal error", ex);
            deviceInfo.setMsgKey("IWNR1570E");
            deviceInfo.setInserts(new String[] {});
            Log.message(this, "getSessionSubSystems", deviceInfo);
            Log.exit(this, "getSessionSubSystems", deviceInfo);
            return deviceInfo;
        }
        Log.message(this, "getSessionSubSystems", deviceInfo);
        Log.exit(this, "getSessionSubSystems", deviceInfo);
        return deviceInfo;
    }

    public final CopysetInfo getSessionCopysetsByDevice(String sessionName, String deviceName,
            String subSystemName)
    {
        Log.entry(this, "getSessionCopysetsByDevice", "session=" + sessionName + ",device="
                + deviceName + ",subSystemName=" + subSystemName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }
        if (deviceName != null)
        {
            deviceName = deviceName.trim();
        }
        if (subSystemName != null)
        {
            subSystemName = subSystemName.trim();
        }
        CopysetInfo copySetInfo = new CopysetInfo();
        copySetInfo.setMsgKey("IWNR1571I");
        copySetInfo.setInserts(new String[] { sessionName });
        copySetInfo.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            copySetInfo.setMsgKey("IWNR1572E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }

        if (deviceName == null || deviceName.equals(""))
        {
            copySetInfo.setMsgKey("IWNR1597E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }

        try
        {
            SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
            if (session == null)
            {
                copySetInfo.setMsgKey("IWNR1573E");
                copySetInfo.setInserts(new String[] {});
                Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
                Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
                return copySetInfo;
            }

            copySetInfo.setCopysets(SessionDBCmdHandler.findSessionCopysetsByDevice(sessionName,
                    deviceName, subSystemName));
        }
        catch (Exception ex)
        {
            Log.exception(this, "getSessionCopysetsByDevice: internal error", ex);
            copySetInfo.setMsgKey("IWNR1574E");
            copySetInfo.setInserts(new String[] {});
            Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
            Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
            return copySetInfo;
        }
        Log.message(this, "getSessionCopysetsByDevice", copySetInfo);
        Log.exit(this, "getSessionCopysetsByDevice", copySetInfo);
        return copySetInfo;
    }

    public final RMCmdResult getLastCommandResults(String sessionName, int[] resultTypes)
    {
        Log.entry(this, "getLastCommandResults", "session=" + sessionName);

        if (sessionName != null)
        {
            sessionName = sessionName.trim();
        }

        RMCmdResult cmdResult = new RMCmdResult();
        cmdResult.setSession(sessionName);
        cmdResult.setMsgKey("IWNR1575I");
        cmdResult.setInserts(new String[] { sessionName } );
        cmdResult.setBaseDate(new Date());

        if (sessionName == null || sessionName.equals(""))
        {
            cmdResult.setMsgKey("IWNR1576E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }
        if (resultTypes == null)
        {
            cmdResult.setMsgKey("IWNR1576E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }

        try
        {
            StateMgr session = getSessionStateMgr(sessionName);
            if (session == null)
            {
                cmdResult.setMsgKey("IWNR1577E");
                cmdResult.setInserts(new String[] {});
                Log.message(this, "getLastCommandResults", cmdResult);
                Log.exit(this, "getLastCommandResults", cmdResult);
                return cmdResult;
            }

            int numValid = 0;

            // only result types 0, 1 and 2 are recognised
            for (int i = 0; i < resultTypes.length; i++)
            {
                int val = resultTypes[i];
                if ((val == 2) || (val == 0)
                        || (val == 1))
                {
                    numValid++;
                }
            }
            if (numValid > 0) cmdResult.setResults(SessionDBCmdHandler.findLastCommandResults(
                    sessionName, resultTypes));

        }
        catch (Exception ex)
        {
            Log.exception(this, "getLastCommandResults: internal error", ex);
            cmdResult.setMsgKey("IWNR1578E");
            cmdResult.setInserts(new String[] {});
            Log.message(this, "getLastCommandResults", cmdResult);
            Log.exit(this, "getLastCommandResults", cmdResult);
            return cmdResult;
        }
        Log.message(this, "getLastCommandResults", cmdResult);
        Log.exit(this, "getLastCommandResults", cmdResult);
        return cmdResult;
    }

    public VolumeSessionMapping getSessionsByVolume(String[] volumeIDs) throws CSMException
    {
        Log.entry(this, "getSessionsByVolume");
        Map<String,ArrayList<String>> mapping = SessionDBCmdHandler.findSessionsForPointIDs(volumeIDs);
        VolumeSessionMapping vsm = new VolumeSessionMapping("IWNR1579I", new String[] {  }, new Date(), mapping);
        Log.exit(this, "getSessionsByVolume", vsm);
        return vsm;
    }


    public SessionVolumeMapResult getSessionInfoByVolume(String volumeID) throws CSMException
    {
        return getSessionInfoByVolume(volumeID, null);
    }
}
