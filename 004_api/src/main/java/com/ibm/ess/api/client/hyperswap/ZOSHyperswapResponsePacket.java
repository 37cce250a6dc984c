/*
 * Parses a HyperSwap response buffer received from z/OS into header fields and a list of per-SSID
 * or per-path elements. For responses other than link status, it also reads an HSRA header and
 * hands its swap elements out to the elements they follow. All parsing happens in the constructor,
 * which walks one running offset through the buffer. It first checks the eyecatcher and the
 * declared total length, then reads the fixed 92-byte header and the variable parts at fixed
 * strides. The static helpers copy fixed-width slices and decode them through ByteArrayConverter
 * or a String charset, while toString and the code-to-text switches render the result for logs.
 */
package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * A representation of a z/OS HyperSwap response packet (HSRP). An HSRP consists
 * of a fixed size header part. This is followed by an array of ssid pairs.
 * Unless the packet is a link status response, an HSRA header follows, together
 * with the swap array elements that belong to the ssid pairs.
 */

public class ZOSHyperswapResponsePacket {

	/**
	 * EBCDIC code page used to decode the eyecatcher and the session name; if the JVM lacks it,
	 * the String constructor throws the UnsupportedEncodingException that the constructor
	 * declares.
	 */
	public static final String EBCDIC_ENCODING = "Cp1047";
	/**
	 * Sum of the header fields read in the constructor: 24-byte eyecatcher, 1 version, 1 response
	 * code, 2 reserved, then 4 each for total size, array size and count, 8 config token, 16
	 * session name, 8 request token, 2 return code, 2 reason code, and 4 each for session flags,
	 * device status, functions and the trailing reserved word, giving 92.
	 */
	public static final int HSRP_HEADER_LENGTH = 92;
	/**
	 * Fixed stride between the SSID or path elements, and between the HSRA elements; the
	 * constructor advances by these lengths instead of asking the element objects how much they
	 * consumed.
	 */
	public static final int HSRP_ELEMENT_LENGTH = 84;
	public static final int HSRA_HEADER_LENGTH = 48;
	public static final int HSRA_ELEMENT_LENGTH = 92;

	/**
	 * Expected text of the leading eyecatcher; its length (24) is also the number of bytes read
	 * and skipped for it.
	 */
	public static final String HSRP = "HyperSwap Response Array";
	public static final String HSRA = "HyperSwap Rsp Swap Array";
	public static final int SESSION_SHORT_NAME_LENGTH = 16;

