package com.ibm.ess.api.client.hyperswap;

import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

/**
 * This class is used to hold path information, from token, to token, SSID, flags and BAD path.
 *
 */
public class HSRPPathElement extends HSRPGenericElement {

	// Detached ned string 
	final static String DETACHED_PATH_NED = "dfsmsned";
	final byte detachedStringAsBytes[] = DETACHED_PATH_NED.getBytes(PropertyReaderUtils.ZOS_CHARSET);

	// Contains the ned
	protected TokenNed tokenNedObject;
	
	// 8 byte union holding the path map and the bad path
	protected byte hsid_union[];
	// Path map, first byte of the union
	protected byte hsid_pathmap[];
	// BAD path that represents the defective paths
	protected byte hsid_badpath[];

	/**
	 * Defaults to false. When true, getFlags and isLssAttached first look for an override in
	 * zosclient.properties.
	 */
	private boolean isUseMockSet = false;
	
	/**
	 * @param hsrp - byte array
	 * @param arrayOffset - offset where the specific token ned starts.
	 * @throws IllegalArgumentException - if byte array hsrp is not the complete object or below the 
	 * offset where the record should start. 
	 */
	public HSRPPathElement(byte[] hsrp, int arrayOffset) throws IllegalArgumentException {
		// A record needs 84 bytes from the offset: 32 from NED + 32 to NED + 4 SSID + 4 skipped +
		// 4 flags + 8 union. A negative offset is also rejected.
		if( (hsrp.length >= arrayOffset+84)  &&  (arrayOffset >= 0) ){
			int localArrayOffset = arrayOffset;

			// From Token
			this.fromTokenNED = new byte [32];
			System.arraycopy(hsrp, localArrayOffset, this.fromTokenNED, 0, this.fromTokenNED.length );
			localArrayOffset += this.fromTokenNED.length;
			// Parsing happens here, so a from NED that cannot be decoded fails the constructor
			// with IllegalArgumentException.
			tokenNedObject = new TokenNed(fromTokenNED);
			
			// To Token
			this.toTokenNED = new byte [32];
			System.arraycopy(hsrp, localArrayOffset, this.toTokenNED, 0, this.toTokenNED.length );
			localArrayOffset += this.toTokenNED.length;
			
			// The SSID is a 4-byte integer at offset+64.
			this.ssidName = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;
			
			// Skip 4 bytes
			localArrayOffset += 4;
			
			// Flags are at offset+72, after the 4 skipped bytes.
			this.flags = ZOSHyperswapResponsePacket.getIntegerFromPortionOfByteArray(hsrp, localArrayOffset);
			localArrayOffset += 4;			

			// The union overlays the path map and the bad path, so the offset is not advanced
			hsid_union = new byte[8];
			// The union spans offset+76 to offset+83. Its first byte is the path map and its
			// second is the bad path.
			System.arraycopy(hsrp, localArrayOffset, hsid_union, 0, hsid_union.length);
			
			// Path map
			hsid_pathmap = new byte[1];
			System.arraycopy(hsrp, localArrayOffset, hsid_pathmap, 0, hsid_pathmap.length);
			localArrayOffset += hsid_pathmap.length;

			// BAD path with one byte
			hsid_badpath = new byte[1];
			System.arraycopy(hsrp, localArrayOffset, hsid_badpath, 0, hsid_badpath.length);
			localArrayOffset += hsid_pathmap.length;
						
		} else {
			throw new IllegalArgumentException("Invalid Array Index. " + hsrp.length );
		}
	} // HSRPPathElement


	/**
	 * Returns the flags, or an override from zosclient.properties when the mock is in use.
	 */
	@Override
	public int getFlags() {
		final String METHOD = "getFlags()";

		// The key is the prefix plus the from NED as a byte string. If the file or key is missing,
		// the parsed flags are returned.
		if(isUseMockSet){
			final String key = "com.ibm.ess.api.client.zos.Return190FlagFor." + ByteArrayConverter.buildByteArrayString(this.fromTokenNED);
			final Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
			if( null != props   &&    props.containsKey(key) ){
				int value = PropertyReaderUtils.getProp(props, key, 0);
				Logger.debug(this, METHOD, "overriding return " + value);
				return value;
			}
		}
		// Return the default flags.  - Subclasses may override
		return flags;
	} // getFlags()


