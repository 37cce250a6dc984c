package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains logic to process z/OS originated events
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
    private static final String CLASS = ZOSHyperswapManager.class.getName();
    public static final byte[] SESSION_NAME_BYTES = getSessionBlankAsEBCDIC();

    private byte[] getSsidArrayHeader(Map<SSIDPair, List<Pair>> ssids, List<Pair> pairs, String sessionName, byte functionCode,
            byte policy, int size, boolean sessionDirection, String sequenceName, boolean useOldHSConfigName,
            ArrayList<SequenceInfo> seqsToLoad) throws UnsupportedEncodingException {
        final String METHOD = "getSsidArrayHeader";
        Log.entry(this, METHOD);

        // The fields below add up to exactly 92 bytes: 24 + 1 + 1 + 1 + 1 + 4 + 4 + 4 + 8 + 16 + 8
        // + 8 + 4 + 2 + 1 + 1 + 4. Adding or resizing a field shifts every later offset and breaks
        // the 92-byte size that getSSIDArray assumes. The asserts only check lengths when the JVM
        // runs with assertions enabled.
        byte[] loadStruct = new byte[92];
        int arrayOffset = 0;
        boolean isUserDefinedCGName = false;
        String iosSessionName = sessionName;
        
        // A user-defined consistency group name, when present, replaces the session name sent to
        // IOS and switches the config token and short name to that mode. A non-empty sessionName
        // needs a known state manager and sequence, or this throws.
        if (sessionName != null && !sessionName.equals("")) {
            StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
            SequenceInfo sq = sm.getSequenceInfo(sequenceName);
            String userDefinedCG = sq.getUserDefinedCGName(); 
            
            if (userDefinedCG != null && !userDefinedCG.equals("")) {
                iosSessionName = userDefinedCG;
                isUserDefinedCGName = true;
            }
        }
        
        // CommandCode
        byte[] header = "HyperSwap SSID Array    ".getBytes("Cp1047");
        assert header.length == 24;
        System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
        arrayOffset += header.length;

        // Version
        loadStruct[arrayOffset] = getVersion(sessionName, sequenceName);
        arrayOffset++;

        // FunctionCode
        loadStruct[arrayOffset] = functionCode;
        arrayOffset++;

        // Policy
        loadStruct[arrayOffset] = policy;
        arrayOffset++;

        // Hyperswap and Policy byte2
        loadStruct[arrayOffset] = 0;
        byte hsid_policyByte2[] = new byte[1];
        hsid_policyByte2[0] = 0;
        // The three flag values are distinct bits (0x40, 32 and 16), so OR-ing them lets any
        // combination be set in the one byte.
        if (isAvoidFullCopyBitNeeded(sessionName, functionCode, sequenceName, seqsToLoad)) {
            /* Avoid full copy bit */
            hsid_policyByte2[0] |= 0x40;
        }
        /* Set the state of this bit based on whether the resetInUseSecondary was specified by user */
        hsid_policyByte2[0] |= getResetUCBNALOCOption(sessionName, sequenceName);
        hsid_policyByte2[0] |= getUnboxSecondaryOption(sessionName, sequenceName);
        // This copy overwrites the zero placed at this offset just above.
        System.arraycopy(hsid_policyByte2, 0, loadStruct, arrayOffset, hsid_policyByte2.length);
        arrayOffset++;

        // Load Length
        byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
        assert loadLength.length == 4;
        System.arraycopy(loadLength, 0, loadStruct, arrayOffset, loadLength.length);
        arrayOffset += loadLength.length;

        // SSID Array Size
        byte[] ssidSize = ByteArrayConverter.buildByteArrayFromInteger(ssids.values().size() * 84);
        assert ssidSize.length == 4;
        System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
        arrayOffset += ssidSize.length;

        // # of SSIDs
        byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(ssids.values().size());
        assert ssidCount.length == 4;
        System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
        arrayOffset += ssidCount.length;

        // Configuration Name Token
        byte[] configToken = buildConfigurationToken(pairs, sessionName, sessionDirection, sequenceName, isUserDefinedCGName);
        assert configToken.length == 8;
        System.arraycopy(configToken, 0, loadStruct, arrayOffset, configToken.length);
        arrayOffset += configToken.length;

        // The configuration flag forces the old config name format even when the caller did not
        // ask for it.
        if (CSMConfiguration.get("testOldSessionName", false)) {
            Log.debug(this, METHOD, "Testing old config name. ");
            useOldHSConfigName = true;
        }
        
        // Config Name - used for abridged name, used internally
        byte[] sessionShortName = getSessionShortName(sessionName, sequenceName, useOldHSConfigName, iosSessionName, isUserDefinedCGName).getBytes("Cp1047");
        assert sessionShortName.length == 16;
        System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset, sessionShortName.length);
        arrayOffset += sessionShortName.length;

        // Request Token
        long requestToken = getAndIncRequestCount();
        byte[] requestTokenBytes = ByteArrayConverter.buildByteArrayFromLong(requestToken);
        assert requestTokenBytes.length == 8;
        System.arraycopy(requestTokenBytes, 0, loadStruct, arrayOffset, requestTokenBytes.length);
        arrayOffset += requestTokenBytes.length;

        // Source system serial number
        long sourceSystemNumber = 0;
        byte[] sourceSystemNumberBytes = ByteArrayConverter.buildByteArrayFromLong(sourceSystemNumber);
        assert sourceSystemNumberBytes.length == 8;
        System.arraycopy(sourceSystemNumberBytes, 0, loadStruct, arrayOffset, sourceSystemNumberBytes.length);
        arrayOffset += sourceSystemNumberBytes.length;

        // Input parameter list
        int inputParmList = 0;
        byte[] inputParmListBytes = ByteArrayConverter.buildByteArrayFromInteger(inputParmList);
        assert inputParmListBytes.length == 4;
        System.arraycopy(inputParmListBytes, 0, loadStruct, arrayOffset, inputParmListBytes.length);
        arrayOffset += inputParmListBytes.length;

        // Subchannel
        byte[] subchannelBytes = new byte[2];
        System.arraycopy(subchannelBytes, 0, loadStruct, arrayOffset, subchannelBytes.length);
        arrayOffset += subchannelBytes.length;

        //Check HS command for Freeze/Hardened Freeze
        byte[] hsOrFreezeByte = new byte[1];
        hsOrFreezeByte[0] = getHardenedFreezeOption(sessionName, sequenceName);
        System.arraycopy(hsOrFreezeByte, 0, loadStruct, arrayOffset, hsOrFreezeByte.length);
        arrayOffset += hsOrFreezeByte.length;
        
        // for MT hyperswaps, priority byte
        byte priority = getMultiTargetPriority(sessionName, sequenceName, sessionDirection);
        loadStruct[arrayOffset] = priority;
        arrayOffset++;

        // Reserved
        byte[] reserved = new byte[4];
        System.arraycopy(reserved, 0, loadStruct, arrayOffset, reserved.length);
        arrayOffset += reserved.length;

        Log.exit(this, METHOD, loadStruct.length);
        return loadStruct;
    }

    /**
     * Only the first 72 bytes are written. The remaining 20 bytes of the 92-byte header stay zero,
     * as a new Java array is zero-filled. The version is fixed at 1 instead of coming from the
     * session.
     */
    protected byte[] getDeviceSsidArrayHeader(String[] essVolIDs, byte functionCode, byte policy, int size)
            throws UnsupportedEncodingException {
        final String METHOD = "getDeviceSsidArrayHeader";
        
        byte[] loadStruct = new byte[92];
        int arrayOffset = 0;
        
        // CommandCode
        byte[] header = "HyperSwap SSID Array    ".getBytes("Cp1047");
        assert header.length == 24;
        System.arraycopy(header, 0, loadStruct, arrayOffset, header.length);
        arrayOffset += header.length;

        // Version
        loadStruct[arrayOffset] = 1;
        arrayOffset++;

        // FunctionCode
        loadStruct[arrayOffset] = functionCode;
        arrayOffset++;

        // Policy
        loadStruct[arrayOffset] = policy;
        arrayOffset++;

        // Hyperswap and Policy byte2
        loadStruct[arrayOffset] = 0;
        arrayOffset++;

        // Load Length
        byte[] loadLength = ByteArrayConverter.buildByteArrayFromInteger(size);
        assert loadLength.length == 4;
        System.arraycopy(loadLength, 0, loadStruct, arrayOffset, loadLength.length);
        arrayOffset += loadLength.length;

        // SSID Array Size
        byte[] ssidSize = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length * 84);
        assert ssidSize.length == 4;
        System.arraycopy(ssidSize, 0, loadStruct, arrayOffset, ssidSize.length);
        arrayOffset += ssidSize.length;

        // # of SSIDs
        byte[] ssidCount = ByteArrayConverter.buildByteArrayFromInteger(essVolIDs.length);
        assert ssidCount.length == 4;
        System.arraycopy(ssidCount, 0, loadStruct, arrayOffset, ssidCount.length);
        arrayOffset += ssidCount.length;

        // Configuration Name Token
        byte[] configToken = buildEmptyConfigurationToken();
        assert configToken.length == 8;
        System.arraycopy(configToken, 0, loadStruct, arrayOffset, configToken.length);
        arrayOffset += configToken.length;

        // Config Name - used for abridged name, used internally
        byte[] sessionShortName = SESSION_NAME_BYTES;
        assert sessionShortName.length == 16;
        System.arraycopy(sessionShortName, 0, loadStruct, arrayOffset, sessionShortName.length);
        arrayOffset += sessionShortName.length;

        // Request Token
        long requestToken = getAndIncRequestCount();
        byte[] requestTokenBytes = ByteArrayConverter.buildByteArrayFromLong(requestToken);
        assert requestTokenBytes.length == 8;
        System.arraycopy(requestTokenBytes, 0, loadStruct, arrayOffset, requestTokenBytes.length);
        arrayOffset += requestTokenBytes.length;

        Log.exit(this, METHOD, loadStruct.length);
        return loadStruct;
    }

    /**
     * Produces 16 EBCDIC blanks for the config name field. The fallback array also has 16 bytes,
     * so the header's length assert still holds if the encoding is unavailable.
     */
    private static byte[] getSessionBlankAsEBCDIC() {
        final String METHOD = "getSessionBlankAsEBCDIC()";

        try {
            return "                ".getBytes("Cp1047");
        } catch (UnsupportedEncodingException e) {
            Log.exception(CLASS, METHOD, e);
        }

        return new byte[] { 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28, 0x28,
                0x28 };
    }

    // special disallow logic for multi-target sessions
    protected boolean isDisallowNonMultiTargetSystem(String sessionName) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return false;
        }
        if (!stateMgr.isMultiTargetMMRules()) {
            return false;
        }
        // A multi-target session disallows non-multi-target systems unless a per-session property,
        // keyed with the session name as suffix, allows them.
        return !CSMConfiguration.get(
                "com.ibm.csm.server.session.ZOSHyperswapManager.allowNonMultiTargetSystem." + sessionName, false);
    }

    protected boolean isHardwareReservesSupportSet(String sessionName) {
        final String METHOD = "isHardwareReservesSupportSet";
        boolean enableHwReservesServerDefault = CSMConfiguration.get(
                CSMConfiguration.HYPERSWAP_HARDWARE_RESERVE_SUPPORT, false);

        // this setting will override any session setting of hardwareReservesOption if ever set
        if (enableHwReservesServerDefault) {
            Log.exit(this, METHOD,
                    "default for the server is set to enable hardware reserves...this will override session settings");
            return enableHwReservesServerDefault;
        }

        try {
            // else set to check session
            StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
            if (stateMgr == null) {
                Log.exit(this, METHOD, "returning default server value enableHardwareReserves: "
                        + enableHwReservesServerDefault);
                return enableHwReservesServerDefault;
            }

            ZOSHardwareReservesOption zhro = (ZOSHardwareReservesOption) stateMgr.getCopyRules().getOptions()
                    .get("Hardware Reserves");
            
            if (zhro != null) {
                Log.exit(this, METHOD, "hardwareReservesOption in Rules was set to " + zhro.isSet());
                return zhro.isSet();
            }

        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        Log.exit(this, METHOD,
                "returning default server value enableHardwareReserves: " + enableHwReservesServerDefault);
        return enableHwReservesServerDefault;
    }

    protected boolean updateHardwareReservesSupportOption() {
        // Returns true whenever the property exists, whatever its value.
        String prop = CSMConfiguration.get(CSMConfiguration.HYPERSWAP_HARDWARE_RESERVE_SUPPORT);
        if (prop != null) {
            return true;
        }
        return false;
    }

    // determines if MT priority bit should be set
    protected boolean isMultiTargetPriorityBitNeeded(String sessionName) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return false;
        }

        HyperSwapPriorityOption opt = (HyperSwapPriorityOption) stateMgr.getCopyRules().getOptions()
                .get("HyperSwapPriorityOption");

        if (opt == null) {
            return false;
        }

        // The bit is needed only when the priority option exists and IOS is not left to choose the
        // target site.
        return !opt.isAllowIOSToDetermineTargetSite();
    }

    private byte getMultiTargetPriority(String sessionName, String sequenceName, boolean direction) {
        final String METHOD = "getMultiTargetPriority";
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return 1;
        }

        CopyRules cr = stateMgr.getCopyRules();
        HyperSwapPriorityOption opt = (HyperSwapPriorityOption) cr.getOptions().get("HyperSwapPriorityOption");

        if (opt == null) {
            return 1;
        }

        String targetSite;
        if (direction) {
            // sequenceName must contain "-". With direction true the target site is the part after
            // the first "-", otherwise the part before it. For "H1-H2" and direction true, the
            // target is "H2".
            targetSite = sequenceName.split("-")[1];
        } else {
            targetSite = sequenceName.split("-")[0];
        }

        // The priority is the 1-based position of the target site in the priority list. With sites
        // [H1, H2, H3] and target "H2" it is 2. A missing state manager, a missing option or an
        // unknown site all give 1.
        byte i = 1;
        for (String site : opt.getSitesInPriorityOrder()) {
            if (targetSite.equals(site)) {
                return i;
            }
            i++;
        }

        Log.error(this, METHOD, "Site not found:" + targetSite);
        return 1;
    }
    
    
    private StateMgr getStateMgr(String sessionName) {
        // Returns null when either the session manager or the session's state manager is absent.
        SessionMgr sessionMgr = getSessionMgr();
        if(sessionMgr == null) {
            return null;
        }
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        if (stateMgr == null) {
            return null;
        } else {
            return stateMgr;
        }
    }
    
    private Hashtable<String, Options>getHSOptions(String sessionName) {
        // Any failure, including an unknown session, yields null instead of an exception.
        try {
            CopyRules rules =getStateMgr(sessionName).getCopyRules();
            if (null == rules) {
                return null;
            }
            return rules.getOptions();
        } catch (Exception e) {
            return null;
        }
    }
    
    private byte getHardenedFreezeOption(String sessionName, String sequenceName) {
        final String METHOD = "getHardenedFreezeOption";
        HyperswapOptions hsOpt = null;
        // The result is 1 only when the session rules are not MM HyperSwap rules and no set
        // HYPERSWAP option is found. A null options table or any other exception gives 0.
        if (null == sessionName || null == getStateMgr(sessionName)) {
            return 0;
        }
        try {
            
            hsOpt = (HyperswapOptions) getHSOptions(sessionName).get("HYPERSWAP");
            
            if(hsOpt == null){
            // Fall back to the per-sequence key only when the plain HYPERSWAP key has no option.
            hsOpt = (HyperswapOptions)getHSOptions(sessionName).get("HYPERSWAP"+sequenceName);            
            }
            //Hardened Freeze bit is not set for MM hyperswaps
            if (getStateMgr(sessionName).getCopyRules() instanceof MMHyperswapRules) {
                return 0;
            }
            
            // using HS FREEZE - do not set hardened freeze
            if ((hsOpt != null && hsOpt.isSet())) {
                return 0;
            
            //Flag is not set, so set hardned freeze
            } else {
                return 1;
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, "exception caught during option retrieval ", e);
            return 0;
        }
    }

    private MMHyperswapOptions getMMHSOptions(String sessionName, String sequenceName) {
        final String METHOD = "getMMHSOptions";
        MMHyperswapOptions hsOpt;
        Hashtable<String, Options> hsOptions =  getHSOptions(sessionName);
        if (null == hsOptions) {
            return null;
        }
        try {
            hsOpt = (MMHyperswapOptions) hsOptions.get("MMHYPER");

            // For multi-target rules, the per-sequence option replaces the plain MMHYPER one even
            // when the per-sequence lookup yields null.
            if (getStateMgr(sessionName).isMultiTargetMMRules()) {
                hsOpt = (MMHyperswapOptions) getHSOptions(sessionName).get(
                        "MMHYPER" + sequenceName);
            }

            return hsOpt;
        } catch (NullPointerException npe) {
            Log.exception(this, METHOD, "exception caught during option retrieval ", npe);
            return null;
        }
    }

    private byte getUnboxSecondaryOption(String sessionName, String sequenceName) {
        MMHyperswapOptions mmOpt = getMMHSOptions(sessionName, sequenceName);
        if (mmOpt != null) {
            Log.info(this, "getUnboxSecondaryOption", "unboxSec: " + mmOpt.isUnboxSecondaries());
            // The server-wide property turns the bit on only when the session has MM HyperSwap
            // options, because a null mmOpt skips this check.
            if (mmOpt.isUnboxSecondaries()
                    || CSMConfiguration
                            .get("com.ibm.csm.server.session.ZOSHyperswapManager.unboxSecondaries", false)) {
                return 16;
            }
        }
        return 0;
    }

    private byte getResetUCBNALOCOption(String sessionName, String sequenceName) {
        MMHyperswapOptions mmOpt = getMMHSOptions(sessionName, sequenceName);
        if (mmOpt != null) {
            Log.info(this, "getResetUCBNALOCOption", "restInUseBySecs: " + mmOpt.isResetInUseSecondaries());
            // As with unbox, the server-wide property only applies when MM HyperSwap options exist
            // for the session.
            if (mmOpt.isResetInUseSecondaries()
                    || CSMConfiguration.get("com.ibm.csm.server.session.ZOSHyperswapManager.resetInUseSecondaries",
                            false)) {
                return 32;
            }
        }
        return 0;
    }

    /**
     * Preloads the arrays
     * 
     * @param ssids
     *            the SSID pairs with their volume pairs
     * @param sessionDirection
     *            true to keep the source/target order of the SSID pairs
     * @return the SSID array bytes
     * @throws UnsupportedEncodingException
     */
    private byte[] getSSIDArray(Map<SSIDPair, List<Pair>> ssids, boolean sessionDirection)
            throws UnsupportedEncodingException {
        // Each entry is 32 + 32 + 2 + 2 + 4 + 4 + 8 = 84 bytes, matching the SSID Array Size
        // written into the header. For a Map, values().size() equals size(), so both counts agree.
        byte[] array = new byte[84 * ssids.values().size()];
        // start offset after 92-byte header arrangement, 84 bytes for each SSID struct, plus 48
        int offset = 92 + (84 * ssids.size()) + 48;
        int arrayOffset = 0;

        Iterator<Map.Entry<SSIDPair, List<Pair>>> itr = ssids.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<SSIDPair, List<Pair>> entry = itr.next();
            SSIDPair pair = entry.getKey();

            ESSVolumeIdentification source = null;
            ESSVolumeIdentification target = null;
            byte[] tokenNEDBytes = null;

            // if from the copy relationship order is same
            if (sessionDirection) {
                source = pair.source;
                target = pair.target;
            } else {
                // reversed pair direction
                source = pair.target;
                target = pair.source;
            }

            tokenNEDBytes = buildTokenNED(source);
            assert tokenNEDBytes.length == 32;
            System.arraycopy(tokenNEDBytes, 0, array, arrayOffset, tokenNEDBytes.length);
            arrayOffset += tokenNEDBytes.length;

            tokenNEDBytes = buildTokenNED(target);
            assert tokenNEDBytes.length == 32;
            System.arraycopy(tokenNEDBytes, 0, array, arrayOffset, tokenNEDBytes.length);
            arrayOffset += tokenNEDBytes.length;

            byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
            byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());

            assert srcSsidName.length == 2;
            assert tgtSsidName.length == 2;

            System.arraycopy(srcSsidName, 0, array, arrayOffset, srcSsidName.length);
            arrayOffset += srcSsidName.length;
            System.arraycopy(tgtSsidName, 0, array, arrayOffset, tgtSsidName.length);
            arrayOffset += tgtSsidName.length;

            byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(offset);
            assert offsetBytes.length == 4;
            System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
            arrayOffset += offsetBytes.length;

            // Advance the offset only after it has been written, so each entry points at the start
            // of its own volume pairs rather than the next one's.
            offset += entry.getValue().size() * 92;

            // flags
            byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert flags.length == 4;
            System.arraycopy(flags, 0, array, arrayOffset, flags.length);
            arrayOffset += flags.length;

            long reserved = 0;
            byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
            assert reservedBytes.length == 8;
            System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
            arrayOffset += reservedBytes.length;
        }

        return array;
    }
}