	// Session Status Flags
	public final static int SF_DISABLED_HSIB_NOT_STARTED = 0x80000000;
	public final static String SF_DISABLED_HSIB_NOT_STARTED_STR = "HSIB is not started";
	public final static int SF_DISABLED_HSIB_NOT_INIT = 0x40000000;
	public final static String SF_DISABLED_HSIB_NOT_INIT_STR = "HSIB is not initialized";
	public final static int SF_DISABLED_HSIB_NO_CONFIG = 0x20000000;
	public final static String SF_DISABLED_HSIB_NO_CONFIG_STR = "No config loaded";
	public final static int SF_DISABLED_API_NOT_STARTED = 0x10000000;
	public final static String SF_DISABLED_API_NOT_STARTED_STR = "The API address space is not started";
	public final static int SF_DISABLED_API_NOT_ACTIVE = 0x08000000;
	public final static String SF_DISABLED_API_NOT_ACTIVE_STR = "The API address space is not active";
	public final static int SF_DISABLED_LOAD_FAIL_CONFIG = 0x04000000;
	public final static String SF_DISABLED_LOAD_FAIL_CONFIG_STR = "The config load failed";
	public final static int SF_DISABLED_HSIB_TERMINATING = 0x02000000;
	public final static String SF_DISABLED_HSIB_TERMINATING_STR = "HSIB is terminating";
	public final static int SF_DISABLED_NO_PPRC_SEC_CON = 0x01000000;
	public final static String SF_DISABLED_NO_PPRC_SEC_CON_STR = "No PPRC Secondary connection?";
	public final static int SF_DISABLED_BY_OPERATOR = 0x00008000;
	public final static String SF_DISABLED_BY_OPERATOR_STR = "Disabled by Operator";
	public final static int SF_DISABLED_SESSION_SUSPENDED = 0x00004000;
	public final static String SF_DISABLED_SESSION_SUSPENDED_STR = "The session is Suspended";
	public final static int SF_DISABLED_POLICY_API_FAILS = 0x00002000;
	public final static String SF_DISABLED_POLICY_API_FAILS_STR = "By policy - API failed";
	public final static int SF_DISABLED_LOADING_CONFIG = 0x00001000;
	public final static String SF_DISABLED_LOADING_CONFIG_STR = "In process of loading config";
	public final static int SF_DISABLED_PURGING_CONFIG = 0x00000800;
	public final static String SF_DISABLED_PURGING_CONFIG_STR = "In process of purging config";
	public final static int SF_DISABLED_PPRC_NOT_FULLY_EST = 0x00000400;
	public final static String SF_DISABLED_PPRC_NOT_FULLY_EST_STR = "PPRC not full established";
	public final static int SF_DISABLED_COUPLE_DS_IN_CONFIG = 0x00000200;
	public final static String SF_DISABLED_COUPLE_DS_IN_CONFIG_STR = "Couple Data Set is in config";
	/**
	 * Covers the low nine bits below the named disable flags; the text lookup matches it only when
	 * the whole word equals 0x1FF.
	 */
	public final static int SF_UNKNOWN = 0x000001FF;
	public final static String SF_UNKNOWN_STR = "All other error values";
	
	public final static int SF_ENABLED = 0x00000000;
	public final static String SF_ENABLED_STR = "The Session is Enabled for HyperSwap";
	
	public final static String SF_NO_STR_DEFINED = "No translated string has been done for this status code";

    // Device Status Flags for PID
	public final static int PF_STATUS_SPLIT_SEC_LSS = 0x80000000;    // Sec LSS is a split device
	public final static int PF_STATUS_SPLIT_PRIM_LSS = 0x40000000;   // Prim LSS is a split device
	public final static int PF_STATUS_PRIM_BOXED = 0x20000000;       // Primary boxed
	public final static int PF_STATUS_PRIM_NO_CON = 0x10000000;      // Primary not connected
	public final static int PF_STATUS_PRIM_NO_PATH = 0x08000000;     // No path to primary
	public final static int PF_STATUS_PRIM_SEC = 0x04000000;         // Primary could be secondary
	public final static int PF_STATUS_SEC_BOXED = 0x02000000;        // Secondary boxed
	public final static int PF_STATUS_SEC_NO_CON = 0x01000000;       // Secondary not connected
	public final static int PF_STATUS_SEC_NO_PATH = 0x00800000;      // No path to secondary
	public final static int PF_STATUS_SEC_PRIM = 0x00400000;         // Secondary could be primary
	public final static int PF_STATUS_NO_PRIM_UCB = 0x00200000;      // No primary UCB
	public final static int PF_STATUS_PRIM_IO_BAD = 0x00100000;      // IO operations as primary are bad
	public final static int PF_STATUS_SEC_IO_BAD = 0x00080000;       // IO operations as secondary are bad
	public final static int PF_STATUS_SEC_ONLINE = 0x00040000;       // Secondary is online
	public final static int PF_STATUS_NO_SEC_UCB = 0x00020000;       // No secondary UCB
	public final static int PF_STATUS_NOT_DUPLEX = 0x00010000;       // Peer is not DUPLEX.
	public final static int PF_STATUS_DEV_NUM_MISMATCH = 0x00008000; // DEV Num in PPRC domain and device  against the MVS UCB
	public final static int PF_STATUS_PRIMNEDNOTSPECIFIED = 0x00004000; // Prim NED not specified
	public final static int PF_STATUS_SECNEDNOTSPECIFIED = 0x00002000;  // Sec NED not specified
	public final static int PF_STATUS_PRIM_STOPPED = 0x00001000; // Primary is in the stopped status
	public final static int PF_STATUS_SEC_STOPPED = 0x00000800; // Secondary is in the stopped status
	public final static int PF_STATUS_PRIM_COUPLE_DS = 0x00000400; // Primary volume is the Couple DS
	public final static int PF_STATUS_MULTI_SUB_CHN_SET = 0x00000200; // Multi Subchannel Set volume
	public final static int PF_STATUS_PRIM_SEC_ALT_SET = 0x00000100; // Primary and secondary are alternate sets to each other.
	public final static int PF_STATUS_PRIM_SOFT_FENCED = 0x00000080; // Primary volume is soft fenced.
	public final static int PF_STATUS_SEC_SOFT_FENCED = 0x00000040; // Secondary volume is soft fenced.
	public final static int PF_STATUS_MULTI_CONFIG = 0x00000020; // Multiple configuration definitions found for this volume.
	public final static int PF_STATUS_SEC_FREEZE_QRY_FAILED = 0x00000010; // Freeze query as a secondary failed.
	public final static int PF_STATUS_MT_MISSING_PRIMARY = 0x00000008; // Missing a primary for a Multi-Target volume.
	public final static int PF_STATUS_UNKNOWN = 0xFFFFFFFF; // It didn't match any known flags.

