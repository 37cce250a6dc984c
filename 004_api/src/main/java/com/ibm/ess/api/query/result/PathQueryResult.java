package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Status object that contains information about the
 * parse of the read subsystem data query result
 * 
 */
public class PathQueryResult extends ReadSubSystemDataResult
{
	/**
	 * auto generated serial version id
	 */
	private static final long serialVersionUID = 1L;

	/** path info array **/
	private PathInfo[] paths;
	
	/** number of paths in the query result **/
	private int numberOfMappings = 0;
	
	/** Source Box (e.g. E6444) name **/
	private String sourceBoxName = null;
	
	/** SSID **/
	private byte[] sourceSSID;
	
	/** Source LSS **/
	private int sourceLSS=0;
	
	private String plantOfManufacture;
	
	private int machineType = -1;
	
	
	/** offset of source name in the data array **/
	private static final int SOURCE_BOX_NAME_LOCATION = 12;

	/** length of source name is 10 bytes **/
	private static final int SOURCE_BOX_NAME_LENGTH = 10;
	
	private static final int SOURCE_SSID_LOCATION = 22;
	private static final int SOURCE_SSID_LENGTH = 2;
	private static final int SOURCE_LSS_LOCATION = 4;
	
	/** Total size of the path information **/
	private static final int TOTAL_PATH_SIZE = 320;
	
	private static final int START_PATH_INFO = 60;
 
	/** Source CU's world wide node name begins at offset 384 bytes */
	private static final int SOURCE_WWNN_LOCATION = 384;
	
	/** Target CU's world wide node name begins at offset 392 bytes */
	private static final int TARGET_WWNN_START_LOCATION = 392;
	private static final int WWNN_SIZE = 8;
	
	private static final int PLANT_MANUFACTURE_LENGTH = 2;
	private static final int PLANT_MANUFACTURE_LOCATION = 24;
	
	private static final int MACHINE_TYPE_LOCATION = 11;
	
	/**
	 * Constructor
	 * @param returnCode the return code
	 * @param responseData the response data in bytes stored in this class
	 */
	public PathQueryResult(int returnCode, byte[] responseData)
	{
		// call the super
		super(returnCode, responseData);
		// On failure or empty data nothing is parsed: paths stays null and numberOfMappings stays
		// 0.
		if((returnCode == 0) &&
				(responseData.length > 0))
		{		
			setSourceInfo();
			setPathInfo();
		}
	}

	/**
	 * setSourceInfo
	 */
	private void setSourceInfo()
	{
		byte[] newByteArray = new byte[SOURCE_BOX_NAME_LENGTH];

		//parse the source box name
		System.arraycopy(getResponseData(), SOURCE_BOX_NAME_LOCATION, 
				newByteArray, 0, SOURCE_BOX_NAME_LENGTH);
		
		String boxName = null;
		try {
			// Decoded as EBCDIC code page 037; if the runtime lacks that charset, the error is
			// logged and the box name stays null.
			boxName = new String(newByteArray, "cp037");
			setSourceBoxName(formatESSName(boxName)); 
		} catch (UnsupportedEncodingException e) {
			Logger.exception(this, "setSourceInfo", e);
		}

		//machine type
		byte[] machineTypeBytes = new byte[1];
		// The machine type is the single byte at offset 11.
		System.arraycopy(getResponseData(), MACHINE_TYPE_LOCATION, 
				machineTypeBytes, 0, 1);
	
		setSourceMachineType(ByteArrayConverter.convertByteToInt(machineTypeBytes[0]));
		//plant of manufacture
		byte[] plantOfManufacturebytes = new byte[PLANT_MANUFACTURE_LENGTH];
		System.arraycopy(getResponseData(), PLANT_MANUFACTURE_LOCATION, 
				plantOfManufacturebytes, 0, PLANT_MANUFACTURE_LENGTH);
		setPlantOfManufacture(ByteArrayConverter.getStringFromEBCDICBytes(plantOfManufacturebytes));
	
		
		
		//parse & set ssid
		byte[] ssidBytes = new byte[SOURCE_SSID_LENGTH];
		// Bytes 22 and 23 are kept raw and converted only when getSourceSSID is called.
		System.arraycopy(getResponseData(), SOURCE_SSID_LOCATION, 
				ssidBytes, 0, SOURCE_SSID_LENGTH);
		setSourceSSID(ssidBytes);
		//parse & set lss
		byte lssByte = getResponseData()[SOURCE_LSS_LOCATION];

		setSourceLSS(ByteArrayConverter.convertByteToInt(lssByte));

	}
	


