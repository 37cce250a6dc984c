/*
 * Renders a copy session's option objects as XML fragments for a servlet GUI, and answers a few
 * questions about a session's options, such as its desired RPO and whether Hyperswap is set.
 * Options come either from a live session query through the shared InternalClient, or from a
 * CopyRules table while a session is being built. In both cases the private getOptionsAsXML
 * dispatcher picks a per-type renderer by instanceof and joins their output in input order. Most
 * renderers write one or more "option" elements carrying name, value and sequence attributes. Some
 * also query the connection service to flag whether a ZOS_IP or ZOS_NATIVE connection exists and
 * is connected, or nest a localized message. The static client, set once when the class loads, is
 * used by every method that reaches the session manager or connection service.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSSysplex;
import com.ibm.csm.common.connections.ZOSSystem;
import com.ibm.csm.common.options.BackupExpireOnAutoRollOption;
import com.ibm.csm.common.options.BackupRecoveryOptions;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.FlashToJournalAfterRecoverOption;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.serializable.SerializeException;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public final class SessionOptionsHandler {

    /**
     * One logger shared by every static method; most renderers bracket their work with entry and
     * exit calls under their own method tag.
     */
    private static Logger logs = LoggerFactory.getLogger("ServletLogger", SessionOptionsHandler.class);


    /**
     * Set only by the static initializer below and never reassigned; it stays null when fetching
     * or casting the default connection throws.
     */
    private static InternalClient client = null;
    private static final String SEQUENCE = "sequence";
    static {
        // The cast assumes the default connection agent is a CSMConnectionAgent. A
        // ClassCastException is caught by the same handler as any other failure, so class loading
        // still completes.
        try {
            ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
            client = ((CSMConnectionAgent)agent).getCSMClient();
        } catch (Exception e) {
            // The failure is only logged, under the "static_initializer" tag; nothing is rethrown.
            logs.error("static_initializer", e.getMessage(), e);
        }
    }

    /**
     * Queries the session options for the specified session and
     *   returns the result as an XML string in a <code>GUIXMLResult</code> object.
     *
     * @param session the session for which to get the options
     * @return <code>GUIXMLResult</code> containing the session options as an XML string
     */
    public static GUIXMLResult getSessionOptionsAsXML(Session session, ClientProcessor client) {

        logs.entry("getSessionOptions");

        // get the options
        OptionsInfo info = getSessionOptionsInfo(session);
        // Wrapping the OptionsInfo first copies its result type and message key into the GUI
        // result, so an error result reaches the caller without any XML data attached.
        GUIXMLResult result = new GUIXMLResult(info);

        // if the result type is not success, indicate it as a problem
        if (result.getResultType() != CmdResult.INFO) {
            // Any result type other than CmdResult.INFO returns early, including the IWNG9998E
            // result that getSessionOptionsInfo builds when the query throws.
            logs.exit("getSessionOptions", "options info was not a valid result!", null);
            return result;
        }


        // get the options, and convert to XML string
        Options[] policies = info.getOptions();
        // Inside this method the ClientProcessor parameter shadows the static InternalClient
        // field. It is passed on only to supply the locale for the ESSFC warning message. The
        // false flag means a ResetSecondaryReserveOption on an existing session gets its dedicated
        // renderer.
        String optionsXML = getOptionsAsXML(policies, false, client);
        logs.debug("getSessionOptions<"+session.getSessionName()+">", optionsXML);

        // create GUI result for this data and return it
        result.setXMLData(optionsXML);
        logs.exit("getSessionOptions");
        return result;
    }

    /**
     * Renders options held in a CopyRules object while a session is being created, so
     * creatingSession is true. With that flag a ResetSecondaryReserveOption skips its dedicated
     * branch in the dispatcher.
     */
    public static String getOptionsAsXML(CopyRules rule, ClientProcessor client) {

        Hashtable<String, Options> optionsHash = rule.getOptions();
        Collection <Options> optionsCollection = optionsHash.values();
        // Element order in the output follows the Hashtable's iteration order. That order is
        // unspecified, so it can differ from the order of a live session query.
        Options[] policies = optionsCollection.toArray(new Options[0]);

        return getOptionsAsXML(policies, true, client);
    }


    /**
     * Each option becomes the XML of the first branch whose instanceof test matches. If one option
     * class extends another, moving a branch changes which renderer it gets. An empty array yields
     * an empty string.
     */
    private static String getOptionsAsXML(Options[] policies, boolean creatingSession, ClientProcessor client) {
        StringBuffer xml = new StringBuffer("");

        for (int j=0; j<policies.length; j++) {

            Options policy = policies[j];

            if (policy instanceof ESSFCOptions) {

                ESSFCOptions efcp = (ESSFCOptions) policy;
                xml.append(getESSFCOptionsXML(efcp, client));

            } else if (policy instanceof RPOOption) {

                RPOOption rpoo = (RPOOption) policy;
                xml.append(getRPOOptionsXML(rpoo));

            } else if (policy instanceof RPOWarningLevelThresholdOption) {
                RPOWarningLevelThresholdOption wlto = (RPOWarningLevelThresholdOption) policy;
                xml.append(getWLTOptionXML(wlto));

            } else if (policy instanceof RPOSevereLevelThresholdOption) {
                RPOSevereLevelThresholdOption slto = (RPOSevereLevelThresholdOption) policy;
                xml.append(getSLTOptionXML(slto));

            } else if (policy instanceof MMHyperswapOptions) {
                MMHyperswapOptions hsibOptions = (MMHyperswapOptions) policy;
                xml.append(getHSIBOptionsXML(hsibOptions));
            } else if (policy instanceof ResetSecondaryReserveOption && !creatingSession) {
                ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption) policy;
                xml.append(getResetSecondaryReserveOptionsXML(resetSecondary));
            } else if (policy instanceof FreezePolicyOption) {
                FreezePolicyOption fpOption = (FreezePolicyOption) policy;
                xml.append(getFreezePolicyOptionXML(fpOption));
            } else if (policy instanceof SVCFCOptions) {
                SVCFCOptions fcOptions = (SVCFCOptions) policy;
                xml.append(getSVCFCOptionsXML(fcOptions));
            } else if (policy instanceof MMFailIfTgtOnlineOption) {
                MMFailIfTgtOnlineOption option = (MMFailIfTgtOnlineOption) policy;
                xml.append(getFailMMifTgtOnlineOptionsXML(option));
            } else if (policy instanceof ZOSHardenedFreezeOption) {
                ZOSHardenedFreezeOption option = (ZOSHardenedFreezeOption) policy;
                xml.append(getZOSHardendFreezeOptionXML(option));
            } else if (policy instanceof ZOSHardwareReservesOption) {
                ZOSHardwareReservesOption option = (ZOSHardwareReservesOption) policy;
                xml.append(getZOSHardwareReservesOptionXML(option));
            } else if (policy instanceof HyperswapOptions) {
                HyperswapOptions hyperswapOptions = (HyperswapOptions) policy;
                xml.append(getHyperswapOptionsXML(hyperswapOptions));
            } else if (policy instanceof OpenSwapOptions) {
                OpenSwapOptions openswapOptions = (OpenSwapOptions) policy;
                xml.append(getOpenswapOptionsXML(openswapOptions));
            } else if (policy instanceof XIVHyperSwapOptions) {
                XIVHyperSwapOptions xivhyperswapOptions = (XIVHyperSwapOptions) policy;
                xml.append(getXIVHyperswapOptionsXML(xivhyperswapOptions));
            } else if (policy instanceof ScheduleOption) {
                ScheduleOption schedule =
                    (ScheduleOption)policy;
                xml.append(getScheduleOptionsXML(schedule));
            } else if (policy instanceof FlashToJournalAfterRecoverOption) {
                FlashToJournalAfterRecoverOption opt =
                    (FlashToJournalAfterRecoverOption) policy;
                xml.append(getFlashToJournalAfterRecoverOption(opt));
            } else if (policy instanceof PreventReflashAfterFlashOrRecover) {
                PreventReflashAfterFlashOrRecover opt =
                    (PreventReflashAfterFlashOrRecover) policy;
                xml.append(getPreventReflashOption(opt));
            } else if (policy instanceof EnableChangeVolumeOption) {
                EnableChangeVolumeOption enableChangeVolumeOptions =
                    (EnableChangeVolumeOption)policy;
                xml.append(getEnableChangeVolumeOptionsXML(enableChangeVolumeOptions));
            } else if (policy instanceof EnableAutoRestartOption) {
                EnableAutoRestartOption enableAutoRestartOptions =
                    (EnableAutoRestartOption)policy;
                xml.append(getEnableAutoRestartOptionsXML(enableAutoRestartOptions));
            } else if (policy instanceof CyclePeriodOption) {
                CyclePeriodOption cyclePeriodOption =
                    (CyclePeriodOption)policy;
                xml.append(getCyclePeriodOptionXML(cyclePeriodOption));
            } else if (policy instanceof ZOSSysplexOrSystemName) {
                ZOSSysplexOrSystemName zosAssociationOption =
                    (ZOSSysplexOrSystemName)policy;
                xml.append(getZOSAssociationXML(zosAssociationOption));
            } else if (policy instanceof HyperSwapPriorityOption) {
                HyperSwapPriorityOption hyperSwapPriorityOption =
                    (HyperSwapPriorityOption) policy;
                xml.append(getHyperSwapPriorityOptionXML(hyperSwapPriorityOption));
            } else if (policy instanceof MaxCGDrainTimeOption) {
                xml.append(getMaxCGDrainTimeOptionXML((MaxCGDrainTimeOption) policy));
            } else if (policy instanceof XDCCoordinationIntervalOption) {
                xml.append(getXDCCoordinationIntervalOptionXML((XDCCoordinationIntervalOption) policy));
            } else if (policy instanceof BackupRecoveryOptions) {
                BackupRecoveryOptions backupRecoverOptions =
                    (BackupRecoveryOptions) policy;
                xml.append(getBackupRecoveryOptionsXML(backupRecoverOptions));
            } else if (policy instanceof BackupExpireOnAutoRollOption) {
                BackupExpireOnAutoRollOption backupAutoRollOption =
                    (BackupExpireOnAutoRollOption) policy;
                xml.append(getBackupAutoRollOptionXML(backupAutoRollOption));
            } else {
                try {
                    xml.append(policy.toXML());
                } catch (SerializeException e) {
                    // A serialization failure drops just that option from the output; the loop
                    // continues with the remaining options.
                    logs.error("getOptionsAsXML", "Could not convert option to xml string", e);
                }
            }
        }

        return xml.toString();
    }

    /**
     * Builds the zosIdentifiers block: one zosIdentifier element per known sysplex, with its
     * member systems nested inside, and one per standalone system. It also adds the option's own
     * persisted identifier when the host manager does not list it.
     */
    private static String getZOSIdentifierXML(ZOSSysplexOrSystemName option) {
        final String METHOD = "getZOSIdentifierXML";
        StringBuilder xml = new StringBuilder();
        // Maps each known sysplex or system identifier to its set of member systems.
        HashMap<ZOSIdentifier, HashSet<ZOSSystem>> zosIdentifiers = CSMSystem.getHostSystemManager().getZosIdentifers();
        logs.debug(METHOD, "Found "+zosIdentifiers.size()+" systems and sysplex");

        xml.append(XMLUtils.createOpenTag("zosIdentifiers"));
        // Add the persisted one in if there is one and it isn't there
        ZOSIdentifier currIdentifier = null;
        // A sysplex association is checked first, so the system name is used only when isSysplex
        // is false and isSystem is true. With neither set, no identifier is added.
        if (option.isSysplex()) {
            currIdentifier = new ZOSSysplex(option.getSysplexName());
        } else if (option.isSystem()) {
            currIdentifier = new ZOSSystem(option.getSystemName());
        }
        // The containsKey test relies on the equals and hashCode of the identifier classes to
        // match a newly built identifier against an existing key.
        if (currIdentifier != null && !zosIdentifiers.containsKey(currIdentifier)) {
            if (currIdentifier instanceof ZOSSysplex) {
                HashSet<ZOSSystem> tmpSet = new HashSet<ZOSSystem>();
                // A persisted sysplex the host manager no longer reports gets one placeholder
                // member named "UNKNOWN_SYSTEMS", so it still appears with a child entry. A
                // persisted system gets an empty set.
                tmpSet.add(new ZOSSystem("UNKNOWN_SYSTEMS"));
                zosIdentifiers.put(currIdentifier, tmpSet);
            } else {
                zosIdentifiers.put(currIdentifier, new HashSet<ZOSSystem>(0));
            }
        }
        // HashMap iteration order is unspecified, so sysplex and system entries can appear in any
        // order. For example, a sysplex with systems SYS1 and SYS2 gives a sysplex-typed
        // zosIdentifier containing two zosSystem elements.
        for (ZOSIdentifier key : zosIdentifiers.keySet()) {
            logs.debug(METHOD, "Found systems or sysplex "+key.getName());
            if (key instanceof ZOSSysplex) {
                xml.append(XMLUtils.createOpenTag("zosIdentifier", new String[]{"type", "sysplex", "name", key.getName()}));
                HashSet<ZOSSystem> systems = zosIdentifiers.get(key);
                for (ZOSSystem system : systems) {
                    xml.append(XMLUtils.createOpenTag("zosSystem", new String[]{"name", system.getName()}));
                    xml.append(XMLUtils.createCloseTag("zosSystem"));
                }
            } else if(key instanceof ZOSSystem) {
                xml.append(XMLUtils.createOpenTag("zosIdentifier", new String[]{"type", "system", "name", key.getName()}));
            }
            // Closes the zosIdentifier element opened by either branch above.
            xml.append(XMLUtils.createCloseTag("zosIdentifier"));
        }
        xml.append(XMLUtils.createCloseTag("zosIdentifiers"));

        return xml.toString();
    }



    /**
     * Queries the options for the specified session and returns the results as
     *   an <code>OptionsInfo</code> object.
     *
     * @param session the session for which to get the policy
     * @return <code>OptionsInfo</code> containing the session options
     */
    private static OptionsInfo getSessionOptionsInfo(Session session) {
        // Returns an IWNG9998E error result when the query throws; the exception is logged and not
        // rethrown. A non-success result from the session manager is returned as is.
        logs.entry("getSessionOptions<"+session.getSessionName()+">");
        // Returned as is to the caller; it is never null on exit, because the catch block replaces
        // it on failure.
        OptionsInfo info = null;

        try {
            // get policy for the current session
            info = client.getSessionMgr().getOptions(session.getSessionName());

        } catch (Exception e) {
            logs.error("getSessionOptions", "unable to get policies for session " + session.getSessionName(), e);
            info = new OptionsInfo();
            info.setMsgKey("IWNG9998E");
        }

        logs.exit("getSessionOptions<"+session.getSessionName()+">");
        return info;
    }

    /**
     *  To get the desired RPO of a session.
     *
     * @param session the session from which to get the rpo value
     * @return the rpo value, or -1
     */
    public static int getRPO(Session session) {
        logs.entry("getRPO");

        // get policy options
        OptionsInfo info = getSessionOptionsInfo(session);

        // An error result and a session with no RPOOption both return -1, so a caller cannot tell
        // the two cases apart.
        if (info.getResultType() != CmdResult.INFO) {
            logs.exit("getRPO");
            return -1;
        }

        // check to see if one of the options is an RPO option
        Options[] options = info.getOptions();
        // The first RPOOption in the array decides the answer, and any later ones are ignored. For
        // example, options [FreezePolicyOption, RPOOption(300)] return 300.
        for (int i=0; i<options.length; i++) {
            if (options[i] instanceof RPOOption) {
                RPOOption rpo = (RPOOption) options[i];
                logs.exit("getRPO");
                return rpo.getDesiredRPO();
            }
        }

        logs.exit("getRPO");
        return -1;
    }

    // to transform a Options result (session-level ESSFCOptions)
    //   into a string that should appear in the GUI
    public static String getESSFCOptionsXML(ESSFCOptions fcoptions, ClientProcessor client) {
        // Turns the session's ESSFC flash command flags into six option elements. Each flag
        // missing from the command flags still gets an element carrying its default value.
        logs.entry("getESSFCOptionsXML");

        StringBuffer xml = new StringBuffer();

        // these are the options which we expect
        Option incremental = new Option(ESSFCFlashCmdOption.INCREMENTAL.getText(),
                                        Boolean.toString(false));
        // Each expected option starts at false so that an absent flag is reported explicitly. The
        // first three take their names from getText, while failFC and allowPPRC use getOptionName.
        Option persistent = new Option(ESSFCFlashCmdOption.PERSISTENT.getText(),
                                       Boolean.toString(false));
        Option noCopy = new Option(ESSFCFlashCmdOption.NO_COPY.getText(),
                                   Boolean.toString(false));
        Option failFC = new Option(ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE.getOptionName(),
                Boolean.toString(false));
        // PMIR defaults to "INACTIVE". Because each PMIR flag overwrites it, the last PMIR flag in
        // the array wins.
        Option pmirOption = new Option("PMIR", "INACTIVE");
        Option allowPPRC = new Option(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY.getOptionName(),
                Boolean.toString(false));

        CmdFlags flags = fcoptions.getFlags();
        CmdFlagOption[] cfos = flags.getCmdOptions();
        // For example, flags [INCREMENTAL, PMIR_PREFERRED] leave incremental "true" and PMIR set
        // to PMIR_PREFERRED's option name, while persistent, noCopy, failFC and allowPPRC stay
        // "false".
        for (int j=0; j<cfos.length; j++) {
            if (cfos[j] == ESSFCFlashCmdOption.INCREMENTAL) {
                incremental.setValue(Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.PERSISTENT) {
                persistent.setValue(Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.NO_COPY) {
                noCopy.setValue(Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE) {
                failFC.setValue(Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.PMIR_NO) {
                pmirOption.setValue(ESSFCFlashCmdOption.PMIR_NO.getOptionName());
            } else if (cfos[j] == ESSFCFlashCmdOption.PMIR_PREFERRED) {
                pmirOption.setValue(ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName());
            } else if (cfos[j] == ESSFCFlashCmdOption.PMIR_REQUIRED) {
                pmirOption.setValue(ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName());
            } else if (cfos[j] == ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY) {
                allowPPRC.setValue(Boolean.toString(true));
            } else {
                // A flag outside the expected set only produces a warning; it adds nothing to the
                // XML.
                logs.warn("getESSFCOptionsXML", "Not looking for '"+cfos[j].getText()+"' option");
            }
        }

        // The six elements are written in a fixed order and all carry the options' sequence name.
        // Each is closed at once except the last.
        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", incremental.getName(),
            "value", incremental.getValue(),
            "sequence",fcoptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", persistent.getName(),
            "value", persistent.getValue(),
            "sequence",fcoptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", noCopy.getName(),
            "value", noCopy.getValue(),
            "sequence",fcoptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", failFC.getName(),
            "value", failFC.getValue(),
            "sequence",fcoptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        xml.append(XMLUtils.createOpenTag("option", new String[] {
                "name", pmirOption.getName(),
                "value", pmirOption.getValue(),
                "sequence",fcoptions.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        // The allow-PPRC element is left open so that the IWNG6013W warning message nests inside
        // it. It is the only one of the six elements with content.
        xml.append(XMLUtils.createOpenTag("option", new String[] {
                "name", allowPPRC.getName(),
                "value", allowPPRC.getValue(),
                "sequence",fcoptions.getSequenceName()
                }));
        // append the warning
        String message = MessageProvider.getMessageAsXML("IWNG6013W", null, client.getLocale());
        // The message is localized with the ClientProcessor parameter's locale, so the client
        // passed in must be non-null here.
        xml.append(message);

        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getESSFCOptionsXML");
        return xml.toString();
    }

    /**
     * Writes two option elements, "Backup Recovery" and "Backup Recover Persistent", that share
     * the options' sequence name.
     */
    public static String getBackupRecoveryOptionsXML(BackupRecoveryOptions backupRecoveryOptions) {
        logs.entry("getBackupRecoveryOptionsXML");
        StringBuffer xml = new StringBuffer();
        // The initial "true" values never reach the output, because both if/else blocks below
        // always overwrite them.
        Option backupRecovery = new Option("Backup Recovery", Boolean.toString(true));
        Option recoverPersistent = new Option("Backup Recover Persistent", Boolean.toString(true));

        // The value written under the name "Backup Recovery" is the no-copy flag from isNoCopySet.
        if(backupRecoveryOptions.isNoCopySet()) {
        	backupRecovery.setValue(Boolean.toString(true));
        } else {
        	backupRecovery.setValue(Boolean.toString(false));
        }
        
        if(backupRecoveryOptions.isPersistentSet()) {
        	recoverPersistent.setValue(Boolean.toString(true));
        } else {
        	recoverPersistent.setValue(Boolean.toString(false));
        }

        // Each element is closed at once and followed by a newline, so both are empty elements.
        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", backupRecovery.getName(),
            "value", backupRecovery.getValue(),
            "sequence",backupRecoveryOptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", recoverPersistent.getName(),
            "value", recoverPersistent.getValue(),
            "sequence",backupRecoveryOptions.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getBackupRecoveryOptionsXML");
        return xml.toString();
    }

    // to transform a Options result (copyset-level RPOOption)
    //   into a string that should appear in the GUI
    public static String getRPOOptionsXML(RPOOption rpooptions) {
        // Writes one "RPO" element whose value is the desired RPO as a decimal integer; for
        // example, a desired RPO of 300 becomes value "300".
        logs.entry("getRPOOptionsXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name","RPO",
            "sequence",rpooptions.getSequenceName(),
            "value",Integer.toString(rpooptions.getDesiredRPO())
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        // The generated XML is also logged with the exit record, which helps trace what the GUI
        // received.
        logs.exit("getRPOOptionsXML", "RPO Options = " + xml.toString(), new Object[0]);
        return xml.toString();
    }


    // to transform a Options result (copyset-level RPOWarningLevelThresholdOption)
    //   into a string that should appear in the GUI
    public static String getWLTOptionXML(RPOWarningLevelThresholdOption wltoption) {
        // Writes one element named RPO_WARNING_LEVEL_THRESHOLD whose value is the threshold level
        // in decimal.
        logs.entry("getWLTOptionXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "RPO_WARNING_LEVEL_THRESHOLD",
            "sequence",wltoption.getSequenceName(),
            "value",Integer.toString(wltoption.getThresholdLevel())
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getWLTOptionXML", "RPO Warning Level Threshold Option = " + xml.toString(), new Object[0]);
        return xml.toString();

    }
    // to transform a Options result (copyset-level RPOSevereLevelThresholdOption)
    //   into a string that should appear in the GUI
    public static String getSLTOptionXML(RPOSevereLevelThresholdOption sltoption) {
        // Same shape as the warning-level renderer, under the name RPO_SEVERE_LEVEL_THRESHOLD.
        logs.entry("getSLTOptionXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "RPO_SEVERE_LEVEL_THRESHOLD",
            "sequence",sltoption.getSequenceName(),
            "value",Integer.toString(sltoption.getThresholdLevel())
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getSLTOptionXML", "RPO Severe Level Threshold Option = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * The element is named SCHEDULE_TYPE, but its value is the schedule length in seconds; for
     * example, 3600 becomes "3600". Unlike most renderers here, this one logs no entry or exit.
     */
    public static String getScheduleOptionsXML(ScheduleOption scheduleOption){
        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "SCHEDULE_TYPE",
            "sequence",scheduleOption.getSequenceName(),
            "value",Integer.toString(scheduleOption.getScheduleSeconds())
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        return xml.toString();
    }

    // to transform a Options result (copyset-level SVCFCOptions )
    //   into a string that should appear in the GUI
    public static String getSVCFCOptionsXML(SVCFCOptions fcOptions) {
        logs.entry("getSVCFCOptions");

        StringBuffer xml = new StringBuffer();

        // The sequence name feeds two attributes, "seq" and "sequence".
        String seq = fcOptions.getSequenceName();
        // Only the "seq" attribute gets the empty-string substitute. The "sequence" attribute
        // below still receives the raw getSequenceName value, which may be null.
        if( seq == null ) {
            seq = "";
        }

        // The value is the background copy rate in decimal, and "incremental" is "true" or "false"
        // from isIncremental. All data sits in attributes of a single element.
        xml.append(XMLUtils.createOpenTag("option", new String[] {
             "name", "SVCFC",
             "seq", seq,
             "value", Integer.toString(fcOptions.getBackgroundCopyRate()),
             "incremental", Boolean.toString(fcOptions.isIncremental()),
             "sequence", fcOptions.getSequenceName()
         }));
         xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getSVCFCOptions", "SVCFCOptions = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes one FREEZE_AND_STOP element whose value is "true" when the option is set and "false"
     * otherwise.
     */
    public static String getFreezePolicyOptionXML(FreezePolicyOption fpOption) {
        logs.entry("getFreezePolicyOptionXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "FREEZE_AND_STOP",
                "value", fpOption.isSet() ? "true" : "false",
                "sequence", fpOption.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getFreezePolicyOptionXML", "FreezePolicyOptions = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Follows the same single-boolean pattern as the freeze policy renderer, keyed by a readable
     * name string instead of a constant-style key.
     */
    public static String getFlashToJournalAfterRecoverOption (
            FlashToJournalAfterRecoverOption fpOption)
    {
        final String METHOD = "getFlashToJournalAfterRecoverOption";
        logs.entry(METHOD);

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
                new String[] {
                    "name", "Re-flash journal after recover",
                    "value", fpOption.isSet() ? "true" : "false",
                    "sequence", fpOption.getSequenceName()
                }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit(METHOD, "FlashToJournalAfterRecoverOption = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes the expire-on-autoroll flag as one element, "true" when set and "false" otherwise,
     * with the option's sequence name.
     */
    public static String getBackupAutoRollOptionXML(
            BackupExpireOnAutoRollOption autoRollOption)
    {
        final String METHOD = "getBackupAutoRollOptionXML";
        logs.entry(METHOD);

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
                new String[] {
                    "name", "Expire On AutoRoll",
                    "value", autoRollOption.isSet() ? "true" : "false",
                    "sequence", autoRollOption.getSequenceName()
                }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit(METHOD, "BackupExpireOnAutoRollOption = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes the prevent-reflash flag as one "true"/"false" element, keyed by a readable name
     * string.
     */
    public static String getPreventReflashOption (
            PreventReflashAfterFlashOrRecover prOption) 
    {
        final String METHOD = "getPreventReflashOption";
        logs.entry(METHOD);
        
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
                new String[] {
                    "name", "Prevent Reflash of Practice volume after Flash or Recover",
                    "value", prOption.isSet() ? "true" : "false",
                    "sequence", prOption.getSequenceName()
                }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");
        
        logs.exit(METHOD, "PreventReflashAfterFlashOrRecover = " + xml.toString(), new Object[0]);
        return xml.toString();
    }
    
    
    /**
     * The MaxCGDrainTime value is the integer returned by getCroosin_timer, written in decimal.
     */
    public static String getMaxCGDrainTimeOptionXML(MaxCGDrainTimeOption option){
        logs.entry("getMaxCGDrainTimeOptionXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "MaxCGDrainTime",
            "value",Integer.toString(option.getCroosin_timer()),
            "sequence",option.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getMaxCGDrainTimeOptionXML", "MaxCGDrainTime = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * The XDCCoordinationInterval value is the integer returned by getChillin_timer, written in
     * decimal.
     */
    public static String getXDCCoordinationIntervalOptionXML(XDCCoordinationIntervalOption option) {
        logs.entry("getXDCCoordinationIntervalOptionXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "XDCCoordinationInterval",
            "value", Integer.toString(option.getChillin_timer()),
            "sequence", option.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getXDCCoordinationIntervalOptionXML", "XDCCoordinationInterval = " + xml.toString(), new Object[0]);
        return xml.toString();

    }

    /**
     * Writes FAIL_IF_TGT_ONLINE as "true" when the option is set and "false" otherwise.
     */
    public static String getFailMMifTgtOnlineOptionsXML(MMFailIfTgtOnlineOption option) {
        logs.entry("getFailMMifTgtOnlineOptionsXML");

        StringBuffer xml = new StringBuffer();

        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "FAIL_IF_TGT_ONLINE",
                "value", option.isSet() ? "true" : "false",
                "sequence", option.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getFailMMifTgtOnlineOptionsXML", "FailMMifTgtOnline = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Adds two connection flags to the hardened freeze element. It fetches the connection list
     * once and reuses it for both checks, so the two flags describe the same snapshot.
     */
    public static String getZOSHardendFreezeOptionXML(ZOSHardenedFreezeOption option) {
        final String METHOD = "getZOSHardenedFreezeOptionXML";
        logs.entry(METHOD);

        StringBuffer xml = new StringBuffer();
        Collection<ConnectionResult> results = null ;
        try {
            // If getAll throws a CSMException, results stays null. Both helpers treat null as
            // having no connections, so both flags become "false".
            results = client.getConnectionService().getAll();
        } catch (CSMException e) {
            logs.error(METHOD,e.getMessage());
        }
        // For example, one successful ZOS_IP connection in Degraded status yields iszossystem
        // "true" and iszosconnected "true". The same connection in any other status yields "true"
        // and "false".
        boolean hasZOSConnection = hasZOSConnection(results);
        boolean isZOSConnected = isZOSConnected(results);
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "Hardened Freeze",
                "value", option.isSet() ? "true" : "false",
                "iszossystem", (hasZOSConnection ? "true" : "false"),
                "iszosconnected", (isZOSConnected ? "true" : "false"),
                "sequence", option.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit(METHOD, xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Works the same way as the hardened freeze renderer: one connection snapshot feeds both
     * flags, and a failed query reports both as "false".
     */
    public static String getZOSHardwareReservesOptionXML(ZOSHardwareReservesOption option) {
        final String METHOD = "getZOSHardwareReservesOptionXML";
        logs.entry(METHOD);

        StringBuffer xml = new StringBuffer();
        Collection<ConnectionResult> results = null ;
        try {
            results = client.getConnectionService().getAll();
        } catch (CSMException e) {
            logs.error(METHOD,e.getMessage());
        }
        boolean hasZOSConnection = hasZOSConnection(results);
        boolean isZOSConnected = isZOSConnected(results);
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "Hardware Reserves",
                "value", option.isSet() ? "true" : "false",
                "iszossystem", (hasZOSConnection ? "true" : "false"),
                "iszosconnected", (isZOSConnected ? "true" : "false"),
                "sequence", option.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit(METHOD, xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes the ZOS sysplex or system association as one option element. The identifier list from
     * getZOSIdentifierXML is nested inside it.
     */
    public static String getZOSAssociationXML(ZOSSysplexOrSystemName option) {
        final String METHOD = "getZOSAssociationXML";
        logs.entry(METHOD);

        boolean isSysplexAssociated = option.isSysplex();
        boolean isSystemAssociated = option.isSystem();

        // This uses the no-argument overload, which runs its own connection-service query, so
        // isValid reflects only whether a ZOS-type connection exists.
        boolean hasZOSConnection = hasZOSConnection();

        // The sysplex check comes first. A sysplex PLEX1 gives "SYSPLEX:PLEX1", a system SYS1
        // gives "SYSTEM:SYS1", and neither gives "NoAssociation".
        String associatedName = "NoAssociation";
        if (isSysplexAssociated) {
            associatedName = "SYSPLEX:"+option.getSysplexName();
        } else if (isSystemAssociated) {
            associatedName = "SYSTEM:"+option.getSystemName();
        }
        // Appending the sequence name gives each sequence a distinct option name; for example,
        // sequence "H1" gives "ZOSSysplexOrSystemNameH1". A null sequence leaves the base name.
        String assocString = "ZOSSysplexOrSystemName";
        if (option.getSequenceName() != null) {
            assocString += option.getSequenceName();
        }
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", assocString,
                "value", associatedName,
                "isValid", Boolean.toString(hasZOSConnection),
                "sequence", option.getSequenceName()
            }));
        // The zosIdentifiers block goes inside the option element, before its close tag.
        xml.append(getZOSIdentifierXML(option));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit(METHOD, xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes the HyperSwap priority as one element. The value attribute carries the
     * allow-IOS-to-determine-target-site flag, and the site order goes in a separate attribute.
     */
    public static String getHyperSwapPriorityOptionXML(HyperSwapPriorityOption hsPriorityOption){
        logs.entry("getHyperSwapPriorityOptionXML");

        StringBuffer xml = new StringBuffer();
        List<String> priorityList = hsPriorityOption.getSitesInPriorityOrder();
        String priority = "";
        // Joins the sites with ":" and adds the separator only when the current element's index
        // plus one is below the list size. For example, ["H1","H2","H3"] gives "H1:H2:H3", and an
        // empty list gives "".
        for(String role : priorityList){
            priority = priority + role;
            if(priorityList.size()>priorityList.indexOf(role)+1)
                priority += ":";
        }
        xml.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "HyperSwapPriorityOption",
            "value", Boolean.toString(hsPriorityOption.isAllowIOSToDetermineTargetSite()),
            "sitesInPriorityOrder",priority,
            "sequence",hsPriorityOption.getSequenceName()
        }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getEnableChangeVolumeOptionsXML", "EnableChangeVolumeOption = " + xml.toString(), new Object[0]);
        return xml.toString();

    }

    /**
     * Fetches all connections from the connection service, then applies the collection overload. A
     * CSMException from the query leaves results null, which yields false.
     */
    public static boolean hasZOSConnection() {
        final String METHOD = "hasZOSConnection";
        Collection<ConnectionResult> results = null ;
        try {
            results = client.getConnectionService().getAll();
        } catch (CSMException e) {
            logs.error(METHOD,e.getMessage());
        }
        return hasZOSConnection(results);
    }

    /**
     * Returns true at the first successful result whose connection type name is ZOS_IP or
     * ZOS_NATIVE, whatever that connection's status. A null or empty collection returns false.
     */
    public static boolean hasZOSConnection(Collection<ConnectionResult> results) {
        final String METHOD = "hasZOSConnection";
        if (results != null) {
            for(ConnectionResult result : results) {
                if( result.isSuccessful() && result.getConnection() != null) {
                    String type = result.getConnection().getTypeName();
                    // Calling equals on the literal keeps a null type name from throwing; such a
                    // name simply does not match.
                    if ("ZOS_IP".equals(type) ||
                        "ZOS_NATIVE".equals(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the same type filter as hasZOSConnection, but also requires the status to be
     * Connected or Degraded.
     */
    public static boolean isZOSConnected(Collection<ConnectionResult> results) {
        final String METHOD = "isZOSConnected";
        if (results != null) {
            for(ConnectionResult result : results) {
                if( result.isSuccessful() && result.getConnection() != null) {
                    String type = result.getConnection().getTypeName();
                    if ("ZOS_IP".equals(type) ||
                        "ZOS_NATIVE".equals(type)) {
                        logs.debug(METHOD, "connStatus " + result.getConnection().getConnectionStatus());
                        // A ZOS-type connection in any other status does not end the loop, so a
                        // later ZOS connection can still return true. For example, statuses
                        // [Disconnected, Connected] return true.
                        if (result.getConnection().getConnectionStatus() == ConnectionStatus.Connected
                                || result.getConnection().getConnectionStatus() == ConnectionStatus.Degraded
                                ) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // to transform an ESSFCOptions Options result
    //   into a hash that should appear in the GUI
    public static Hashtable<String, String> getESSFCOptions(ESSFCOptions fcoptions) {
        // Builds a map instead of XML and covers only INCREMENTAL, PERSISTENT and NO_COPY. PMIR,
        // fail-on-out-of-space and allow-PPRC flags only produce a warning here.
        logs.entry("getESSFCOptions");

        Hashtable<String, String> options = new Hashtable<String, String>();

        // Seeding all three keys with "false" ensures that every expected option appears in the
        // map even when its flag is absent.
        options.put(ESSFCFlashCmdOption.INCREMENTAL.getText(), Boolean.toString(false));
        options.put(ESSFCFlashCmdOption.PERSISTENT.getText(), Boolean.toString(false));
        options.put(ESSFCFlashCmdOption.NO_COPY.getText(), Boolean.toString(false));


        CmdFlags flags = fcoptions.getFlags();
        CmdFlagOption[] cfos = flags.getCmdOptions();
        // A matching flag overwrites its "false" default under the same getText key, so the map
        // always holds exactly these three entries.
        for (int j=0; j<cfos.length; j++) {
            if (cfos[j] == ESSFCFlashCmdOption.INCREMENTAL) {
                options.put(cfos[j].getText(), Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.PERSISTENT) {
                options.put(cfos[j].getText(), Boolean.toString(true));
            } else if (cfos[j] == ESSFCFlashCmdOption.NO_COPY) {
                options.put(cfos[j].getText(), Boolean.toString(true));
            } else {
                logs.warn("getESSFCOptions", "Not looking for '"+cfos[j].getText()+"' option");
            }
        }

        logs.exit("getESSFCOptions");
        return options;
    }

    /**
     * Creates XML for session options within the copyset policy type "Hyperswap"
     * @param hyperswapOptions
     * @return XML for Hyperswap copyset option(s)
     */
    public static String getHyperswapOptionsXML(HyperswapOptions hyperswapOptions) {
        // Writes one HyperswapCapable element. "valid" is whether any ZOS-type connection exists,
        // and "iszosconnected" adds the Connected-or-Degraded check. Both come from the same
        // connection snapshot.
        final String METHOD = "getHyperswapOptionsXML";
        logs.entry(METHOD);

        Collection<ConnectionResult> results = null ;
        try {
            // On a CSMException, results stays null, so both "valid" and "iszosconnected" become
            // "false".
            results = client.getConnectionService().getAll();
        } catch (CSMException e) {
            logs.error(METHOD, e.getMessage());
        }
        boolean hyperswapValid = hasZOSConnection(results);
        boolean isZOSConnected = isZOSConnected(results);
        StringBuffer options = new StringBuffer();

        options.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "HyperswapCapable",
            "value" , Boolean.toString(hyperswapOptions.isSet()),
            "valid" , Boolean.toString(hyperswapValid),
            "iszosconnected",(isZOSConnected ? "true" : "false"),
            "sequence", hyperswapOptions.getSequenceName()
        }));
        options.append(XMLUtils.createCloseTag("option"));

        logs.exit(METHOD);
        return options.toString();
    }

    /**
     * Writes six boolean option elements that share one sequence name. Unlike most renderers here,
     * it adds no newline between elements.
     */
    public static String getHSIBOptionsXML(MMHyperswapOptions hsibOptions) {
        final String METHOD = "getHSIBOptions";
        logs.entry(METHOD);

        StringBuffer options = new StringBuffer();
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "HyperswapEnabled",
                "value" ,Boolean.toString(hsibOptions.isHyperswapEnabled()),
                "sequence", hsibOptions.getSequenceName()
            }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "ConfigurationDataLoad",
                "value" ,Boolean.toString(hsibOptions.isConfigurationDataLoad()),
                "sequence", hsibOptions.getSequenceName()

            }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "PlannedSwapRecovery",
                "value" ,Boolean.toString(hsibOptions.isPlannedSwap()),
                "sequence", hsibOptions.getSequenceName()

            }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "UnplannedSwapRecovery",
                "value" ,Boolean.toString(hsibOptions.isUnplannedSwap()),
                "sequence", hsibOptions.getSequenceName()

            }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "resetInUseSecondaries",
                "value" ,Boolean.toString((hsibOptions.isResetInUseSecondaries())),
                "sequence", hsibOptions.getSequenceName()

            }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "unboxSecondaries",
                "value" ,Boolean.toString(hsibOptions.isUnboxSecondaries()),
                "sequence", hsibOptions.getSequenceName()

            }));
        options.append(XMLUtils.createCloseTag("option"));
        logs.exit(METHOD);
        return options.toString();
    }

    /**
     * Creates XML for session options within the copyset policy type "OpenSwap". 
     * @param osOptions
     * @return XML for OpenSwap copyset option(s)
     */
    public static String getOpenswapOptionsXML(OpenSwapOptions osOptions) {
        // Writes two elements. ManageOpenswap carries isSet, and the element named EnableOpenswap
        // carries the value of isOpenswapDisabled.
        final String METHOD = "getOpenswapOptions";
        logs.entry(METHOD);

        StringBuffer options = new StringBuffer();
        options.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "ManageOpenswap",
            "value" ,Boolean.toString(osOptions.isSet()),
            "sequence", osOptions.getSequenceName()
        }));
        options.append(XMLUtils.createCloseTag("option"));
        options.append(XMLUtils.createOpenTag("option", new String[] {
                "name", "EnableOpenswap",
                "value" ,Boolean.toString(osOptions.isOpenswapDisabled()),
                "sequence", osOptions.getSequenceName()
               
            }));
        options.append(XMLUtils.createCloseTag("option"));

        logs.exit(METHOD);
        return options.toString();
    }
    
    /**
     * Creates XML for session options within the copyset policy type "ManageXIVHyperswap". 
     * @param xivHyperOptions
     * @return XML for XIVHyperswap copyset option(s)
     */
    public static String getXIVHyperswapOptionsXML(XIVHyperSwapOptions xivHyperOptions) {
        // Writes one ManageXIVHyperswap element carrying the option's isSet flag.
        final String METHOD = "getXIVHyperswapOptionsXML";
        logs.entry(METHOD);

        StringBuffer options = new StringBuffer();
        options.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "ManageXIVHyperswap",
            "value" ,Boolean.toString(xivHyperOptions.isSet()),
            "sequence", xivHyperOptions.getSequenceName()
        }));
        options.append(XMLUtils.createCloseTag("option"));
        logs.exit(METHOD);
        return options.toString();
    }

    /**
     * Runs its own session query. The first HyperswapOptions found decides the answer, and a
     * session without one returns false. The result type is not checked before getOptions is read.
     */
    public static boolean isManagedWithHyperswap(Session session) {
        OptionsInfo info = getSessionOptionsInfo(session);

        Options[] options = info.getOptions();
        for (Options option : options) {
            if (option instanceof HyperswapOptions) {
                return ((HyperswapOptions) option).isSet();
            }
        }
        return false;
    }

    /**
     * A null option yields an empty string; only the entry is logged in that case.
     */
    public static String getResetSecondaryReserveOptionsXML(ResetSecondaryReserveOption resetSecondary) {
        logs.entry("getResetSecondaryReserveOptionsXML");
        if (resetSecondary == null)
            return "";
        StringBuffer options = new StringBuffer();
        // The "type" attribute marks this option as a boolean. Its element is left open so that
        // the warning prompt can nest inside it.
        options.append(XMLUtils.createOpenTag("option", new String[] {
            "name", "RESET_SECONDARY_RESERVE",
            "value" , Boolean.toString(resetSecondary.isSet()),
            "type" , "boolean",
            "sequence", resetSecondary.getSequenceName()
        }));

        // The nested commandResultMessage with prompttype YES_NO holds the localized warning text.
        options.append(XMLUtils.createOpenTag("commandResultMessage", new String[] {
            "prompttype" , "YES_NO"
        }));

        // The message locale comes from the current client when it has one. Otherwise, or when
        // that client's locale is null, the JVM default locale is used.
        ClientProcessor currentUser = ClientProcessor.getCurrentClient();

        Locale localeToCreateMessageIn = Locale.getDefault();
        if (currentUser != null && currentUser.getLocale() != null) {
            localeToCreateMessageIn = currentUser.getLocale();
        }

        // The prompt always comes from the ENABLED constant, so the same warning text is embedded
        // whether the option is currently set or not.
        CmdPrompt warningPrompt = ResetSecondaryReserveOption.ENABLED.getWarnings();
        String message = MessageProvider.getMessage(warningPrompt.getMsgKey(),
                warningPrompt.getInserts(),
                localeToCreateMessageIn);
        // The message is appended as the plain string from MessageProvider.getMessage, unlike the
        // ESSFC renderer, which uses getMessageAsXML.
        options.append(message);

        options.append(XMLUtils.createCloseTag("commandResultMessage"));
        options.append(XMLUtils.createCloseTag("option"));
        logs.debug("getResetSecondaryReserveOptionsXML", "Option = " + options.toString());
        logs.exit("getResetSecondaryReserveOptionsXML");
        return options.toString();
    }

    /**
     * The flag goes in an "enableChangeVol" attribute rather than "value", so readers of this
     * element must look for that attribute name.
     */
    public static String getEnableChangeVolumeOptionsXML(EnableChangeVolumeOption enableCVOpt) {
        logs.entry("getEnableChangeVolumeOptionsXML");

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "Enable Change Volumes",
                "enableChangeVol", Boolean.toString(enableCVOpt.isSet()),
                "sequence", enableCVOpt.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getEnableChangeVolumeOptionsXML", "EnableChangeVolumeOption = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * The restart state goes in "enableAutoRestart" as the toString of getOptionStatus, and the
     * delay goes in "restartDelay" as a decimal string.
     */
    public static String getEnableAutoRestartOptionsXML(EnableAutoRestartOption enableAROpt) {
        logs.entry("getEnableAutoRestartOptionsXML");

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "Enable Auto Restart",
                "enableAutoRestart", enableAROpt.getOptionStatus().toString(),
                "restartDelay", String.valueOf(enableAROpt.getDelayTime()),
                "sequence", enableAROpt.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getEnableAutoRestartOptionsXML", "EnableAutoRestartOption = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * Writes one "Cycle Period" element whose value is the cycle period integer in decimal.
     */
    public static String getCyclePeriodOptionXML(CyclePeriodOption cyclePeriod) {
        logs.entry("getCyclePeriodOptionXML");

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag("option",
            new String[] {
                "name", "Cycle Period",
                "value", Integer.toString(cyclePeriod.getCyclePeriod()),
                "sequence", cyclePeriod.getSequenceName()
            }));
        xml.append(XMLUtils.createCloseTag("option")).append("\n");

        logs.exit("getCyclePeriodOptionXML", "CyclePeriodOption = " + xml.toString(), new Object[0]);
        return xml.toString();
    }

    /**
     * A mutable name and value pair used only by getESSFCOptionsXML. The name is fixed at
     * construction, and the value starts at a default that the flag loop may overwrite before the
     * XML is written.
     */
    private static class Option {
        private String name = null;
        private String value = null;

        public Option(String _name, String _value) {
            name = _name;
            value = _value;
        }
        public String getName() { return name; }
        public String getValue() { return value; }
        public void setValue(String _value) { value = _value; }
    }
}