	// Function Supported Flags
	public final static int FUNCTION_SUPPORTED_HS = 0x00000000; 
	public final static int FUNCTION_SUPPORTED_HARDENED_FREEZE = 0x80000000; 
	public final static int FUNCTION_SUPPORTED_SWAP_TRIGGER_WHILE_DISABLED = 0x40000000; 
	public final static int FUNCTION_SUPPORTED_FALSE_FREEZE_REDUCTION = 0x20000000; 
	public final static int FUNCTION_SUPPORTED_DS8K_RECOVERY_ENHANCEMENT = 0x10000000; 
	public final static int FUNCTION_SUPPORTED_SOFT_FENCE = 0x08000000; 
	public final static int FUNCTION_SUPPORTED_AVOID_FULL_COPY = 0x04000000; 
	
	//Link Status Response
	public final static int HSRP_LSS_NOT_ACCESSIBLE = 0x80000000; 
	public final static String HSRP_LSS_NOT_ACCESSIBLE_STR = "LSS not accessible"; 
	public final static int HSRP_LSS_ACCESSIBLE = 0x00000000; 
	public final static String HSRP_LSS_NOW_ACCESSIBLE_STR = "LSS now accessible"; 
	
	/**
	 * The top bit of the last header word is split off as the degraded indicator, and the
	 * remaining 31 bits are kept as the reserved value.
	 */
	private final static int HYPERSWAP_DEGRADED_BIT = 0x80000000;
	private final static int RESERVED_MASK = 0x7FFFFFFF;

	/**
	 * The z/OS ID, PLX return code and lock flag come from setters, not from the buffer, so they
	 * keep their defaults until a caller sets them.
	 */
	private ZOSID zosid;
	private int plxRC;
	private String HSRPEyeCatcher;
	private byte version;
	private byte responseCode;
    private short reserved;  	    // reserved
	private int bufferTotalSize;
	private int ssidArraySize;
	private int ssidArrayElementCount;
	private long configurationToken;  	    // identifies config
	private String sessionShortName;
	private long requestToken; // Token included in request.
	private short returnCode;
	private short reasonCode;
	private int sessionStatusFlags;
	private int deviceStatus;
	private int functionsSupported;  
	private boolean isHyperSwapDegraded = false;
	private int hsrpHeaderReserved;