	private void setPlantOfManufacture(String plantOfManufacture) {
		this.plantOfManufacture = plantOfManufacture;		
	}

	public String getSourcePlantOfManufacture() {
		return this.plantOfManufacture;
	}

	/**
	 * setPathInfo
	 */
	private void setPathInfo()
	{
		ArrayList<PathInfo> pathVector = new ArrayList<PathInfo>();

		// Total path size is 320 bytes, starting at offset 60,
		// split into path information blocks of 80 bytes each
		int x = START_PATH_INFO;
		
		// target wwnn entries are 8 bytes each
		int wwnnloc = SOURCE_WWNN_LOCATION;
		
		// z counts every block, empty ones too, so each target WWNN stays paired with its block
		// position.
		int z = 0;
		// Four 80-byte blocks at offsets 60, 140, 220 and 300; the data must hold at least 380
		// bytes or the copy throws.
		while (x < (TOTAL_PATH_SIZE + START_PATH_INFO))
		{
			byte[] newByteArray = new byte[80];
			System.arraycopy(getResponseData(), x, newByteArray, 0, 
					80);
			PathInfo path = new PathInfo(newByteArray);
			if (path.getNumberOfPaths() > 0)
			{
				// set the wwnn's
				wwnnloc = z * WWNN_SIZE;
				wwnnloc = wwnnloc + TARGET_WWNN_START_LOCATION;

				newByteArray = new byte[WWNN_SIZE];

				System.arraycopy(getResponseData(), wwnnloc, newByteArray, 0, WWNN_SIZE);
				path.setWwnnTgt(newByteArray);
				pathVector.add(path);
			}

			x = x + 80;
			z++;
		}

		// When no block reports a path, paths stays null rather than becoming an empty array.
		if (!pathVector.isEmpty())
		{
			paths = pathVector.toArray(new PathInfo[0]);
			numberOfMappings = paths.length;
		}
		
		// The full debug dump is written only when some path lists a port of 0 or 65535.
		if(isPrintingOfDebugInfoNeeded()){		
			printDebugPath();
		}
	}

	protected boolean isPrintingOfDebugInfoNeeded() {
		boolean statusForPrintingInfo = false;
		// Nothing parsed means nothing to dump.
		if(null == paths){
			return statusForPrintingInfo;
		}
		for(PathInfo path: paths){
			if(!isPortListNormal(path.getPathSourcePorts()) ||
					!isPortListNormal(path.getPathTargetPorts())){
				statusForPrintingInfo = true;
				break;
			}
		}
		return statusForPrintingInfo;
	}

	
	protected void printDebugPath(){
		final String METHOD_NAME = "printDebugPath";
		Logger.debug(this, METHOD_NAME, "Return Code = "+getReturnCode());
		Logger.debug(this, METHOD_NAME,ByteArrayConverter.buildCCWInfoString(getResponseData()));
		Logger.debug(this, METHOD_NAME, "NumberOfMappings = "+numberOfMappings);
		for(int i=0; i<paths.length; i++){
			Logger.debug(this, METHOD_NAME, "paths["+i+"] = "+paths[i]);
		}
	}

