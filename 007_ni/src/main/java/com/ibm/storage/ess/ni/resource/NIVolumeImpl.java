package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIDownlevelable;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIDataType3380;
import com.ibm.storage.ess.ni.option.config.NIDataType3390;
import com.ibm.storage.ess.ni.option.config.NIDataType3390Extended;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512T10DIF;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeUnknown;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFBOddBlockSize;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeUnknown;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

public class NIVolumeImpl extends NIResourceImpl implements NIVolume, Comparable, NIDownlevelable{

	private static final long serialVersionUID = -6646813712080054066L;
	
	protected NIVolumeID baseVolume;
	
	protected String userName;
	
	protected NIVolumeID originalBaseVolumeID;
	
	protected NIAddressGroupID addressGroup;
	
	protected NIVolumeGroupID aliasMapVolumeGroup;
	
	protected NIExtentPoolID extentPool;
	
	protected boolean alias;
	
	protected NIVolumeType volumeType;
	
	protected NIDataType dataType;
	
	protected long capacity;
	
	protected int mtm;
	
	protected int accessState;
	
	protected int dataState;
	
	protected int configState;
	
	/**
	 * Stays null after the no-argument constructor until getDeviceType computes it on first use.
	 */
	protected NIDeviceType deviceType = null;
	
	protected int writeCacheMode;
	
	protected long errorCode;
	
	protected int storageAllocMethod = 0;
	
	protected int extentAllocationMethod;
	
	/**
	 * Starts equal to capacity and changes only through setRequestedCapacity.
	 */
	private long requestedCapacity;
	
	private NIPerformanceGroupID perfGrp;
	
	protected NIResourceGroupID resourceGroup;
	
	protected NIExtentPoolID preExtentPool;
	
	protected NIVolumeBackupType backupType;

    public NIVolumeImpl(NIVolumeID baseVolume,String userName,
	        NIVolumeID originalBaseVolumeID,
	        NIAddressGroupID addressGroup,	NIVolumeGroupID aliasMapVolumeGroup,
	        NIExtentPoolID extentPool, boolean alias,
	        NIVolumeType volumeType,NIDataType dataType,
	        int _storageAllocMethod,
	        long capacity, int mtm, int accessState,	int dataState,	int configState,
	        int extentAllocationMethod, 
	        NIPerformanceGroupID perfGrp,
	        NIResourceGroupID resourceGroup,
	        NIExtentPoolID preExtentPool,
	        NIVolumeBackupType backupType){
	        
	    // The delegated constructor does not set preExtentPool, so it is assigned here afterwards.
	    this(baseVolume, userName,
	    		originalBaseVolumeID,
	    		addressGroup, aliasMapVolumeGroup, 
	    		extentPool,alias,volumeType,dataType, _storageAllocMethod,capacity,
	    		mtm,accessState,dataState, 
	    		configState, extentAllocationMethod, 
	    		perfGrp, resourceGroup,
	    		backupType);
	        
	    this.preExtentPool = preExtentPool;
	    }

    public NIVolumeImpl(
			NIVolumeID baseVolume, 
			String userName,
	        NIVolumeID originalBaseVolumeID,
	        NIAddressGroupID addressGroup,
	        NIVolumeGroupID aliasMapVolumeGroup,
	        NIExtentPoolID extentPool, 
	        boolean alias,
	        NIVolumeType volumeType,
	        NIDataType dataType,
	        int _storageAllocMethod,
	        long capacity, 
	        int mtm, 
	        int accessState,
	        int dataState,
	        int configState,
	        int extentAllocationMethod){	        
	    // Supplies no performance group, no resource group and the REGULAR backup type.
	    this(baseVolume, userName,
	    		originalBaseVolumeID,
	    		addressGroup, 
	    		aliasMapVolumeGroup, extentPool,
	    		alias,volumeType,dataType,
	    		_storageAllocMethod,capacity,
	    		mtm,accessState,dataState,
	    		configState,
	    		extentAllocationMethod, 
	    		null, 
	    		null,
	    		NIVolumeBackupType.REGULAR);
	    }
	