	/**
	 * One entry per array element, in buffer order; for non-link-status responses each entry also
	 * receives its own list of HSRA swap elements.
	 */
	private List<HSRPGenericElement> ssidPairs;
	private HSRAHeader hsraHeader;
	private boolean callerHasLock = false;
	/**
	 * Holds the last element built by the first parsing loop and is printed by toString; it stays
	 * null when the buffer ends right after the header or the count is zero.
	 */
	private HSRPGenericElement element;
	

	/**
	 * Creates a hyperswap response packet from a received byte array. Byte
	 * array constructed when a response is sent.
	 */

	public ZOSHyperswapResponsePacket(byte[] hsrp)
			throws UnsupportedEncodingException, IllegalArgumentException {
		final String METHOD = "ZOSHyperswapResponsePacket constructor";
		// The two length checks guarantee the whole 92-byte header can be read before any field is
		// decoded.
		if (hsrp == null)
			throw new IllegalArgumentException("hsrp buffer is null");
		if (hsrp.length < HSRP_HEADER_LENGTH)
			throw new IllegalArgumentException("Buffer is too short, length = " + hsrp.length);
		int arrayOffset;
		
		arrayOffset = 0;
		ssidPairs = new LinkedList<HSRPGenericElement>();

		HSRPEyeCatcher = buildStringFromPortionOfByteArray(hsrp, arrayOffset,
				HSRP.length(), EBCDIC_ENCODING);
		// The eyecatcher is decoded before any other field, so a buffer that is not an HSRP fails
		// fast with no partial state used.
		if (!HSRPEyeCatcher.equals(HSRP))
			throw new IllegalArgumentException("Eyecatcher not found in buffer");
		
		arrayOffset += HSRP.length();

		version = hsrp[arrayOffset];
		arrayOffset++;

		responseCode = hsrp[arrayOffset];
		arrayOffset++;

		reserved = getShortFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 2;

		bufferTotalSize = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;
		// The declared total must equal the actual array length exactly; trailing padding or a
		// truncated buffer is rejected here rather than failing mid-parse.
		if (hsrp.length != bufferTotalSize)
			throw new IllegalArgumentException("Buffer size mismatch, hsrp.length = " + hsrp.length
					+ ", bufferTotalSize = " + bufferTotalSize);
		ssidArraySize = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;
		ssidArrayElementCount = getIntegerFromPortionOfByteArray(hsrp,
				arrayOffset);
		arrayOffset += 4;
		configurationToken = getLongFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 8;
		sessionShortName = buildStringFromPortionOfByteArray(hsrp, arrayOffset,
				SESSION_SHORT_NAME_LENGTH, EBCDIC_ENCODING);
		arrayOffset += 16;
		// Eight bytes are read but only the low 32 bits are kept; a field holding
		// 0x0000000100000002 yields a request token of 0x2.
		requestToken = (getLongFromPortionOfByteArray(hsrp, arrayOffset) & 0x00000000FFFFFFFFL);
		arrayOffset += 8;
		returnCode = getShortFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 2;
		reasonCode = getShortFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 2;
		sessionStatusFlags = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;
		deviceStatus = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;

		functionsSupported = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;
		hsrpHeaderReserved = getIntegerFromPortionOfByteArray(hsrp, arrayOffset);
		arrayOffset += 4;

		// For example, a word of 0x80000005 sets the degraded flag to true and leaves 0x5 as the
		// reserved value.
		isHyperSwapDegraded = (hsrpHeaderReserved & HYPERSWAP_DEGRADED_BIT) != 0;
		hsrpHeaderReserved &= RESERVED_MASK;

		// A header-only buffer returns with an empty element list and a null HSRA header, even if
		// the element count in the header is nonzero.
		if (arrayOffset == hsrp.length) {
			/* There was no swap array */
			return;
		}

		// A link status response (0x2C) carries path elements, all other
		// responses carry SSID elements.
		for (int i = 0; i < ssidArrayElementCount; i++) {
			if (responseCode == HSIBConstants.HSRP_RESPONSE_CODE_LINK_STATUS) {
				element = new HSRPPathElement(hsrp, arrayOffset);
			} else {
				element = new HSRPSSIDElement(hsrp, arrayOffset);
			}

			arrayOffset += HSRP_ELEMENT_LENGTH;
			ssidPairs.add(element);
		}

		// Link status responses carry no HSRA part, so hsraHeader stays null and no element gets a
		// swap array.
		if (responseCode == HSIBConstants.HSRP_RESPONSE_CODE_LINK_STATUS) {
			Logger.exit(this, METHOD, "return with link status query. HSRP size "
					+ ssidPairs.size());
			return;
		}

		// The HSRA header follows the last element directly; in the three-element example it
		// starts at 344 and its elements begin at 392, 92 bytes apart.
		hsraHeader = new HSRAHeader(hsrp, arrayOffset);
		arrayOffset += HSRA_HEADER_LENGTH;

		// Iterate through ALL of the SSIDPairs
		// Iterate through the HSRAElements of the HSRAHeader, assigning
		// consecutive elements to the HSRPGenericElement with the same SSID name

		// Iterate through the list of SSIDs and take care of them all
		int j = 0;
		for (int i = 0; i < ssidArrayElementCount; i++) {
			HSRPGenericElement ssidPair = ssidPairs.get(i);
			//Create a new list just for this swap array that corresponds to the
			// HSRP structure element.
			List<HSRAElement> swapArray = new LinkedList<HSRAElement>();
			// The swap array is attached before filling, so a pair that matches no HSRA element
			// still gets an empty list rather than null.
			ssidPair.setSwapArray(swapArray);
			
			// There will be hsraHeader.getArrayEntries() number of HSRAElements 
			// to process. 
			
			// Validate that the SSID name in the HSRA is precisely the same
			// as the current SSID Element data. If so, process the swap
			// entry and continue accordingly.
			for (; j < hsraHeader.getArrayEntries(); j++) {
				// This local shadows the element field, so the swap elements never replace the
				// element that toString prints.
				HSRAElement element = new HSRAElement(hsrp, arrayOffset);
				// When the name check rejects an element, neither the offset nor j advances, so
				// the same element is read again at the same offset for the next pair.
				if (element.getSsidName() != ssidPair.getSsidName())
					break;
				arrayOffset += HSRA_ELEMENT_LENGTH;
				// Each accepted element is recorded both in the header's overall list and in the
				// current pair's own swap array.
				hsraHeader.getVolumePairs().add(element);
				swapArray.add(element);
			}
		}	
	}

