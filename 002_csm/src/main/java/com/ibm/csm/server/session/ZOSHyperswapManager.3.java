package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * Shared by all instances; see getAndIncRequestCount.
	 */
	private static long						requestCount	= 1L;
	private final ZOSShortNameMap		shortNameMap			= new ZOSShortNameMap();

    
	/**
	 * The 48-byte header holds a 24-byte Cp1047 eye-catcher, a byte set to 1, 3 pad bytes, the
	 * array size in bytes at offset 28, 4 pad bytes, the entry count at offset 36 and 8 reserved
	 * bytes at offset 40. For 3 pairs the size is 276 and the count is 3.
	 */
	private byte[] getSwapArrayHeader(List<Pair> pairs) throws UnsupportedEncodingException {
    	final byte[] loadStruct = new byte[48];	// large enough to build the create/load struct
    	int arrayOffset = 0;
    	final byte [] swapHeader = "HyperSwap Swap Array    ".getBytes("Cp1047");
    	assert swapHeader.length == 24;
        System.arraycopy(swapHeader, 0, loadStruct, arrayOffset, swapHeader.length);
    	arrayOffset+=swapHeader.length;

    	loadStruct[arrayOffset] = 1;
    	arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	// Must match the 92-byte entry built by getSwapArray.
    	byte [] swapSize = ByteArrayConverter.buildByteArrayFromInteger(pairs.size() * 92);
    	assert swapSize.length == 4;
        System.arraycopy(swapSize, 0, loadStruct, arrayOffset, swapSize.length);
    	arrayOffset+=swapSize.length;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	loadStruct[arrayOffset] = 0; // pad
		arrayOffset++;

    	byte [] swapCount = ByteArrayConverter.buildByteArrayFromInteger(pairs.size());
    	assert swapCount.length == 4;
        System.arraycopy(swapCount, 0, loadStruct, arrayOffset, swapCount.length);
    	arrayOffset+=swapCount.length;

		long reserved = 0L;
    	byte [] reservedBytes = ByteArrayConverter.buildByteArrayFromLong(reserved);
    	assert reservedBytes.length == 8;
        System.arraycopy(reservedBytes, 0, loadStruct, arrayOffset, reservedBytes.length);
    	arrayOffset+=reservedBytes.length;

		return loadStruct;
    }

    /**
     * Builds one 92-byte entry per pair: four zero ints (16 bytes), the source and target SSID (2
     * bytes each), a zero offset (4), the source and target NED (32 each) and a reserved int (4).
     * With direction false, each pair's target is written as the source.
     */
    private byte[] getSwapArray(List<Pair> pairs, boolean direction) throws UnsupportedEncodingException, VolumeBuildException 
    {

        // swap array struct is 92 bytes each...
    	
    	byte[]						array = new byte[92 * pairs.size()];
    	int 							arrayOffset = 0;
        Iterator<Pair>	itr = pairs.iterator();
        while (itr.hasNext()) {
            ESSVolumeIdentification source = null;
            ESSVolumeIdentification target = null;            
            
            Pair pair = itr.next();
    		if (direction) {
    			source = new ESSVolumeIdentification(pair.getSourceID());
    			target = new ESSVolumeIdentification(pair.getTargetID());
    		} else {
    			source = new ESSVolumeIdentification(pair.getTargetID());
    			target = new ESSVolumeIdentification(pair.getSourceID());
    		}
    		// An SSID of -1 means it is not yet known. It is derived from the box name and LSS
    		// before it is written.
    		if (source.getSsid() == -1) {
    		   	source.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(source.getBoxName(), source.getLss()));
    		}
    		if (target.getSsid() == -1) {
    	    	 target.setSsid(ESSElementCreator.getSSIDFromBoxNameAndLSS(target.getBoxName(), target.getLss()));
    		}
    		byte[] stepNum = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepNum.length == 4;
            System.arraycopy(stepNum, 0, array, arrayOffset, stepNum.length);
        	arrayOffset+=stepNum.length;
    		byte[] stepReturnCode = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepReturnCode.length == 4;
            System.arraycopy(stepReturnCode, 0, array, arrayOffset, stepReturnCode.length);
        	arrayOffset+=stepReturnCode.length;
    		byte[] stepReasonCode = ByteArrayConverter.buildByteArrayFromInteger(0);
    		assert stepReasonCode.length == 4;
            System.arraycopy(stepReasonCode, 0, array, arrayOffset, stepReasonCode.length);
        	arrayOffset+=stepReasonCode.length;
            byte[] flags = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert flags.length == 4;
            System.arraycopy(flags, 0, array, arrayOffset, flags.length);
            arrayOffset+=flags.length;
            
            byte[] srcSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(source.getSsid());
            byte[] tgtSsidName = ByteArrayConverter.buildTwoByteArrayFromInteger(target.getSsid());
        
    		assert srcSsidName.length == 2;
    		assert tgtSsidName.length == 2;
            System.arraycopy(srcSsidName, 0, array, arrayOffset, srcSsidName.length);	//2 bytes
        	arrayOffset+=srcSsidName.length;
            System.arraycopy(tgtSsidName, 0, array, arrayOffset, tgtSsidName.length);	//2 bytes
        	arrayOffset+=tgtSsidName.length;  
                    
            // additional offset...currently always zero
            final byte[] offsetBytes = ByteArrayConverter.buildByteArrayFromInteger(0);
            assert offsetBytes.length == 4;
            System.arraycopy(offsetBytes, 0, array, arrayOffset, offsetBytes.length);
        	arrayOffset+=offsetBytes.length;  
            
            byte[] fromNED = buildNED(source);
        	assert fromNED.length == 32;
            System.arraycopy(fromNED, 0, array, arrayOffset, fromNED.length);
        	arrayOffset+=fromNED.length;

            byte[] toNED = buildNED(target);
        	assert toNED.length == 32;
            System.arraycopy(toNED, 0, array, arrayOffset, toNED.length);
        	arrayOffset+=toNED.length;

            int reserved = 0;
    		byte[] reservedBytes = ByteArrayConverter.buildByteArrayFromInteger(reserved);
    		assert reservedBytes.length == 4;
            System.arraycopy(reservedBytes, 0, array, arrayOffset, reservedBytes.length);
        	arrayOffset+=reservedBytes.length;  

        }

        return array;
    }

    // orders pairs by their source ID
    private class TokenCreatorPairComparator implements Comparator<Pair>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Pair pair1, Pair pair2) {
            return pair1.getSourceID().compareTo(pair2.getSourceID());
        }
    }
    
    /**
     * The token is two ints: the number of copy sets and a hash over "source:target" strings plus
     * the policy bits. Both list order and direction change the hash, because "A:B" and "B:A" hash
     * differently.
     */
    private byte[] buildConfigurationToken(List<Pair> copysets, String sessionName, boolean sessionDirection, String sequenceName, boolean isUserDefinedCGName) {
        final String METHOD = "buildConfigurationToken";
         
        int hashCode = 1;
        int prime = 31;
        
        // Sorts the caller's list in place.
        if (isUserDefinedCGName) {
            // Sort the list so the token does not depend on the order of the copy sets
            Collections.sort(copysets, new TokenCreatorPairComparator());
        }
    
        Iterator<Pair>	itr = copysets.iterator();
        while (itr.hasNext()) {
            Pair pair = itr.next();
            String sourceVol = null;
            String targetVol = null;
            if (sessionDirection) {
                sourceVol = pair.getSourceID();
                targetVol = pair.getTargetID();
            } else {
                sourceVol = pair.getTargetID();
                targetVol = pair.getSourceID();
            }
            String thePair = sourceVol + ":" + targetVol;
            hashCode = prime * hashCode + thePair.hashCode();
        }
        
        byte policyBits = 0;
        // An empty session name skips the policy lookup and hashes as policy 0.
        if (!sessionName.equals("")) {
        	policyBits = getPolicyBits(sessionName, sequenceName);
        }
        
        hashCode = prime * hashCode + policyBits;
        final int[] arr = { copysets.size(), hashCode };
        Log.debug(this, METHOD, "hashCode: " + hashCode);
        return ByteArrayConverter.buildByteArrayFromIntArray(arr);
    }
    
    /**
     * Matches the result for an empty copy-set list with policy 0 (second int 31 * 1 + 0 = 31),
     * except that the count is replaced by a random int. The Random is seeded from the clock, so
     * calls within the same millisecond return the same value.
     */
    private byte[] buildEmptyConfigurationToken() {
        
        int hashCode = 1;
        int prime = 31;
        byte policyBits = 0;
        int random = new Random(System.currentTimeMillis()).nextInt();
        hashCode = prime * hashCode + policyBits;
        final int[] arr = { random, hashCode };
        return ByteArrayConverter.buildByteArrayFromIntArray(arr);
    }
    	
    // like buildNED, but without the CCA
    private byte[] buildTokenNED(ESSVolumeIdentification id) throws UnsupportedEncodingException {

        byte[] retArray = new byte[32]; // Need 32 bytes. Fill it in, if known.
        int arrayOffset = 0;
        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = 0;
        }
        
        // Set Box Name
        String box = id.getBoxName().substring(0,Math.min(24,id.getBoxName().length()));
        final String[] splitResult = box.split("[.]"); 
        // The box name layouts match buildNED for bytes 0-29.
        if (splitResult.length !=2) {
        	Log.info(this, "buildTokenNED", "Unexpected Box Name" + box);
            while (box.length() < 24) {
               box = " " + box;
            }
            byte[] bbox = box.getBytes("Cp1047");
            assert box.length() == 24;
            System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
    		arrayOffset+=bbox.length;
    		
            byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
            assert ssid.length == 4;
            System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
        	arrayOffset+=ssid.length;

        	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
    		assert lss.length == 2;
            System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
        	arrayOffset+=lss.length;
        	
        } else {

	    	// box name with exactly one dot: skip the first 3 bytes
	    	arrayOffset+=3;
	   
	        // Set Box Name from the part after the dot
	        box = splitResult[1];
	        // The part after the dot must be 5 characters, because the offset moves by 5 whatever
	        // its length.
	        byte[] bbox = box.getBytes("Cp1047");
	        assert box.length() == 5;
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset+=5;
			
	    	// skip 16 bytes
	    	arrayOffset+=16;
	    
	        byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
	        assert ssid.length == 4;
	        System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
	        arrayOffset+=ssid.length;
	
	    	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
	        assert lss.length == 2;
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset+=lss.length;
	    }

        return retArray;
    }

    
    private byte[] buildNED(ESSVolumeIdentification id) throws UnsupportedEncodingException {

        byte[] retArray = new byte[32]; // Need 32 bytes. Fill it in, if known.
        int arrayOffset = 0;
        for (int i = 0; i < retArray.length; i++) {
            retArray[i] = 0;
        }
        
        // Set Box Name
        String box = id.getBoxName().substring(0,Math.min(24,id.getBoxName().length()));
        final String[] splitResult = box.split("[.]"); 
        // String.split drops trailing empty parts, so "X.Y." also takes the one-dot branch.
        if (splitResult.length !=2) {
        	Log.info(this, "buildNED", "Unexpected Box Name" + box);
            // In this branch the box name is right-aligned in 24 blanks at bytes 0-23, with the
            // SSID at 24-27, the LSS at 28-29 and the CCA at 30-31.
            while (box.length() < 24) {
               box = " " + box;
            }
            byte[] bbox = box.getBytes("Cp1047");
            assert box.length() == 24;
            System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
    		arrayOffset+=bbox.length;
    		
            byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
            assert ssid.length == 4;
            System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
        	arrayOffset+=ssid.length;

        	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
    		assert lss.length == 2;
            System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
        	arrayOffset+=lss.length;
        	
            byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getVolumeID());
            assert cca.length == 2;
            System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
        	arrayOffset+=cca.length;
        	
        } else {

	    	// box name with exactly one dot: skip the first 3 bytes
	    	arrayOffset+=3;
	   
	        // Set Box Name from the part after the dot
	        box = splitResult[1];
	        // In the one-dot branch bytes 0-2 stay zero, the part after the dot fills bytes 3-7
	        // and bytes 8-23 stay zero. The SSID, LSS and CCA then sit at the same offsets as in
	        // the other branch. That part must be 5 characters, because the offset moves by 5
	        // whatever its length.
	        byte[] bbox = box.getBytes("Cp1047");
	        assert box.length() == 5;
	        System.arraycopy(bbox, 0, retArray, arrayOffset, bbox.length);
			arrayOffset+=5;
			
	    	// skip 16 bytes
	    	arrayOffset+=16;
	    
	        byte[] ssid = ByteArrayConverter.buildByteArrayFromInteger(id.getSsid());
	        assert ssid.length == 4;
	        System.arraycopy(ssid, 0, retArray, arrayOffset, ssid.length);
	        arrayOffset+=ssid.length;
	
	    	byte[] lss = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getLss());
	        assert lss.length == 2;
	        System.arraycopy(lss, 0, retArray, arrayOffset, lss.length);
			arrayOffset+=lss.length;
	    	
	        // Set CCA
	        byte[] cca = ByteArrayConverter.buildTwoByteArrayFromInteger(id.getVolumeID());
	        assert cca.length == 2;
	        System.arraycopy(cca, 0, retArray, arrayOffset, cca.length);
	    	arrayOffset+=cca.length;
	    	
	    }

        return retArray;
    }
    
	protected String getSessionShortName(java.lang.String sessionName, String sequenceName, boolean useOldHSConfigName) {
		return getSessionShortName(sessionName, sequenceName, useOldHSConfigName, null, false);		
	}
	
    /**
     * Returns the mapped name if one exists. Old-style or user-defined CG names use the
     * 16-character scheme. Otherwise the name is a 12-character session part plus up to 4 sequence
     * characters. Throws RuntimeException when no unique name can be found.
     */
    protected String getSessionShortName(String sessionName, String sequenceName, boolean useOldHSConfigName, String iosSessionName, boolean isUserDefinedCGName) {
        final String METHOD = "getSessionShortName";
        Log.debug(this, METHOD, "sessionName "+ sessionName + " use old config load name? " + useOldHSConfigName + " iosSessionName " + iosSessionName + " isUserDefinedCGName: " +isUserDefinedCGName);
        // The map is keyed by sessionName, but the text of the short name is built from
        // iosSessionName when one is given.
        if (iosSessionName == null) {
        	iosSessionName = sessionName;
        }
        if (useOldHSConfigName || isUserDefinedCGName) {
            return getSessionShortNamePre522(sessionName, iosSessionName, isUserDefinedCGName, sequenceName);
        }
        // All reads and writes of shortNameMap happen under this lock, so checking for a free name
        // and storing it act as one step.
        synchronized (shortNameMap) {

            if (shortNameMap.containsSessionName(sessionName, sequenceName)) {
                String returnName = shortNameMap.getShortName(sessionName, sequenceName);
                Log.debug(this, METHOD, "returning name in map: " + returnName);
                return returnName;
            }

            //Build a default session short name from the upper-cased session name,
            //padded with '_' to 12 chars.
        	String abbreviatedSessionName = iosSessionName.toUpperCase();
            String abbreviatedSequenceName = sequenceName;

        	while (abbreviatedSessionName.length() < 12) {
        		abbreviatedSessionName = abbreviatedSessionName + "_";
        	}
            
            //If the session name is longer than 12 chars, use the first six chars,
            //the string '..', and the last four chars.
            if  (iosSessionName.length() > 12) {
                abbreviatedSessionName = iosSessionName.toUpperCase().substring(0, 6) + ".."
                        + iosSessionName.toUpperCase().substring(iosSessionName.length() - 4);
                Log.debug(this, METHOD, "Session name too long...abbreviated session name to: " + abbreviatedSessionName);
            }
            
            //A sequence name longer than 4 chars keeps its first two and last two chars.
            if (sequenceName.length() > 4) {
            	abbreviatedSequenceName = sequenceName.substring(0, 2)
            			+ sequenceName.substring(sequenceName.length() - 2);
            	
            }
            // Only the session part has its spaces turned into underscores.
            String sessionShortName = abbreviatedSessionName.replaceAll(" ", "_") + abbreviatedSequenceName;
            Log.debug(this, METHOD, "short name after replacing spaces " + sessionShortName);
            
            int i = 0;
            int maxUniqueKeys = 256;
            String helper;
            // Writes upper-case hex "0" to "FF" over the end of the 12-character session part and
            // keeps the sequence part. For example, "PROD________" with sequence "S1" becomes
            // "PROD_______0S1", then "PROD_______1S1". After 256 tries the name is rejected below.
            while  (shortNameMap.containsSessionShortName(sessionShortName) && i < 256) {
                helper = Integer.toHexString(i).toUpperCase();
                sessionShortName = abbreviatedSessionName.substring(0, abbreviatedSessionName.length()-helper.length())+helper + abbreviatedSequenceName;
                i++;
            }
            
            if ((shortNameMap.containsSessionShortName(sessionShortName))) {
                throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
            }
            shortNameMap.put(sessionName, sequenceName, sessionShortName);
            Log.debug(this, METHOD, "sessionShortName " + sessionShortName);
            return sessionShortName;
        }
    }

    private String getSessionShortNamePre522(String sessionName, String iosSessionName, boolean isUserDefinedCGName, String sequenceName) {
		final String METHOD = "getSessionShortNamePre522";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " iosSessionName: " + iosSessionName + " isUserDefinedCGName: " + isUserDefinedCGName + " sequenceName: " + sequenceName);
		
		final String local_filler = " ";
		final int SESSION_SHORT_NAME_LENGTH_LOCAL = 16;

		synchronized (shortNameMap) {

			// Do we already have a shortName mapping to this sessionName?

			if (shortNameMap.containsSessionName(sessionName, sequenceName)) {

				// Looks the short name up by session name alone, then stores it again under this
				// session and sequence.
				String sessSortname = shortNameMap.getShortName(sessionName);

				if (sessSortname != null) {
					shortNameMap.put(sessionName, sequenceName, sessSortname.toString());
					Log.exit(this, METHOD, "shortName: " + sessSortname);
					return sessSortname;
				}
			}

			// Pad the iosSessionName with blanks to 16 chars.
			// NOTE: we don't know if this name will be unique yet!

			StringBuilder shortName = new StringBuilder();
			shortName.append(iosSessionName);
			while (shortName.length() < SESSION_SHORT_NAME_LENGTH_LOCAL) {
				shortName.append(local_filler);
			}
            Log.trace(this, METHOD, "shortName length before abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() +"|");
            // If the iosSessionName is longer than 16 chars, use its first ten chars,
            // the string '..', and its chars 12 to 15.
            if  (shortName.length() > SESSION_SHORT_NAME_LENGTH_LOCAL) {
                shortName = new StringBuilder();
                shortName.append(iosSessionName.substring(0, SESSION_SHORT_NAME_LENGTH_LOCAL-6));
                shortName.append("..");
                shortName.append(iosSessionName.substring((SESSION_SHORT_NAME_LENGTH_LOCAL-4), SESSION_SHORT_NAME_LENGTH_LOCAL));
            }
            
            Log.trace(this, METHOD, "shortName length after abbrev code: " + shortName.length() + " shortName: |" + shortName.toString() + "|");

			// User-defined CG names skip the uniqueness check, so several sessions can share one
			// short name on this path.
			if (!isUserDefinedCGName) {

				// First, check to see if there is already an entry in the
				// map for the existing shortName
				assert shortName.length() == SESSION_SHORT_NAME_LENGTH_LOCAL;

				if (shortNameMap.containsSessionShortName(shortName.toString())) {

					Log.trace(this, METHOD, "shortNametoSessionNameMap already has a key for shortName...make it unique");

					// try to make it unique:
					// replace the last i chars of the short name with a
					// zero-padded hex counter, for i from 1 to 5, until
					// the name is unique

					boolean exitLoop = false;
					// Widens the hex suffix from 1 to 5 characters and tries 16 values per width:
					// width 1 tries "0" to "f", width 2 tries "10" to "1f", width 3 tries "020" to
					// "02f". That is at most 80 candidates, in lower case. Once a free name is
					// found, exitLoop ends the inner loop and the collision test ends the outer
					// one.
					for (int i = 1; i < 6 && shortNameMap.containsSessionShortName(shortName.toString()); ++i) {
						for (int j = 0; j < 16 && !exitLoop; ++j) {
							String replacement = Long.toHexString(((i - 1) * 16) + j);
							while (replacement.length() < i) {
								replacement = "0" + replacement;
							}
							Log.trace(this, METHOD, "add " + replacement + " to the end of the short name");
							// Overwrites the last i characters, which assumes the name is exactly
							// 16 characters long.
							shortName.replace((16 - (i)), 16, replacement);
							if (!shortNameMap.containsSessionShortName(shortName.toString())) {
								exitLoop = true;
							}
						}
					}

					// No unique name was found
					if (shortNameMap.containsSessionShortName(shortName.toString())) {
						RMLog.log.error(this, METHOD, "Unable to uniquely resolve a short name for session:" + iosSessionName);
						throw new RuntimeException("Unable to uniquely resolve a short name for session:" + iosSessionName);
					}
				}
			}

			// No entry with that short name as a key..so safe! put it in!
			shortNameMap.put(sessionName, sequenceName, shortName.toString());

			Log.exit(this, METHOD, shortName.toString());
			return shortName.toString();
		}
	}

	/**
	 * Returns 1 up to 0xFFFFFFFE and then starts again at 1, so the value fits an unsigned 32-bit
	 * field and is never 0. The counter is static, so all instances share one sequence.
	 */
	protected synchronized long getAndIncRequestCount() {
		requestCount++;
		if (requestCount > 0xFFFFFFFFL) {
			requestCount = 2;
		}
		return requestCount - 1;
	}
    
	/**
	 * Two pairs are equal when both sides have the same box name and SSID. LSS and volume are
	 * ignored, and source and target cannot be swapped. hashCode uses the same four fields, so it
	 * stays consistent with equals.
	 */
	protected static class SSIDPair {
		private ESSVolumeIdentification source;
		private ESSVolumeIdentification target;
		
		private SSIDPair(ESSVolumeIdentification source, ESSVolumeIdentification target) {
			this.source = source;
			this.target = target;
		}
		
		protected ESSVolumeIdentification getSource() {
			return source;
		}
		
		protected ESSVolumeIdentification getTarget() {
			return target;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof SSIDPair) {
				SSIDPair pair = (SSIDPair) o;
				return pair.getSource().getBoxName().equals(source.getBoxName()) &&
						pair.getSource().getSsid() == source.getSsid() &&
						pair.getTarget().getBoxName().equals(target.getBoxName()) &&
						pair.getTarget().getSsid() == target.getSsid();
			} else
				return false;
		}
		
		@Override
		public int hashCode() {
			final StringBuffer code = new StringBuffer("");
			code.append(source.getBoxName());
			code.append(source.getSsid());
			code.append(target.getBoxName());
			code.append(target.getSsid());
			return code.toString().hashCode();
		}
	}


}