	/**
	 * isPortListNormal
	 * 
	 * @param portList array of port values
	 * @return boolean return true if port is normal
	 */
	public static boolean isPortListNormal(int[] portList)
	{
		for (int port : portList)
		{
			if (!isPortNormal(port))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * isPortNormal - yes, just means not 65535 or 0
	 * 
	 * @param port int value representing a port
	 * @return boolean return true if port is normal
	 */
	public static boolean isPortNormal(int port)
	{
		// 0 and 65535 count as not normal; an empty port list counts as normal in
		// isPortListNormal.
		if ( (port != 65535) && (port != 0))
		{ return true; }
		else
		{ return false; }
	}

	/**
	 * @return boolean - true if primary address
	 */
	public boolean isPrimaryVolumeAddressed(){
	     //RD bit 0
	     byte byteOne = getResponseData()[1];
	     // Bit 0 of byte 1 clear means the primary volume is addressed.
	     return !ByteFunctions.checkBitValue(byteOne,0);
	}
	
	/**
	 * @return toSting of the paths
	 */
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		// Returns an empty string when no paths were parsed.
		if (paths == null)
		{return "";}

		for (int i = 0; i < paths.length; i++)
		{ strBuf.append("path " + i + " " + paths[i].toString()+System.getProperty("line.separator")); }

		return strBuf.toString();
	}

	/**
	 * @return entire byte buffer as string. This can be very large.
	 */
	public String entireBufferToString()
	{
		return ByteArrayConverter.buildStringFromArray(getResponseData());
	}
	
	
	// getters setters
	/**
	 * @return Returns the paths.
	 */
	public PathInfo[] getPaths()
	{
		return paths;
	}

	/**
	 * @return Returns the numberOfMappings.
	 */
	public int getNumberOfMappings()
	{
		return numberOfMappings;
	}

	/**
	 * @param numberOfMappings The numberOfMappings to set.
	 */
	public void setNumberOfMappings(int numberOfMappings)
	{
		this.numberOfMappings = numberOfMappings;
	}

	/**
	 * @return Returns the sourceBoxName.
	 */
	public String getSourceBoxName()
	{
		return sourceBoxName;
	}

	/**
	 * @param sourceBoxName The sourceBoxName to set.
	 */
	public void setSourceBoxName(String sourceBoxName)
	{
		this.sourceBoxName = sourceBoxName;
	}

	/**
	 * @return Returns the sourceSSID.
	 */
	public int getSourceSSID()
	{
		return ByteArrayConverter.buildIntFromTwoBytes(sourceSSID);
	}

	/**
	 * @param sourceSSID The sourceSSID to set.
	 */
	public void setSourceSSID(byte[] sourceSSID)
	{
		this.sourceSSID = sourceSSID;
	}

	/**
	 * @return Returns the sourceLSS.
	 */
	public int getSourceLSS()
	{
		return sourceLSS;
	}

	/**
	 * @param sourceLSS The sourceLSS to set.
	 */
	public void setSourceLSS(int sourceLSS)
	{
		this.sourceLSS = sourceLSS;
	}

	/**
	 * Gets the world wide node name of the source CU
	 * @return long
	 */
	public long getWWNNofSourceCU() {
		 byte[] newByteArray = new byte[WWNN_SIZE];		    
		 System.arraycopy(getResponseData(), SOURCE_WWNN_LOCATION, newByteArray, 0, WWNN_SIZE);
		 // Bytes 384 to 391, read whatever the return code.
		 return ByteArrayConverter.getLongFromByteArray(newByteArray);
	}
	
	/**
	 * @param machineType the source machine type to set
	 */
	private void setSourceMachineType(int machineType) {
		this.machineType = machineType;
		
	}


	public int getSourceMachineType() {
		return this.machineType;
	}
	
	/**
	 * Gets the world wide node name of the addressed CU
	 * @return long
	 */
	public long getWWNNofAddressedCU() {
		 // A secondary address reads the slot at 392, the same bytes the first path block takes as
		 // its target WWNN.
		 if (isPrimaryVolumeAddressed()) {
			 return getWWNNofSourceCU();
		 } else { 		
			 byte[] newByteArray = new byte[WWNN_SIZE];		    
			 System.arraycopy(getResponseData(), TARGET_WWNN_START_LOCATION, newByteArray, 0, WWNN_SIZE);
			 return ByteArrayConverter.getLongFromByteArray(newByteArray);
		 }
	}	
	
}