	@Override
	public String toString() {
		StringBuffer buf;
		buf = new StringBuffer("Eyecatcher = ").append(HSRPEyeCatcher);
		// Integer.toHexString sign-extends bytes and shorts, so a version byte of 0x80 prints as
		// ffffff80 and a return code of -1 prints as ffffffff.
		buf.append(", version = 0x").append(String.valueOf(Integer.toHexString(version)));
		buf.append(", response code = 0x").append(String.valueOf(Integer.toHexString(responseCode)))
				.append(" (").append(getResponseCodeString(responseCode, requestToken)).append(")");
		buf.append(", reserved = 0x").append(Integer.toHexString(reserved));
		buf.append(", buffer size = 0x").append(String.valueOf(Integer.toHexString(bufferTotalSize)));
		buf.append(", array size = 0x").append(Integer.toHexString(ssidArraySize));
		buf.append(", array element count = 0x").append(Integer.toHexString(ssidArrayElementCount));
		buf.append(", config token = 0x").append(Long.toHexString(configurationToken));
		buf.append(", session hash = ").append(sessionShortName);
		buf.append(", request token = 0x").append(Long.toHexString(requestToken));

		buf.append(", return code = 0x").append(Integer.toHexString(returnCode));
		buf.append(", reason code = 0x").append(Integer.toHexString(reasonCode));
		buf.append(", session status flags = 0x").append(Integer.toHexString(sessionStatusFlags))
				.append(" (").append(getSessionStatusFlagsString(sessionStatusFlags)).append(")");
		buf.append(", device status = 0x").append(Integer.toHexString(deviceStatus));
		buf.append(", functions supported = 0x").append(Integer.toHexString(functionsSupported));

		// The degraded flag is printed only when the session status flags are nonzero, so an
		// enabled session never shows it.
		if (sessionStatusFlags != 0)
		{
			buf.append(", isHSDegraded = ").append(Boolean.toString(isHyperSwapDegraded));
		}
		buf.append(", reserved = 0x").append(Long.toHexString(hsrpHeaderReserved));

		if (ssidPairs != null) {
			buf.append(", ssidPairs.length = ").append(ssidPairs.size());
		}
		buf.append(", z/OS ID = " + getZOSID());
		if (null != element) {
			buf.append("HSRP Element data:");
			buf.append(element.toString());
		} else {
			buf.append("HSRP Element data was null.");
		}
		// NUL characters, such as those decoded from zero bytes in the padded name fields, are
		// replaced with spaces so the log line stays readable.
		return buf.toString().replaceAll("\0", " ");
	}