	public NIVolumeImpl(NIVolumeID baseVolume, 
			String userName,
	        NIVolumeID originalBaseVolumeID,
	        NIAddressGroupID addressGroup, 
	        NIVolumeGroupID aliasMapVolumeGroup, 
	        NIExtentPoolID extentPool, 
	        boolean alias,
	        NIVolumeType volumeType,
	        NIDataType dataType,
			int _storageAllocMethod,
	        long capacity, 
	        int mtm, 
	        int accessState, 
	        int dataState, 
	        int configState,
	        int extentAllocationMethod,
	        NIPerformanceGroupID perfGrp,
	        NIResourceGroupID resourceGroup,
	        NIVolumeBackupType backupType) {
        this.baseVolume = baseVolume;
        // baseVolume must be non-null here, and the backup type is also pushed onto the ID object.
        this.baseVolume.setVolumeBackupType(backupType);
        this.userName = userName;
        this.originalBaseVolumeID = originalBaseVolumeID;
        this.addressGroup = addressGroup;
        this.aliasMapVolumeGroup = aliasMapVolumeGroup;
        this.extentPool = extentPool;
        this.alias = alias;
        this.volumeType = volumeType;
        this.dataType = dataType;
        this.capacity = capacity;
	    this.requestedCapacity = capacity;
        this.mtm = mtm;
        this.accessState = accessState;
        this.dataState = dataState;
        this.configState = configState;
        this.writeCacheMode = 0;
        this.resourceGroup = resourceGroup;
        this.backupType = backupType;
  
  	    // Only a non-null group goes through the setter, so a null group leaves no change entry.
  	    if( perfGrp != null ){
  			setPerformanceGroup(perfGrp); // enable change_method
  		    }
        
  	    // A value of 0 is stored directly with no change entry; any other value goes through the
  	    // setter and is recorded.
  	    if( _storageAllocMethod == 0 ){
  			this.storageAllocMethod = _storageAllocMethod;
  			 }
  		else {
  			  setStorageAllocationMethod( _storageAllocMethod );
  			  }
        
  		// if extentAllocationMethod is set to the special value of -1,
  		// then we can safely set it to a default value.
  		if( extentAllocationMethod == -1 ){
   		    // The defaults are assigned directly without a change entry: for example storage
   		    // method 1 with -1 gives 3, and storage method 0 with -1 gives 0.
   		    if( _storageAllocMethod == 1 ){
   		    	this.extentAllocationMethod = 3;
            } 
   		    else {
   	           this.extentAllocationMethod = 0;
   	            }
         }
   		else {
   		    // enable change method
   		    setExtentAllocationMethod(extentAllocationMethod);
   		}
  		
  		// now we can determine the device type
  	    determineDeviceType();
  		}
	
	/**
	 * Leaves every field at its default; dataType is null, so a later getDeviceType yields the
	 * unknown device type.
	 */
	public NIVolumeImpl() {}

	public NIVolumeImpl(
				NIVolumeID baseVolume, 
				String userName,
			    NIVolumeID originalBaseVolumeID,
			    NIAddressGroupID addressGroup,
			    NIVolumeGroupID aliasMapVolumeGroup, 
			    NIExtentPoolID extentPool,
			    boolean alias,
			    NIVolumeType volumeType,
			    NIDataType dataType,
			    long capacity, 
			    int mtm, 
			    int accessState, 
			    int dataState, 
			    int configState,
			    int extentAllocationMethod,
			    int writeCacheMode,
			    NIPerformanceGroupID perfGrp) {
		    
	        // Passes 0 as the storage method so it is stored without a change entry.
	        this(baseVolume, userName,
			    originalBaseVolumeID,
			    addressGroup, 
			    aliasMapVolumeGroup, 
			    extentPool,
			    alias,volumeType,dataType,
			    0, 
			    capacity,
			    mtm,accessState,dataState,
			    configState, extentAllocationMethod, 
			    perfGrp,null,
			    NIVolumeBackupType.REGULAR);
	        // Must follow the delegated call, which resets writeCacheMode to 0.
	        this.writeCacheMode = writeCacheMode;
	        }
		
