/*
 * Parses a binary header block whose first 32 bytes are checked at construction and whose body
 * holds nested 48-byte records: storage-system entries that point to LSS entries, which point to
 * volume entries, all found by absolute offsets into the same array. Records are parsed on first
 * request and then cached. Storage systems are held in a soft reference guarded by a private lock,
 * while LSS and volume arrays are stored on their parent element under that element's monitor.
 * getESSConfig and getESSConfigNoWWNN walk these records to assemble an ESSConfig tree; the former
 * first obtains a WWNN by querying individual volumes over a short-lived socket handler. A record
 * that lies outside the array or fails to parse leaves a null slot, which the config builders skip
 * and toExtendedString prints as a null marker.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.config.WWNNNNotFoundException;
import com.ibm.ess.api.query.PPRCQueryExtended;
import com.ibm.ess.api.query.PPRCQueryExtendedOptions;
import com.ibm.ess.api.query.PathQuery;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;
import com.ibm.ess.api.query.result.PathInfo;
import com.ibm.ess.api.query.result.PathQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

public class ZOSFDSDHeader {
	/**
	 * Code page used to decode the eyecatcher bytes; getEyecatcher compares the decoded text, not
	 * the raw bytes, against EYECATCHER_VALUE.
	 */
	public static final String EBCDIC_ENCODING = "Cp1047";
	/**
	 * Highest version the constructor accepts; any older version also passes verifyVersion.
	 */
	public static int CURRENT_VERSION = 1;
	/**
	 * Minimum array length the constructor accepts, so reads of the fixed fields at offsets 0 to
	 * 15 stay inside the array.
	 */
	public static final int HEADER_LENGTH = 32;
	
	private static final int EYECATCHER_START = 0;
	private static final String EYECATCHER_VALUE = "FDSD";
	private static final int VERSION_START = 4;
	private static final int SUBPOOL_START = 5;
	private static final int STORSYS_NUMBER_START = 6;
	private static final int STORSYS_NUMBER_LENGTH = 2;
	private static final int STORSYS_ARRAY_OFFSET_START = 8;
	private static final int STORSYS_ARRAY_OFFSET_LENGTH = 4;
	/**
	 * Four-byte field that must equal the full length of the array, header and records together,
	 * or construction fails.
	 */
	public static final int TOTAL_SIZE_FIELD_START = 12;
	public static final int TOTAL_SIZE_FIELD_LENGTH = 4;
	
	public static final String MANUFACTURER_IBM     = "IBM";
	public static final String MANUFACTURER_HITACHI = "HTC";
	public static final String MANUFACTURER_EMC     = "EMC";
	public static final String MANUFACTURER_UNKNOWN = "UNK";
	
	/**
	 * Only this default is defined here; manufacturer checks in the config builders compare
	 * against the three known codes and fall back to MANUFACTURER_UNKNOWN.
	 */
	public static final String DEFAULT_MANUFACTURER = MANUFACTURER_IBM;
	
	/**
	 * The caller's array is kept as given, and every getter and record parser reads from it;
	 * record offsets are absolute positions in this array.
	 */
	private byte[] array;

	/**
	 * Cached parse of the storage-system records; the garbage collector may clear it, in which
	 * case getStorageSystemElements parses the records again.
	 */
	SoftReference<ZOSStorageSystemElement[]> elements = null;

	/**
	 * Serialises building and reading of the soft-reference cache so two threads do not both
	 * publish a fresh array.
	 */
	private final Object lock = new Object();
	
	/**
	 * Passed to each OneUseZOSSocketCommunicationHandler that getWWNN creates.
	 */
	private final ZOSID zosid;
	
	/**
	 * Validation runs in a fixed order: null, then length, then eyecatcher, version and total
	 * size. The length check must come first because the later checks read bytes up to offset 15.
	 * Any failure throws IllegalArgumentException, although zosid has already been assigned by
	 * then.
	 */
	public ZOSFDSDHeader(ZOSID zosid, byte[] array) throws IllegalArgumentException, UnsupportedEncodingException {
		this.zosid = zosid;
		
		if(null == array) {
			throw new IllegalArgumentException("Byte array is null");
		}
		
		if(array.length < HEADER_LENGTH) {
			throw new IllegalArgumentException("Byte array is too short; expected: " + HEADER_LENGTH + ", found: " + array.length);
		}
		
		// The array must be stored before the verify methods run, because each one reads this
		// field.
		this.array = array;
		
		if(!verifyEyecatcher()) {
			throw new IllegalArgumentException("Eyecatcher didn't match.  Expected: " + EYECATCHER_VALUE + ", found: " + getEyecatcher());
		}
		
		if(!verifyVersion()) {
			throw new IllegalArgumentException("Version is too new.  Expected: " + CURRENT_VERSION + ", found: " + getVersion());
		}

		// Rejects an array that is truncated or padded: the declared total size must match
		// array.length exactly, for example 32 header bytes plus three 48-byte records would need
		// a value of 176.
		if(!verifyTotalSize()) {
			throw new IllegalArgumentException("Length is incorrect.  Expected: " + array.length + ", found: " + getTotalSize());
		}
	}
	
	/**
	 * Decodes as many bytes as EYECATCHER_VALUE has characters, starting at offset 0, using the
	 * EBCDIC code page above.
	 */
	public String getEyecatcher() throws UnsupportedEncodingException {
		byte[] eyecatcher = new byte[EYECATCHER_VALUE.length()];
		System.arraycopy(array, EYECATCHER_START, eyecatcher, 0, eyecatcher.length);
		return new String(eyecatcher, EBCDIC_ENCODING);
	}
	
	protected boolean verifyEyecatcher() throws UnsupportedEncodingException {
		String eyecatcherTest = getEyecatcher();
		return eyecatcherTest.equals(EYECATCHER_VALUE);
	}
	
	public int getVersion() {
		return ByteArrayConverter.convertByteToInt(array[VERSION_START]);
	}
	
	/**
	 * Newer versions are rejected, while equal or older ones are accepted.
	 */
	protected boolean verifyVersion() {
		return getVersion() <= CURRENT_VERSION;
	}
	
	public int getSubpool() {
		return ByteArrayConverter.convertByteToInt(array[SUBPOOL_START]);
	}
	
	/**
	 * Two-byte count at offset 6; getStorageSystemElements sizes its result array from this value.
	 */
	public int getNumberStorageSystems() {
		byte[] numStorSysBytes = new byte[STORSYS_NUMBER_LENGTH];
		System.arraycopy(array, STORSYS_NUMBER_START, numStorSysBytes, 0, STORSYS_NUMBER_LENGTH);
		
		return ByteArrayConverter.buildIntFromTwoBytes(numStorSysBytes);
	}
	
	/**
	 * Absolute offset within the array of the first storage-system record; later records follow at
	 * 48-byte steps.
	 */
	public int getStorSysArrayOffset() {
		byte[] storSysArrayOffsetBytes = new byte[STORSYS_ARRAY_OFFSET_LENGTH];
		System.arraycopy(array, STORSYS_ARRAY_OFFSET_START, storSysArrayOffsetBytes, 0, STORSYS_ARRAY_OFFSET_LENGTH);
		
		return ByteArrayConverter.buildIntegerFromByteArray(storSysArrayOffsetBytes);
	}
	
	public int getTotalSize() {
		byte[] totalSizeBytes = new byte[TOTAL_SIZE_FIELD_LENGTH];
		System.arraycopy(array, TOTAL_SIZE_FIELD_START, totalSizeBytes, 0, TOTAL_SIZE_FIELD_LENGTH);
		
		return ByteArrayConverter.buildIntegerFromByteArray(totalSizeBytes);
	}
	
	/**
	 * Compares the four-byte total size field at offset 12 with the actual array length.
	 */
	protected boolean verifyTotalSize() {
		int totalSizeTest = getTotalSize();
		return (totalSizeTest == array.length);
	}
	
	/**
	 * Returns the cached array if the soft reference still holds it; otherwise it parses one
	 * 48-byte record per declared storage system and caches the result. The result always has
	 * getNumberStorageSystems() slots, and a slot is null when its record falls outside the array
	 * or its constructor throws IllegalArgumentException.
	 */
	public ZOSStorageSystemElement[] getStorageSystemElements() {
		final String METHOD_NAME = "getFDFSElements()";
		synchronized(lock) {
	    // The soft reference may exist but be cleared, so both the reference and its referent are
	    // checked before the cached array is reused.
	    if (elements != null) {
	    	Object obj = elements.get();
	    	if (obj != null) {
	    		if (obj instanceof ZOSStorageSystemElement[]) {
	    			ZOSStorageSystemElement[] retVal = (ZOSStorageSystemElement[])obj;
	    			return retVal;
	    		}
	    	}
	    }
			
			int numElements = getNumberStorageSystems();
			int offset = getStorSysArrayOffset();
			
			ZOSStorageSystemElement[] ssElements = new ZOSStorageSystemElement[numElements];
			
			for(int i = 0; i < numElements; i ++) {
				// Record i starts at the base offset plus i times 48. For example, with base 32
				// and i = 2 the record occupies bytes 128 to 175, so array.length must be at least
				// 176.
				int arrayOffset = offset + i * 48;
				
				// The negative check catches a base offset read as negative; the upper bound keeps
				// the 48-byte copy inside the array.
				if(arrayOffset >= 0 && arrayOffset + 48 <= array.length) {
					try {
						byte[] elementByteArray = new byte[48];
						System.arraycopy(array, arrayOffset, elementByteArray, 0, 48);
						
						ssElements[i] = new ZOSStorageSystemElement(elementByteArray);
					} catch(IllegalArgumentException iae) {
						// A malformed record is logged and leaves a null slot instead of aborting
						// the whole parse, so the other storage systems remain usable.
						Logger.exception(this, METHOD_NAME, iae);
						
						//TODO: is this how I want to handle it?  Or just rethrow the exception?
						ssElements[i] = null;
					}
				} else {
					Logger.error(this, METHOD_NAME, "Subsystem Array Offset invalid");
					ssElements[i] = null;
				}
			}
			
			// The cache is published inside the lock, so later callers share this same array and
			// its elements, along with the LSS arrays cached on them.
			elements = new SoftReference<ZOSStorageSystemElement[]>(ssElements);
			
			return ssElements;
		}
	}

	/**
	 * Returns an empty array for a null element. Otherwise it returns the LSS array cached on the
	 * element, or parses getNumberOfLsses() records of 48 bytes starting at the element's LSS
	 * offset and caches them on the element. Locking on the element means parallel callers for the
	 * same storage system parse only once.
	 */
	public ZOSLSSElement[] getLSSElementsForStorageSystem(ZOSStorageSystemElement element) {
		final String METHOD_NAME = "getLSSElementsForStorageSystem";
		
		if(element == null) {
			Logger.exit(this, METHOD_NAME, "Element is null");
			//TODO: should I throw an exception?  it might break things
			return new ZOSLSSElement[0];
		}
		
		synchronized(element) {
			//Try to see if we already have the LSS elements for this storage system element
			ZOSLSSElement[] lssElements = element.getLSSElements();
			if(lssElements != null) {
				return lssElements;
			}
			
			// The array length equals the element's declared LSS count, which getESSConfig,
			// getFirstVolume and getNthVolume rely on when they index it with that count.
			lssElements = new ZOSLSSElement[element.getNumberOfLsses()];
			
			for(int i = 0; i < lssElements.length; i ++) {
				byte[] lssElementBytes = new byte[48];
				// The LSS offset comes from the storage-system record but is absolute within this
				// header's array, not relative to that record.
				int arrayOffset = element.getLssArrayOffset() + i * 48;
				
				if(arrayOffset >= 0 && arrayOffset + 48 <= array.length) {
					System.arraycopy(array, arrayOffset, lssElementBytes, 0, 48);
					
					try {
						lssElements[i] = new ZOSLSSElement(lssElementBytes);
					} catch(IllegalArgumentException iae) {
						Logger.exception(this, METHOD_NAME, iae);
						lssElements[i] = null;
					}
				} else {
					Logger.error(this, METHOD_NAME, "LSS Array Offset invalid");
					lssElements[i] = null;
				}
			}

			// Caches the array, including any null slots, so failed records are not retried on
			// later calls.
			element.setLSSElements(lssElements);
			return lssElements;
		} // synchronized(element)
	}

	/**
	 * Mirrors getLSSElementsForStorageSystem one level down. It returns an empty array for null,
	 * the array cached on the LSS element if present, or getNumberOfVolumes() 48-byte records
	 * parsed from the LSS's absolute volume offset, with null slots for records out of range or
	 * malformed.
	 */
	public ZOSVolumeElement[] getVolumeElementsForLSS(ZOSLSSElement element) {
		final String METHOD_NAME = "getVolumeElementsForLSS";
		
		if(element == null) {
			Logger.exit(this, METHOD_NAME, "Element is null");
			//TODO: should I throw an exception?  it might break things
			return new ZOSVolumeElement[0];
		}
		
		synchronized(element) {
						//Try to see if we already have the Volume elements for this storage LSS element
						ZOSVolumeElement[] volumeElements = element.getVolumeElements();
						if(volumeElements != null) {
							return volumeElements;
						}
						
						volumeElements = new ZOSVolumeElement[element.getNumberOfVolumes()];
						
						for(int i = 0; i < volumeElements.length; i ++) {
							byte[] VolumeElementBytes = new byte[48];
							
							// For example, a volume offset of 400 and i = 1 reads bytes 448 to
							// 495; the bounds check then requires array.length to be at least 496.
							int arrayOffset = element.getVolumeArrayOffset() + i * 48;
							
							if(arrayOffset >= 0 && arrayOffset + 48 <= array.length) {
								System.arraycopy(array, arrayOffset, VolumeElementBytes, 0, 48);
								
								
								try {
									volumeElements[i] = new ZOSVolumeElement(VolumeElementBytes);
								} catch(IllegalArgumentException iae) {
									Logger.exception(this, METHOD_NAME, iae);
									volumeElements[i] = null;
								}
							} else {
								Logger.error(this, METHOD_NAME, "Volume Array Offset invalid");
								volumeElements[i] = null;
							}
						}

		// Stored while still holding the element's monitor, so a concurrent caller waiting on that
		// monitor sees the cached array and returns it.
		element.setVolumeElements(volumeElements);
		return volumeElements;
		} // synchronized(element)
	}
	
	/**
	 * Generates an ESSConfig object from the data in this header.  
	 * Adds LSSConfig and VolumeConfig objects as they are encountered
	 * 
	 * @param element
	 * @return an API representation of the storage system, corresponding to the data contained in this format
	 * @throws UnsupportedEncodingException
	 * @throws ConfigBuildException 
	 */
	public ESSConfig getESSConfig(ZOSStorageSystemElement element) throws UnsupportedEncodingException, ConfigBuildException {
		final String METHOD_NAME = "getESSConfig";
		
		// Builds the top-level config first, which performs the WWNN lookup; a zero WWNN throws
		// ConfigBuildException before any LSS is parsed.
		ESSConfig config = buildESSConfig(element);
		
		ZOSLSSElement[] lssElements = getLSSElementsForStorageSystem(element);
		
		// The normalised manufacturer only affects the volume configs; the ESSConfig itself was
		// built with the raw value from the element.
		String manufacturer = element.getManufacturer();
		if(!manufacturer.equals(MANUFACTURER_IBM) &&
				!manufacturer.equals(MANUFACTURER_HITACHI) &&
				!manufacturer.equals(MANUFACTURER_EMC)) {
			Logger.warn(this, METHOD_NAME, "Unexpected Manufacturer: " + manufacturer);
			manufacturer = MANUFACTURER_UNKNOWN;
		}
		
		// Bounded by the declared LSS count, which matches the array length because
		// getLSSElementsForStorageSystem sizes the array from that count.
		for(int i = 0; i < element.getNumberOfLsses(); i ++) {
			//Attach the current LSS to the box we're building
			ZOSLSSElement lssElement = lssElements[i];
			if(lssElement == null) {
				continue;
			}
			LSSConfig lssConfig = lssElement.toLSSConfig(config);
			config.setLss(lssConfig);
			
			// Each LSS config is attached to the box before its volumes are parsed, and each
			// volume config is then added to that LSS config.
			ZOSVolumeElement[] volumeElements = getVolumeElementsForLSS(lssElement);
			
			for(int j = 0; j < lssElement.getNumberOfVolumes(); j ++) {
				ZOSVolumeElement volumeElement = volumeElements[j];
				if(volumeElement == null) {
					continue;
				}
				
				VolumeConfig volumeConfig = volumeElement.toVolumeConfig(lssConfig, manufacturer);
				
				lssConfig.setVolume(volumeConfig);
				// Called for every non-null volume, so the LSS ends up with the type of the last
				// non-null volume in record order.
				lssConfig.setDeviceType(volumeConfig.getType());
			}
		}
		
		return config;
	}
	
	/**
	 * Returns the element at index 0 of the first non-null LSS that declares at least one volume,
	 * or null if there is none. That slot can itself be null when its record failed to parse.
	 */
	private ZOSVolumeElement getFirstVolume(ZOSStorageSystemElement element) throws UnsupportedEncodingException {
		if(element.getNumberOfLsses() > 0) {
			ZOSLSSElement[] lssElements = getLSSElementsForStorageSystem(element);
			
			// first volume of the first LSS that has any volumes
			for(int i = 0; i < element.getNumberOfLsses(); i ++) {
				if(lssElements[i] != null && lssElements[i].getNumberOfVolumes() > 0) {
					ZOSVolumeElement[] volumeElements = getVolumeElementsForLSS(lssElements[i]);
					return volumeElements[0];
				}
			}
		}
		return null;
	}
	/**
	 * Returns the volume at zero-based position count, counting from the last LSS back to the
	 * first and from the start of each LSS. For example, with volume counts [3, 0, 2] for LSSes 0
	 * to 2 and count 3, LSS 2 reduces the count to 1, LSS 1 is skipped, and LSS 0 returns its
	 * volume at index 1. It returns null once count reaches the total number of volumes.
	 */
	private ZOSVolumeElement getNthVolume(ZOSStorageSystemElement element, int count) throws UnsupportedEncodingException {
		int availableCount = count;
		
		if(element.getNumberOfLsses() > 0) {
			ZOSLSSElement[] lssElements = getLSSElementsForStorageSystem(element);
			
			// counts volumes starting from the last LSS
			for(int i = element.getNumberOfLsses() - 1; i >= 0; i --) {
				if(lssElements[i] != null && lssElements[i].getNumberOfVolumes() > 0) {
					int numVols = lssElements[i].getNumberOfVolumes();
					
					// Strict comparison: when the remaining count equals numVols, the target lies
					// in an earlier LSS, so that LSS's volumes are subtracted instead.
					if (numVols > availableCount) {
						ZOSVolumeElement[] volumeElements = getVolumeElementsForLSS(lssElements[i]);
						return volumeElements[availableCount];
					} else {
						availableCount -= numVols;
					}
				}
			}
		}
		return null;
	}
	
	//TODO: could change this to return ESSConfig,LSSConfig[],VolumeConfig[][]
	protected ESSConfig buildESSConfig(ZOSStorageSystemElement element) throws UnsupportedEncodingException, ConfigBuildException {
		// getWWNN opens a socket handler and may send many queries, so building a config this way
		// involves network I/O.
		long wwnn = getWWNN(element);
		
		if(0 == wwnn) {
			throw new ConfigBuildException("Unable to determine WWNN for box: " + element.getESSName());
		}
		
		ESSConfig config = new ESSConfig(element.getFiveDigitSequenceNumber(), wwnn, element.getShortenedType(),
				element.getModel(), 2, "CONFIG_TYPE_ZOS", element.getManufacturer(), element.getPlantOfManufacture());
		return config;
	}
	
	
	/**
	 * Carries the CCWReturn of a failed query, possibly null, back to getWWNN, which passes it to
	 * WWNNNNotFoundException.
	 */
	private static class QueryFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		private final CCWReturn result;
		
		protected QueryFailedException(CCWReturn result) {
			this.result = result;
		}
	}
	
	
	/**
	 * A handler created for one getWWNN call and closed in that call's finally block. It marks its
	 * monitor as connected and answers WWNN queries for one box.
	 */
	private static class OneUseZOSSocketCommunicationHandler extends ZOSSocketCommunicationHandler {
		
		private final static int TGT_WWNN_POS = 392;
		private final static int ADDRESSED_VOL_WWNN_POS = 117;  //0 based
		
		/**
		 * Minimum response length for the path query: 392 + 8 = 400 bytes, so the eight-byte read
		 * at TGT_WWNN_POS stays in range.
		 */
		private final static int MIN_QUERY_LEN = TGT_WWNN_POS + 8;
		/**
		 * Minimum response length for the extended query: 117 + 8 = 125 bytes.
		 */
		private final static int X50_MIN_QUERY_LEN = ADDRESSED_VOL_WWNN_POS + 8;
		
		private final String sequenceNumber;
		
		public OneUseZOSSocketCommunicationHandler(String essName, ZOSID zosid) throws ClientCreationException {
			super(essName,  true,  true, null, null, 600, 5, true, true, 1024, zosid);
			
			// Keeps the last five characters of the name for log messages; a name shorter than
			// five characters makes substring throw.
			this.sequenceNumber = essName.substring(essName.length() - 5);
			
			getSocketConnectionMonitor().setConnectedToServer(true);
		}
		
		/**
		 * Throws QueryFailedException only when the command returns null, a nonzero return code,
		 * or response data that is missing or shorter than 125 bytes. A successful command can
		 * still return 0, either as the reported WWNN or when parsing throws
		 * ResultFormatException, and getWWNN treats that as a signal to keep trying.
		 */
		public long determineWWNN(PPRCQueryExtended query) throws QueryFailedException {
			final String METHOD_NAME = "determineWWNN";
	
			PPRCQueryExtendedResult result = (PPRCQueryExtendedResult) this.invokeCommand(query, false, false, 600);
			
			if(result != null && result.getReturnCode() == 0 && result.getResponseData() != null && result.getResponseData().length >= X50_MIN_QUERY_LEN) {
				long wwnn = 0;
				
				try {
					wwnn = result.getAddressedWWNN();
				} catch(ResultFormatException rfe) {
					Logger.exception(this, METHOD_NAME, rfe);
				}
				
				// On a zero WWNN the raw response is dumped at debug level so the bytes can be
				// inspected.
				if(0 == wwnn) {
					Logger.debug(this, METHOD_NAME, "Results from query: " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(result.getResponseData().length, result.getResponseData()));
				}
				
				Logger.debug(this, METHOD_NAME, "sequenceNumber = " + sequenceNumber + ", WWNN is " + wwnn);
				return wwnn;
			} else {
				Logger.warn(this, METHOD_NAME, "Command failed with return code = " + ((result == null) ? "null" : result.getReturnCode()));
				if(result != null) {
					Logger.debug(this, METHOD_NAME, "sequenceNumber = " + sequenceNumber + ", response data length = " + ((result.getResponseData() == null) ? "null" : result.getResponseData().length));
				}
			}
			throw new QueryFailedException(result);
		}
		
		/**
		 * Has the same failure contract as the extended-query overload but needs at least 400
		 * bytes of response. When the result says the primary volume is not addressed, the WWNN is
		 * read directly as eight bytes at offset 392 and returned; otherwise the source control
		 * unit's WWNN from the result is used.
		 */
		public long determineWWNN(PathQuery query) throws QueryFailedException {
			final String METHOD_NAME = "determineWWNN";
	
			PathQueryResult result = (PathQueryResult) this.invokeCommand(query, false, false, 600);
			
			if(result != null && result.getReturnCode() == 0 && result.getResponseData() != null && result.getResponseData().length >= MIN_QUERY_LEN) {
				long wwnn = 0;
				
				if(!result.isPrimaryVolumeAddressed()) {
					PathInfo[] paths = result.getPaths();
					Logger.debug(this, METHOD_NAME, "paths.length = " + ((paths == null) ? "null" : "" + paths.length));
					Logger.info(this, METHOD_NAME, "Results from query: " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(result.getResponseData().length, result.getResponseData()));
					// read the target WWNN directly from the raw response data
					byte[] wwnnBytes = new byte[8];
					// MIN_QUERY_LEN has already guaranteed at least 400 bytes, so this copy of
					// bytes 392 to 399 cannot run past the data.
					System.arraycopy(result.getResponseData(), TGT_WWNN_POS, wwnnBytes, 0, wwnnBytes.length);
					wwnn = ByteArrayConverter.getLongFromByteArray(wwnnBytes);
					Logger.debug(this, METHOD_NAME, "sequenceNumber = " + sequenceNumber + ", WWNN = " + wwnn);
					return wwnn;
				} else {
					wwnn = result.getWWNNofSourceCU();
				}
				
				if(0 == wwnn) {
					Logger.info(this, METHOD_NAME, "Results from query: " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(result.getResponseData().length, result.getResponseData()));
				}
				
				Logger.info(this, METHOD_NAME, "sequenceNumber = " + sequenceNumber + ", WWNN is " + wwnn);
				return wwnn;
			} else {
				Logger.warn(this, METHOD_NAME, "Command failed with return code = " + ((result == null) ? "null" : result.getReturnCode()));
				if(result != null) {
					Logger.info(this, METHOD_NAME, "sequenceNumber = " + sequenceNumber + ", response data length = " + ((result.getResponseData() == null) ? "null" : result.getResponseData().length));
				}
			}
			throw new QueryFailedException(result);
		}
		
		/**
		 * Marks the disconnect as planned before closing, so closing the client is treated as
		 * intentional.
		 */
		public void close() {
			super.setPlannedDisconnect(true);
			super.closeClient();
		}
	}
	
	/**
	 * Queries the first volume with an extended query. If that yields 0, up to 64 further volumes
	 * chosen by getNthVolume are tried, each with the extended query and then a path query,
	 * stopping at the first nonzero WWNN. It throws only when the final WWNN is 0 and at least one
	 * query failed; otherwise it returns the value, which is 0 when there are no volumes, every
	 * query succeeded with 0, or handler or command creation failed.
	 */
	public long getWWNN(ZOSStorageSystemElement element) throws UnsupportedEncodingException, WWNNNNotFoundException {
		final String METHOD_NAME = "getWWNN";

		QueryFailedException exception = null;
		long wwnn = 0;
		
		String essName = element.getESSName();
		
		OneUseZOSSocketCommunicationHandler handler = null;
		try {

			Logger.entry(this, METHOD_NAME, "essName = " + essName);
			
			// Returning here skips the handler, which has not been created yet, so the finally
			// block has nothing to close.
			ZOSVolumeElement volumeElement = getFirstVolume(element);
			if(volumeElement == null) {
				Logger.warn(this, METHOD_NAME, "No volumes found for box: " + essName);
				return wwnn;
			}

			// Only the volume's LSS and CCA identify the target device; the empty int array and
			// zero are passed unchanged on every retry.
			PPRCQueryExtended query = new PPRCQueryExtended(new int[0], 0, volumeElement.getLSS(), volumeElement.getCCA(), PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY);

			handler = new OneUseZOSSocketCommunicationHandler(essName, zosid);

			try {
				wwnn = handler.determineWWNN(query);
			} catch(QueryFailedException qfe) {
				exception = qfe;
			}

			// A zero at this point can mean either that the command failed, in which case
			// exception is set, or that it succeeded but reported a zero WWNN.
			if(0 == wwnn) {
				//cmd failed OR wwnn was 0
				Logger.debug(this, METHOD_NAME, "Failed to find WWNN on first try, trying again");
				// Retry index i is passed as the position to getNthVolume, so retry 0 queries the
				// first volume of the last LSS that has volumes.
				final int MAX_RETRIES = 64;
				for(int i = 0; i < MAX_RETRIES; i ++) {
					//pick another volume
					
					volumeElement = getNthVolume(element, i);
					// Also stops when the selected slot holds a null volume from a failed record
					// parse, not only when the volumes run out.
					if(volumeElement == null) {
						Logger.warn(this, METHOD_NAME, "No more volumes found for box: " + essName);
						break;
					}
					query = new PPRCQueryExtended(new int[0], 0, volumeElement.getLSS(), volumeElement.getCCA(), PPRCQueryExtendedOptions.FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_LEGACY);
					try {
						wwnn = handler.determineWWNN(query);
					} catch(QueryFailedException qfe) {
						exception = qfe;
					}
					
					if(0 != wwnn) {
						break;
					} else {
						// The path query on the same volume is the fallback, used only after the
						// extended query yields 0.
						PathQuery query2 = new PathQuery(new int[0], volumeElement.getLSS(), volumeElement.getCCA());
						try {
							wwnn = handler.determineWWNN(query2);
						} catch(QueryFailedException qfe) {
							exception = qfe;
						}
						
						if(0 != wwnn) {
							break;
						}
					}
				}
			}
			
			//TODO: only do this if not early exiting?
			handler.setPlannedDisconnect(true);
		} catch (ClientCreationException e) {
			Logger.exception(this, METHOD_NAME, e);
		} catch (CommandCreationException e) {
			Logger.exception(this, METHOD_NAME, e);
		} finally {
			// Runs on every exit from the try block, including the early return, so the one-use
			// handler is always closed once it exists.
			if(null != handler) {
				handler.close();
			}
		}

		// exception holds the most recent failed query. A zero result with no recorded failure is
		// returned rather than thrown, leaving the caller to handle 0, as buildESSConfig does.
		if(0 == wwnn && null != exception) {
			Logger.error(this, METHOD_NAME, "Failed to obtain a valid WWNN for box:" + essName);
			throw new WWNNNNotFoundException(exception.result);
		} else {
			Logger.exit(this, METHOD_NAME, "WWNN = " + wwnn);
			return wwnn;
		}
	}
	
	
	/**
	 * Nests delimiters by level: the header in angle brackets, each storage system in braces, each
	 * LSS in parentheses, each volume in square brackets, with null slots shown as null markers.
	 * Calling it triggers and caches the full parse of every level.
	 */
	public String toExtendedString() {
		StringBuffer sb = new StringBuffer("<");
		sb.append(toString());
		
		ZOSStorageSystemElement[] ssElements = getStorageSystemElements();
		for(int i = 0; i < ssElements.length; i ++) {
			ZOSStorageSystemElement element = ssElements[i];
			if(element == null) {
				sb.append("{Null SS}");
			} else {
				sb.append("{").append(element.toString());
				
				ZOSLSSElement[] lssElements = getLSSElementsForStorageSystem(element);
				for(int j = 0; j < lssElements.length; j ++) {
					ZOSLSSElement lssElement = lssElements[j];
					if(lssElement == null) {
						sb.append("(Null LSS)");
					} else {
						sb.append("(").append(lssElement.toString());
						
						ZOSVolumeElement[] volumeElements = getVolumeElementsForLSS(lssElement);
						for(int k = 0; k < volumeElements.length; k ++) {
							ZOSVolumeElement volElement = volumeElements[k];
							if(volElement == null) {
								sb.append("[Null Volume]");
							} else {
								sb.append("[").append(volElement.toString()).append("]");
							}
						}
						sb.append(")");
					}
				}
				sb.append("}");
			}
		}
		sb.append(">");
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		final String METHOD_NAME = "toString()";
		
		// Lists only the fixed header fields; the eyecatcher is left out when its encoding is
		// unavailable, and the remaining fields are still appended.
		StringBuffer sb = new StringBuffer("");
		try {
			sb.append("Eyecatcher: ").append(getEyecatcher()).append(", ");
		} catch (UnsupportedEncodingException uee) {
			Logger.exception(this, METHOD_NAME, uee);
		}
		sb.append("Version: ").append(getVersion()).append(", ");
		sb.append("Subpool: ").append(getSubpool()).append(", ");
		sb.append("# Stor Sys: ").append(getNumberStorageSystems()).append(", ");
		sb.append("Stor Sys Offset: ").append(getStorSysArrayOffset()).append(", ");
		sb.append("Total Size: ").append(getTotalSize());
		
		return sb.toString();
	}
	
	/**
	 * Builds the same LSS and volume tree as getESSConfig but passes 0 as the WWNN and opens no
	 * socket, so it cannot fail on the WWNN lookup.
	 */
	public ESSConfig getESSConfigNoWWNN(ZOSStorageSystemElement element) throws UnsupportedEncodingException {
		final String METHOD_NAME = "getESSConfig";
		
		ESSConfig config = new ESSConfig(element.getFiveDigitSequenceNumber(), 0, element.getShortenedType(),
				element.getModel(), 2, "CONFIG_TYPE_ZOS", element.getManufacturer(), element.getPlantOfManufacture());
		
		ZOSLSSElement[] lssElements = getLSSElementsForStorageSystem(element);
		
		// Same normalisation as in getESSConfig: any code other than the three known ones becomes
		// UNK for the volume configs only.
		String manufacturer = element.getManufacturer();
		if(!manufacturer.equals(MANUFACTURER_IBM) &&
				!manufacturer.equals(MANUFACTURER_HITACHI) &&
				!manufacturer.equals(MANUFACTURER_EMC)) {
			Logger.warn(this, METHOD_NAME, "Unexpected Manufacturer: " + manufacturer);
			manufacturer = MANUFACTURER_UNKNOWN;
		}
		
		for(int i = 0; i < element.getNumberOfLsses(); i ++) {
			//Attach the current LSS to the box we're building
			ZOSLSSElement lssElement = lssElements[i];
			if(lssElement == null) {
				continue;
			}
			LSSConfig lssConfig = lssElement.toLSSConfig(config);
			config.setLss(lssConfig);
			
			ZOSVolumeElement[] volumeElements = getVolumeElementsForLSS(lssElement);
			
			for(int j = 0; j < lssElement.getNumberOfVolumes(); j ++) {
				ZOSVolumeElement volumeElement = volumeElements[j];
				if(volumeElement == null) {
					continue;
				}
				
				VolumeConfig volumeConfig = volumeElement.toVolumeConfig(lssConfig, manufacturer);
				
				lssConfig.setVolume(volumeConfig);
				lssConfig.setDeviceType(volumeConfig.getType());
			}
		}
		
		return config;
	}
}