	protected static String buildStringFromPortionOfByteArray(byte[] buffer,
			int start, int length, String encoding)
			throws IllegalArgumentException, UnsupportedEncodingException {
		// Rejects a slice that runs past the end of the buffer or starts before it; the bytes are
		// copied so the decoder sees exactly length bytes.
		if (buffer == null || start + length > buffer.length || start < 0)
			throw new IllegalArgumentException("Buffer is null, or indices are too short");
		byte[] string; 
		string = new byte[length];
		System.arraycopy(buffer,  start, string, 0, length);
		return new String(string, encoding);
	}

	protected static int getIntegerFromPortionOfByteArray(byte[] buffer, int start)
	throws IllegalArgumentException {
		// Requires at least 4 bytes from start to the end; the 4-byte slice is then converted by
		// ByteArrayConverter, which decides the byte order.
		if (buffer.length - start < 4 || start < 0)
			throw new IllegalArgumentException("Index into buffer is invalid.");
		byte[] intBytes = new byte[4];
		System.arraycopy(buffer,  start, intBytes, 0, 4);
		return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
	}
	
	protected static long getLongFromPortionOfByteArray(byte[] buffer, int start)
	throws IllegalArgumentException {
		// Same bounds rule as the int helper but for an 8-byte slice.
		if (buffer.length - start < 8 || start < 0)
			throw new IllegalArgumentException("Index into buffer is invalid.");
		byte[] longBytes = new byte[8];
		System.arraycopy(buffer,  start, longBytes, 0, 8);
		return ByteArrayConverter.getLongFromByteArray(longBytes);
	}

	protected static short getShortFromPortionOfByteArray(byte[] buffer, int start)
	throws IllegalArgumentException {
		if (buffer.length - start < 2 || start < 0)
			throw new IllegalArgumentException("Index into buffer is invalid.");
		byte[] shortBytes = new byte[2];
		System.arraycopy(buffer,  start, shortBytes, 0, 2);
		// The cast keeps only the low 16 bits of the converted value, so an int of 0xFFFF becomes
		// the short -1.
		return (short) ByteArrayConverter.buildIntFromTwoBytes(shortBytes);
	}

	public int getPlxRC() {
		return plxRC;
	}
	public void setPlxRC(int plxRC) {
		this.plxRC = plxRC;
	}
	public int getBufferTotalSize() {
		return bufferTotalSize;
	}

	public long getConfigurationToken() {
		return configurationToken;
	}

	public String getHSRPEyeCatcher() {
		return HSRPEyeCatcher;
	}