	/**
	 * Returns "0x----" unless the flags are exactly 0x80000000 and the union check passes. Then
	 * the single bad-path byte is decoded in the z/OS charset.
	 */
	public String getDetachedPaths() {
		final String METHOD = "getDetachedPaths";
		String defaultPath = new String("0x----");
		
		Logger.debug(this, METHOD, "flags " + this.getFlags());

		int hsidPathInt = hsid_union[1] & 0xFF;
		if(this.getFlags() == 0x80000000 && hsidPathInt > 0){
			String paths = new String(hsid_badpath,PropertyReaderUtils.ZOS_CHARSET);
			return paths;
		}
		
		return defaultPath;
	} // getDetachedPaths


	/**
	 * Method to check if the LSS is Attached or Detached
	 * @return true or false 
	 */
	public boolean isLssAttached() {
		final String METHOD = "isLSSAttached";
		
		if(isUseMockSet){
			Logger.debug(this, METHOD, "token ned " + ByteArrayConverter.buildByteArrayString(this.fromTokenNED));
			final String key = "com.ibm.ess.api.client.zos.ReturnIsLSSAttached." + ByteArrayConverter.buildByteArrayString(this.fromTokenNED);
			final Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
			if( null != props   &&    props.containsKey(key) ){
				boolean value = PropertyReaderUtils.getProp(props, key, true);
				Logger.debug(this, METHOD, "overriding return " + value);
				return value;
			}
		}

		// Not attached when the high flag bit is on or the NED is a detached NED
		boolean isLSSConnected = true;
		try {
			// Tests the parsed flags field, not getFlags(), so the Return190FlagFor override does
			// not change this result. If decoding fails, the exception is logged and the LSS is
			// reported as attached.
			if ( ((0x80000000 & this.flags) != 0) || tokenNedObject.isDetachedNedFound(this.fromTokenNED)  ) {
				Logger.debug(this, METHOD, "LSS not accessible " + Arrays.toString((ByteArrayConverter.buildByteArrayFromInteger(this.getFlags()))));
				isLSSConnected = false;			
			}
		} catch (UnsupportedEncodingException e) {
			Logger.exception(this, METHOD, e);
		}
		
		return isLSSConnected;
	}


	public TokenNed getTokenNedObject() {
		return tokenNedObject;
	}


	public void setUseMock( boolean useMock ){
		this.isUseMockSet = useMock;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("From Token NED = ").append(byteArrayToHexArray(fromTokenNED, fromTokenNED.length));
		sb.append(", To Token NED = ").append(byteArrayToHexArray(toTokenNED, toTokenNED.length));
		sb.append(", SSID Name = ").append(Integer.toHexString(ssidName));
		sb.append(", Flags = ").append(Integer.toHexString(flags));
		sb.append(", Path map = ").append(Arrays.toString(hsid_pathmap));
		sb.append(", Bad Path = ").append(Arrays.toString(hsid_badpath));
		if (this.swapArray != null) {
			sb.append(", swapArray = ").append(this.swapArray.size());
		}
		return sb.toString();
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only the from NED. Two elements with the same from NED are equal
		// whatever their to NED, SSID or flags.
		result = prime * result + Arrays.hashCode(fromTokenNED);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HSRPPathElement other = (HSRPPathElement) obj;
		if (!Arrays.equals(fromTokenNED, other.fromTokenNED))
			return false;
		return true;
	}


	/*
	 * Embedded Class for TokenNED - info
	 */
	public class TokenNed {

		private String elementID = "";

		private String deviceType = "";
		private String boxName = "";
		private String lssHexName   = "00";
		private String ccaHexName   = "00";
		private int lss = 0X0000; 
		private int cca = 0X0000; 
		private String sequenceNumber;
		private boolean containsDFSMSNEDStr = false;

		/**
		 * @param tokenNed token ned to parse
		 * @throws IllegalArgumentException 
		 */
		public TokenNed(byte [] tokenNed) {
			parseFromTokenNed(tokenNed);
		}