	/**
	 * The three count-key data types map to CKD and the six block types map to FB or odd-size FB;
	 * a null or any other data type maps to unknown.
	 */
	private void determineDeviceType() {		
	   	if( (dataType instanceof NIDataType3380) || 
	   		(dataType instanceof NIDataType3390) || 
	   		(dataType instanceof NIDataType3390Extended) )
		    deviceType = NIDeviceTypeCKD.Option;		
	   	else if (     (dataType instanceof NIDataTypeBlock512) 
	   			   || (dataType instanceof NIDataTypeBlock512T10DIF) 
	   			   || (dataType instanceof NIDataTypeBlock520Protected) 
	   			   || (dataType instanceof NIDataTypeBlock520Unprotected) 
	   			   || (dataType instanceof NIDataTypeBlock520ProtectedVarSize) 
	   			   || (dataType instanceof NIDataTypeBlock520UnprotectedVarSize) ){
		    // Rounds capacity up to whole units of 64 and checks if the count is odd: capacity 64
		    // gives (127)/64 = 1, odd, so FBOddBlockSize; capacity 100 gives 163/64 = 2, even, so
		    // FB; capacity 0 gives 0, even, so FB.
		    if (((capacity + 63) / 64) % 2 == 1)
		       	deviceType = NIDeviceTypeFBOddBlockSize.Option;	
		    else
		    	deviceType = NIDeviceTypeFB.Option;	
	   		} else 
			deviceType = NIDeviceTypeUnknown.Option;
	}
	
