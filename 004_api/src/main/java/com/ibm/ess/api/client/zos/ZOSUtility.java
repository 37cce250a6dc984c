package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * This class defines and encapsulates static utility functions which are useful in various scenarios within the
 * API for z/OS.
 */
public class ZOSUtility implements ZOSSDMConstants {
	public static final String Z_OS_VERSION_NAME = "z/OS";
	public static final String CLASS_NAME = "ZOSUtility";
	// since EBCDIC is the same base protocol everywhere, just use IBM-1047 which is EBCDIC with new line control codes instead of IBM-37 true EBCDIC
	public static final String EBCDIC_ENCODING = "Cp1047";
	
	private static String ZOS_HOSTNAME = null;

	/**
	 * Matched exactly and case-sensitively against the os.name system property.
	 */
	public static final boolean isOperatingSystemzOS() {
		return Z_OS_VERSION_NAME.equals(System.getProperty("os.name"));
	}
	
	/**
	 * Strips only leading '0' characters: "0100" gives "100", an all-zero string gives "", and
	 * null gives null.
	 */
	public static String removeLeadingZeroes(String originalString) {
		if ( originalString == null )
			return originalString;
		
		String returnString = "";
		boolean foundNonZero = false;
		for ( int i = 0;  i < originalString.length(); i++ ) {
			char c = originalString.charAt(i);
			if ( c != '0' ) foundNonZero = true;
			if ( foundNonZero ) {
				returnString += c;
			}
		}
		return returnString;
	}

	/**
	 * Keeps the last length characters: ("123456", 4) gives "3456". A string no longer than length
	 * comes back whole; a negative length throws StringIndexOutOfBoundsException.
	 */
	public static String shortenToLength(String originalString, int length) {
		if ( originalString == null )
			return originalString;
		
		if ( originalString.length() < length )
			return originalString;
		
		String returnString = originalString.substring(originalString.length() - length);
		return returnString;
	}
	
	/**
	 * Prints bytes in index order, dropping zero bytes from the end, with a space before each byte
	 * whose index is a positive multiple of 4. Six bytes of 0x11 give "0x11111111 1111", and an
	 * all-zero buffer gives "0x". A prtlen above the buffer length is clamped to it.
	 */
	public static String buildHexTraceStringNoTrailingZeroes(int prtlen, byte[] prtbuf) {
		StringBuffer info = new StringBuffer("0x");
		StringBuffer number = new StringBuffer("");
		String hexDigits = "0123456789ABCDEF";
		//We will drop leading zeroes to keep our logs as small as possible
		boolean nonZero = false;
		
		if (prtlen > prtbuf.length) {
			prtlen = prtbuf.length;
		}
		for (int j = (prtlen - 1); j >= 0; j--) {
			if (prtbuf[j] != 0) {
				nonZero = true;
			}
			
			if (nonZero) {
				byte tensdigit = (byte)((prtbuf[j] & 0xf0) >> 4);
				byte onesdigit = (byte)(prtbuf[j] % 16);
				// Java bytes are signed, so % 16 can be negative: 0xAB is -85, -85 % 16 is -5, and
				// adding 16 gives 11, printed as "B".
				if (onesdigit < 0) {
					onesdigit += 16;
				}
				
				number = new StringBuffer().append(hexDigits.charAt(tensdigit)).append(hexDigits.charAt(onesdigit)).append(number);
				if ((j % 4 == 0) && (j > 0)) {
					number = new StringBuffer(" ").append(number);
				}
			}
		}
		info = info.append(number);
		
		return info.toString();
	}
	
	/**
	 * This method will attempt to retrieve the hostname of the system it is running on.
	 * If unable to retrieve a valid hostname "localhost" is returned.
	 * The hostname found is cached for later calls.
	 * 
	 * @return - String hostname if able to retrieve one, "localhost" otherwise.
	 */
	public static String getLocalHostname() {
		final String METHOD_NAME = "getLocalHostname";
		
		// Has our local hostname already been found?
		if (ZOS_HOSTNAME != null) {
			return ZOS_HOSTNAME;
		}
		
		// Will default to localhost if we are unable to find our hostname.
		String hostname = "localhost";
		try {
		    Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
		    while (nics.hasMoreElements()) {
		        NetworkInterface nic = nics.nextElement();
		        Enumeration<InetAddress> addresses = nic.getInetAddresses();
		        while (addresses.hasMoreElements()) {
		            InetAddress address = addresses.nextElement();
		            // Every qualifying address overwrites hostname, so the last one across all
		            // interfaces wins.
		            if (!address.isAnyLocalAddress() && !address.isLinkLocalAddress()
				            && !address.isLoopbackAddress()) {
		    			
		    			// This is our NIC we will use. Get the canonical hostname of this address.
		    			hostname = address.getCanonicalHostName();
		            }
		        }
		    }
		} catch (SocketException e) {
		    Logger.exception(CLASS_NAME, METHOD_NAME, e);
		}
		// Caches the "localhost" fallback too, so a failed lookup is not retried.
		ZOS_HOSTNAME = hostname;
		return hostname;
	}
	
	/**
	 * issueDiagnosticRequest - This will issue a diagnostic request to SDM
	 * and log the return value and the 4096 byte response buffer.
	 * This will not disconnect.
	 * 
	 */
	public static void issueDiagnosticRequest(IZOSCCWPipeWrapper wrapper) {
		final String METHOD_NAME = "issueDiagnosticRequest";

		byte[] array = new byte[4096];
		int retVal = wrapper.sendzOSCommand(FC_DIAG_REQUEST, array.length, array);

		Logger.debug(CLASS_NAME, METHOD_NAME, "return value = " + retVal + ", array:" + buildHexTraceStringNoTrailingZeroes(array.length, array));
	}
	
	public static boolean isConnectedTozOS(ZOSID id) {
		IZOSConnectionMonitor cm = ZOSConnectionManager.findConnectionByID(id);
		if (null == cm) { return false; } // if we can't find the connection, we don't know about it...which means we aren't connected
		return cm.isConnected();
	}
	
	public static boolean isConnectedTozOS(IZOSConnectionMonitor cm) {
		if (null == cm) { return false; } // if we can't find the connection, we don't know about it...which means we aren't connected
		return cm.isConnected();
	}
	
	/**
	 * An empty connection list gives false.
	 */
	public static boolean isAnyConnectedTozOS() {
		for (IZOSConnectionMonitor cm : ZOSConnectionManager.getAll()) {
			// at least one connected
			if (cm.isConnected()) { return true; }
		}
		return false;
	}
}