		/**
		 * @param tokenNed token ned to parse
		 * @throws IllegalArgumentException thrown when object element sizes are incorrect sized or 
		 * unsupported Encoding is thrown.
		 */
		public void parseFromTokenNed(byte [] tokenNed) {

			// Every NED must be exactly 32 bytes. The offsets below rely on it.
			if(tokenNed.length != 32) {throw new IllegalArgumentException("NED parameter is incorrect length");}

			// deviceType - byte[6]
			byte[] deviceTypeBytes = new byte[6];
			byte[] sequenceNumberBytes = new byte[12];
			// Default device type. Only a detached NED keeps it, because the normal layout
			// overwrites it.
			this.deviceType = "2107";
			try
			{	
				if( !isDetachedNedFound(tokenNed) ) {
					// Normal NED layout: device type in bytes 4-9, sequence number in bytes 18-29,
					// LSS in byte 30, CCA in byte 31.
					System.arraycopy(tokenNed, 4, deviceTypeBytes, 0, deviceTypeBytes.length );
					this.deviceType = (removeLeadingZeroes(new String(deviceTypeBytes, HSIBConstants.EBCDIC_ENCODING)));
					System.arraycopy(tokenNed, 18, sequenceNumberBytes, 0, sequenceNumberBytes.length );
					// All leading zeros are trimmed and the result is padded back to at least 5
					// digits. For example, "000000000123" becomes "00123", and an all-zero field
					// becomes "00000".
					this.sequenceNumber = removeLeadingZeroes( new String(sequenceNumberBytes, HSIBConstants.EBCDIC_ENCODING) );
					// Pad the sequence number to at least 5 digits
					while(sequenceNumber.length() < 5) {sequenceNumber = "0"+sequenceNumber;}
					
					// set the lss
					this.lss = ByteArrayConverter.convertByteToInt(tokenNed[30]);

					// Two upper-case hex digits, for example LSS 10 gives "0A".
					this.lssHexName= String.format("%02X",this.lss);
					
					// set the cca
					this.cca = ByteArrayConverter.convertByteToInt(tokenNed[31]);

					this.ccaHexName= String.format("%02X",this.cca);
					containsDFSMSNEDStr = false;
				} else {
					// In this case we only have sequence number...
					sequenceNumberBytes = new byte[5];

					// Detached NED layout: a 5-byte sequence number at bytes 3-7, used without
					// trimming or padding, and the LSS in byte 29. CCA stays 0, so ccaHexName
					// stays "00".
					System.arraycopy(tokenNed, 3, sequenceNumberBytes, 0, sequenceNumberBytes.length );
					this.sequenceNumber =  new String( sequenceNumberBytes, HSIBConstants.EBCDIC_ENCODING);

					// set the lss
					this.lss = ByteArrayConverter.convertByteToInt(tokenNed[29]);

					this.lssHexName= String.format("%02X",this.lss);
					// Detached array not have cca
					containsDFSMSNEDStr = true;
				}

			}catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Encoding is unsupported on this system.");
			}

			this.boxName = this.deviceType +"."+this.sequenceNumber;
			// For example, device "2107", sequence "12345", LSS 0x0A and CCA 0x1F give box
			// "2107.12345" and element ID "2107.123450A1F".
			this.elementID = this.boxName + this.lssHexName + this.ccaHexName;


		}


		
		/**
		 * Return the Box name.
		 * @return
		 */
		public String getBoxName() {
			return this.boxName;
		}


		/**
		 * @return the lss
		 */
		public int getLss() {
			return this.lss;
		}


		/**
		 * @return the cca
		 */
		public int getCca() {
			return this.cca;
		}


		/**
		 * @return the elementID
		 */
		public String getElementID() {
			return elementID;
		}
		
		public boolean isDetachedNEDStr() {
			return this.containsDFSMSNEDStr;
		}
		
		/**
		 * Decodes the 8 bytes at positions 8-15 as Cp1047 and compares them with "dfsmsned".
		 * Throws IllegalArgumentException unless the NED is 32 bytes.
		 */
		public boolean isDetachedNedFound(final byte[] ned ) throws UnsupportedEncodingException {
			final String METHOD = "isDetachedNedFound";
			if(ned.length != 32) { throw new IllegalArgumentException("NED parameter is incorrect length");}
			final byte[] tester = new byte[DETACHED_PATH_NED.length()];
			System.arraycopy(ned, 8, tester, 0, tester.length );
			final String detachedNED = new String(tester, HSIBConstants.EBCDIC_ENCODING);
			if (detachedNED.equals(DETACHED_PATH_NED)) {
				Logger.debug(this, METHOD, "Detached NED found.");
				return true;
			}
			return false;
		}
		
		/**
		 * Converts a string that represents a hex array into a byte array
		 */
		private byte[] hexStringToByteArray(String s) {
		    // Expects an even number of hex digits. With an odd length, charAt(i+1) throws on the
		    // last pair.
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}
		
		/**
		 * Remove leading zeroes from the string
		 * @param string
		 * @return
		 */
		private String removeLeadingZeroes(String string) {
			// Strips every leading '0', so "000" becomes the empty string.
			while (string.startsWith("0") && string.length() >= 1) {
				string = string.substring(1);
			}
			return string;
		}
	} // Embedded TokenNed Class
}