	public NIResourceID getID() {
		return this.baseVolume;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public NIVolumeID getOriginalBaseVolumeID() {
        return originalBaseVolumeID;
    }
	
	/**
	 * Builds "ESS/LLVV" from the ID, with the LSS and volume numbers in upper-case hex padded to
	 * two digits: LSS 10 and volume 5 give "0A05". Only one zero is added, so a value like 0x1FF
	 * keeps all three digits.
	 */
	public String getSerialNumber() {
		StringBuffer stringBuff = new StringBuffer();
		String essID = baseVolume.getESS().toString();
		String lssID = Integer.toHexString(baseVolume.getLSS().getLSSNumber()).toUpperCase();
		String volID = Integer.toHexString(baseVolume.getVolNumber()).toUpperCase();
		stringBuff.append(essID).append("/");
			
		stringBuff.append((lssID.length() < 2 )? "0" + lssID : lssID);
		stringBuff.append((volID.length() < 2 )? "0" + volID : volID);

		return stringBuff.toString();
	}
	
	public NIAddressGroupID getAddressGroup() {
		return addressGroup;
	}
	
	public NIDeviceType getDeviceType() {
		// Computes the type on demand for objects whose deviceType was never set.
		if( deviceType == null )
			determineDeviceType();
		return deviceType;
	}

	public NIVolumeGroupID getAliasMapVolumeGroup() {
		return aliasMapVolumeGroup;
	}
	
	public NIExtentPoolID getExtentPool() {
		return extentPool;
	}

	public NIExtentPoolID getPreExtentPool() {
		return preExtentPool;
	}
	
	public boolean isAlias() {
		return alias;
	}
	
	public NIVolumeType getVolumeType() {
		return volumeType;
	}
	
	public NIDataType getDataType() {
		return dataType;
	}

	public long getCapacity() {
		return capacity;
	}
	
	public int getMTM() {
		return mtm;
	}

	public int getAccessState() {
		return accessState;
	}
	
	public int getDataState() {
		return dataState;
	}
	
	public int getConfigState() {
		return configState;
	}
	
	public int getExtentAllocationMethod() {
		return extentAllocationMethod;
	}

	public void setUserName( String userName ) {
		addChangedMethod("setUserName");
		this.userName = userName;
	}
	
	public void setOriginalBaseVolumeID ( NIVolumeID originalBaseVolumeID ){
		addChangedMethod("setOriginalBaseVolumeID");
		this.originalBaseVolumeID = originalBaseVolumeID;
	}
	
	public void setExtentPool (NIExtentPoolID extentPool){
		addChangedMethod("setExtentPool");
		this.extentPool = extentPool;
	}
	
	public void setVolumeType(NIVolumeType volumeType) {
		addChangedMethod("setVolumeType");
		this.volumeType = volumeType;
	}

	public void setDataType(NIDataType dataType) {
		// The current dataType must be non-null for this comparison; the change is recorded only
		// when the value differs, but the device type is always recomputed.
		if( !this.dataType.equals(dataType))
			addChangedMethod("setDataType");
		this.dataType =dataType;
		determineDeviceType();
	}

	public void setID(NIResourceID id) {
		// Replaces the ID without a change entry; the argument must be an NIVolumeID or the cast
		// fails.
		this.baseVolume = (NIVolumeID)id;
	}

	public void setAddressGroup(NIAddressGroupID addressGroup) {
		addChangedMethod("setAddressGroup");
		this.addressGroup = addressGroup;
	}
	
	public void setAliasMapVolumeGroup(NIVolumeGroupID aliasMapVolumeGroup) {
		addChangedMethod("setAliasMapVolumeGroup");
		this.aliasMapVolumeGroup = aliasMapVolumeGroup;
	}
	
	public void setAlias(boolean alias) {
		addChangedMethod("setAlias");
		this.alias = alias;
	}

	public void setCapacity(long capacity) {
		addChangedMethod("setCapacity");
		this.capacity = capacity;
		// Capacity decides FB versus odd-size FB, so the device type is recomputed.
		determineDeviceType();
	}

	public void setMTM(int mtm) {
		addChangedMethod("setMTM");
		this.mtm = mtm;
	}

	public void setAccessState(int accessState) {
		addChangedMethod("setAccessState");
		this.accessState = accessState;
	}
	
	public void setDataState(int dataState) {
		addChangedMethod("setDataState");
		this.dataState = dataState;
	}
	
	public void setConfigState(int configState) {
		addChangedMethod("setConfigState");
		this.configState = configState;
	}

	public int getWriteCacheMode() {
    	return writeCacheMode;    
    }
	public void setWriteCacheMode(int mode){
		addChangedMethod("setWriteCacheMode");
		writeCacheMode = mode;
	}

	public int getErrorCode() {
		// Narrows the stored long to int, dropping the upper 32 bits.
		return (int) errorCode;
	}
	
	public void setErrorCode(long code){
		 // Stored without a change entry.
		 errorCode = code;
	}
	
	public void setExtentAllocationMethod(int method){
		addChangedMethod("setExtentAllocationMethod");
		this.extentAllocationMethod = method;
	}

    public int getStorageAllocationMethod() {
		return this.storageAllocMethod;
	}
    
    public void setStorageAllocationMethod(int method) {
        addChangedMethod("setStorageAllocationMethod");
        this.storageAllocMethod = method;
        }
    
    private boolean isStandardVolume(){
    	// True only for storage allocation method 0.
    	if(  storageAllocMethod == 0 ){
    	    return true;
    	    }
    	else {
    	    return false;
    	    }
    }

	/**
	 * Calls getSerialNumber, so baseVolume and its ESS and LSS must be non-null for this to
	 * succeed.
	 */
	public String toString(){
 		 StringBuffer sb = new StringBuffer("NIVolume: [");
		 sb.append("id = " + baseVolume + ", ");
		 sb.append("userName = " + userName + ", ");
		 sb.append("originalBaseVolumeID = " + originalBaseVolumeID + ", ");
		 sb.append("volumeSerialNumber = " + getSerialNumber() + ", ");
		 sb.append("addressGroup = " + addressGroup + ", ");
		 sb.append("aliasMapVolumeGroup = " + aliasMapVolumeGroup + ", ");
		 sb.append("extentPool = " + extentPool + ", ");
		 sb.append("alias = " + alias + ", ");
		 sb.append("volumeType = " + volumeType + ", ");
		 sb.append("dataType = " + dataType + ", ");
		 sb.append("capacity = " + capacity + ", ");
		 sb.append("mtm = " + mtm + ", ");
		 sb.append("accessState = " + accessState + ", ");
		 sb.append("dataState = " + dataState + ", ");
		 sb.append("configState = " + configState + ", ");
		 sb.append("writeCacheMode = " + writeCacheMode + ", ");
		 
		 sb.append("storageAllocMethod: " + storageAllocMethod  + ", ");
		 
    	 sb.append("errorCode = " + errorCode + ", ");
    	 sb.append("extentAllocationMethod = " + extentAllocationMethod + ", ");
		 
		 sb.append("requestedCapacity = " + requestedCapacity + ", ");
		 sb.append("perfGrp = " + perfGrp + ", ");
	     sb.append("resourceGroup = " + resourceGroup + ", ");
	     sb.append("preExtentPool = " + preExtentPool + ", ");
	     sb.append("backupType = " + backupType + ", ");
		 return sb.toString();
	    } 

	public boolean isCapacityValid() {
		  // Returns true for every volume.
		  return true;
	}
	
	public long getRequestedCapacity() {

		return requestedCapacity;
    }
    public void setRequestedCapacity( long capacity ){
    	// Compares with the current capacity, not the previous requested value, so asking for the
    	// existing capacity records no change.
    	if( capacity != this.capacity )
    		addChangedMethod("setRequestedCapacity");
	    requestedCapacity = capacity;
    	}
    
    public NIPerformanceGroupID getPerformanceGroup() {
		return this.perfGrp;
    }
    public void setPerformanceGroup( NIPerformanceGroupID perfGrp ){
		// Records a change even when the group is null or unchanged.
		addChangedMethod("setPerformanceGroup");
    	this.perfGrp = perfGrp;
    	}

	public int compareTo(Object obj) {
		int result = -1;
		// Orders by volume ID; null or any object that is not an NIVolumeImpl gives -1.
		if(obj != null && obj instanceof NIVolumeImpl){
			result = baseVolume.compareTo(((NIVolumeImpl)obj).getID());		
		}		    	
		return result;
	}
	
	/**
	 * Compares placement and sizing only: extent pool, volume type, data type, capacity, both
	 * allocation methods, performance group and resource group; ID, user name and states are
	 * ignored. The argument must be an NIVolumeImpl because of the casts, and this volume's
	 * extentPool, volumeType and dataType must be non-null; a null performance or resource group
	 * matches only null.
	 */
	public boolean isAttriEquals(NIVolume obj){
		boolean isEqual = true;	
		if (obj == null)
			isEqual = false;
		else if(!(
				(this.extentPool.compareTo(((NIVolumeImpl)obj).getExtentPool()) == 0) &&
				this.volumeType.equals(((NIVolumeImpl)obj).getVolumeType()) &&
				this.dataType.equals(((NIVolumeImpl)obj).getDataType()) && 
				(this.capacity == ((NIVolumeImpl)obj).getCapacity()) &&
				(this.storageAllocMethod == ((NIVolumeImpl)obj).getStorageAllocationMethod()) &&
				(this.extentAllocationMethod == ((NIVolumeImpl)obj).getExtentAllocationMethod()) &&
				((this.perfGrp == null) ? ((NIVolumeImpl)obj).getPerformanceGroup() == null : this.perfGrp.compareTo(((NIVolumeImpl)obj).getPerformanceGroup()) == 0) &&
				((this.resourceGroup == null ? ((NIVolumeImpl)obj).getResourceGroup() == null :  this.resourceGroup.compareTo(((NIVolumeImpl)obj).getResourceGroup()) == 0))
				))
			isEqual = false;
		
		return isEqual;
	}

    public NIResourceGroupID getResourceGroup() {
		return resourceGroup;
	}
    
    public void setResourceGroup(NIResourceGroupID resourceGroupID) {
		addChangedMethod("setResourceGroup");
		this.resourceGroup = resourceGroupID;
	}

	@Override
	public void toDownlevelVersion() {
		// Only the data type changes here; deviceType keeps the value computed from the earlier
		// data type.
		if ( this.dataType != null  ){
			if ((this.dataType instanceof NIDataTypeBlock512T10DIF) ||
				(this.dataType instanceof NIDataTypeBlock520ProtectedVarSize) ||
				(this.dataType instanceof NIDataTypeBlock520UnprotectedVarSize)) {
					this.dataType = NIDataTypeUnknown.Option;
			}
		}		
	}
	
	public int getIntegerBackupType(){
	    int backupType = 0;
	    // REGULAR maps to 0 and BACKUP to 1; null or any other type also gives 0.
	    if( this.backupType == NIVolumeBackupType.REGULAR )
	    	backupType = 0;
	    else if( this.backupType == NIVolumeBackupType.BACKUP )
	    	backupType = 1;
	    
	    return backupType;
	    }

	public NIVolumeBackupType getBackupType(){
		return this.backupType;
		}
	
	public void setBackupType( NIVolumeBackupType backupType ){
		// Updates only this field; the ID's backup type, set in the constructor, is left as it
		// was.
		addChangedMethod("setBackupType");
	    this.backupType = backupType;
		}


}