	/**
	 * Returns the 31-bit remainder after the degraded bit was masked off in the constructor,
	 * widened to long.
	 */
	public long getHsrpHeaderReserved() {
		return hsrpHeaderReserved;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public short getReasonCode() {
		return reasonCode;
	}

	public long getRequestToken() {
		return requestToken;
	}

	public short getReserved() {
		return reserved;
	}

	public byte getResponseCode() {
		return responseCode;
	}

	public short getReturnCode() {
		return returnCode;
	}

	public String getSessionShortName() {
		return sessionShortName;
	}

	public int getSessionStatusFlags() {
		return sessionStatusFlags;
	}
	
	/**
	 * Protected setter that lets subclasses override the flags decoded from the buffer.
	 */
	protected void setSessionStatusFlags(int flags) {
		this.sessionStatusFlags = flags;
	}

	public int getSsidArrayElementCount() {
		return ssidArrayElementCount;
	}

	public int getSsidArraySize() {
		return ssidArraySize;
	}

	public List<HSRPGenericElement> getSsidPairs() {
		return ssidPairs;
	}

	public byte getVersion() {
		return version;
	}

	public HSRAHeader getHsraHeader() {
		return hsraHeader;
	}

	public void setHsraHeader(HSRAHeader hsraHeader) {
		this.hsraHeader = hsraHeader;
	}

	public boolean isCallerHasLock() {
		return callerHasLock;
	}

	public void setCallerHasLock(boolean callerHasLock) {
		this.callerHasLock = callerHasLock;
	}
	public int getSupportedFunctions()
	{
		return functionsSupported;
	}
	public boolean isHardenedFreezeSupported()
	{
		// Tests bit 31 of the functions word; for example, 0x84000000 reports both hardened freeze
		// and avoid-full-copy as supported.
		return (functionsSupported & FUNCTION_SUPPORTED_HARDENED_FREEZE) != 0;
	}
	public boolean isAvoidFullCopySupported()
	{
		return (functionsSupported & FUNCTION_SUPPORTED_AVOID_FULL_COPY) != 0;
	}
	public boolean isHyperSwapDegraded()
	{
		return isHyperSwapDegraded;
	}
	public void setZOSID(ZOSID zosid) {
		this.zosid = zosid;		
	}
	public ZOSID getZOSID() {
		return this.zosid;
	}
	/**
	 * Matches the whole flags word against single constants, so a word with two flags set, such as
	 * 0xC0000000, falls to the default text.
	 */
	private String getSessionStatusFlagsString(int sessionStatusFlags)
	{
		switch (sessionStatusFlags) 
		{
			case ZOSHyperswapResponsePacket.SF_ENABLED: return ZOSHyperswapResponsePacket.SF_ENABLED_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_TERMINATING: return ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_TERMINATING_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NOT_STARTED: return ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NOT_STARTED_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NOT_INIT: return ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NOT_INIT_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NO_CONFIG: return ZOSHyperswapResponsePacket.SF_DISABLED_HSIB_NO_CONFIG_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_API_NOT_STARTED: return ZOSHyperswapResponsePacket.SF_DISABLED_API_NOT_STARTED_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_API_NOT_ACTIVE: return ZOSHyperswapResponsePacket.SF_DISABLED_API_NOT_ACTIVE_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_LOAD_FAIL_CONFIG: return ZOSHyperswapResponsePacket.SF_DISABLED_LOAD_FAIL_CONFIG_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_NO_PPRC_SEC_CON: return ZOSHyperswapResponsePacket.SF_DISABLED_NO_PPRC_SEC_CON_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_LOADING_CONFIG: return ZOSHyperswapResponsePacket.SF_DISABLED_LOADING_CONFIG_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_PURGING_CONFIG: return ZOSHyperswapResponsePacket.SF_DISABLED_PURGING_CONFIG_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_POLICY_API_FAILS: return ZOSHyperswapResponsePacket.SF_DISABLED_POLICY_API_FAILS_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_SESSION_SUSPENDED: return ZOSHyperswapResponsePacket.SF_DISABLED_SESSION_SUSPENDED_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_BY_OPERATOR: return ZOSHyperswapResponsePacket.SF_DISABLED_BY_OPERATOR_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_PPRC_NOT_FULLY_EST: return ZOSHyperswapResponsePacket.SF_DISABLED_PPRC_NOT_FULLY_EST_STR;
			case ZOSHyperswapResponsePacket.SF_DISABLED_COUPLE_DS_IN_CONFIG: return ZOSHyperswapResponsePacket.SF_DISABLED_COUPLE_DS_IN_CONFIG_STR;
			case ZOSHyperswapResponsePacket.SF_UNKNOWN: return ZOSHyperswapResponsePacket.SF_UNKNOWN_STR;
			default: return ZOSHyperswapResponsePacket.SF_NO_STR_DEFINED;
		}
	}
	/**
	 * The request token only matters for the ping response code, where a nonzero token marks the
	 * ping as CSM-initiated; unmatched codes give "???".
	 */
	public String getResponseCodeString(int responseCode, long requestToken)
	{
		switch(responseCode)
		{
		case HSIBConstants.HSRP_RESPONSE_CODE_LOAD_STATUS: return "Load status";
		case HSIBConstants.HSRP_RESPONSE_CODE_SWAP_STATUS: return "Swap status";
		case HSIBConstants.HSRP_RESPONSE_CODE_PURGE_STATUS: return "Purge status";
		case HSIBConstants.HSRP_RESPONSE_CODE_DISABLE: return "HyperSwap Disabled status";
		case HSIBConstants.HSRP_RESPONSE_CODE_ENABLE: return "HyperSwap Enabled status";
		case HSIBConstants.HSRP_RESPONSE_CODE_PING: return "Ping response status";
		case HSIBConstants.HSRP_RESPONSE_CODE_LOAD: return "Load";
		case HSIBConstants.HSRP_RESPONSE_CODE_PING_RESPONSE: return (requestToken != 0 ? "ping response csm initiated" : "ping response ios initiated");
		case HSIBConstants.HSRP_RESPONSE_CODE_LOAD_TEST: return "load test";
		case HSIBConstants.HSRP_RESPONSE_CODE_SUSPEND_STATUS: return "IOS suspend response";
		case HSIBConstants.HSRP_RESPONSE_CODE_LINK_STATUS: return "IOS Link Status";
		case HSIBConstants.HSRP_RESPONSE_CODE_POLICY_UPDATE: return "Policy Update";
		default: return "???";
		}
	}
	/**
	 * Static lookup of request function codes for logging; unmatched codes give "???".
	 */
	public static String getFunctionCodeString(int functionCode)
	{
		switch(functionCode)
		{
		case HSIBConstants.ZOS_LOAD_CONFIGURATION_CODE: return "Load Configuration";
		case HSIBConstants.ZOS_SWAP_CONFIGURATION_CODE: return "Swap Configuration";
		case HSIBConstants.ZOS_PURGE_CONFIGURATION_CODE: return "Purge Configuration";
		case HSIBConstants.ZOS_DISABLE_HYPERSWAP_IN_BASE_CODE: return "Disable HyperSwap";
		case HSIBConstants.ZOS_ENABLE_HYPERSWAP_IN_BASE_CODE: return "Enable HyperSwap";
		case HSIBConstants.ZOS_PING_CODE: return "Ping";
		case HSIBConstants.ZOS_HSIB_GET_DIRECTION: return "Get Direction";
		case HSIBConstants.ZOS_SUSPEND_HYPERSWAP_IN_BASE_CODE: return "IOS Suspend";
		case HSIBConstants.ZOS_FICON_HDS_DISCOVER_QUERY: return "Device Connection Status";
		default: return "???";
		}
	}
}
