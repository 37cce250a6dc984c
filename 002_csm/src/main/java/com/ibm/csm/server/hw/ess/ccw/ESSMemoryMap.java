package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.ess.api.config.ESSConfig;

/** 
 * ESSMemoryMap keeps track of the ESS device and its bitmap configuration.
 */
public class ESSMemoryMap extends DeviceMemoryMap {
	
	private ESSConfig essBitmap = null;

	ESSMemoryMap(){
		super();
	}
	
	/**
	 * Get the bitmap for the ESS
	 */
	public ESSConfig getEssBitmap() {
		return essBitmap;
	}

	/**
	 * Set the bitmap for the ESS
	 */
	protected void setEssBitmap(ESSConfig essBitmap) {
		// The field is assigned before the name is read, so a null config throws here after the
		// old config has been replaced.
		this.essBitmap = essBitmap;   
		String essName = essBitmap.getEssName();
		// Each box name is registered once; a null name is never added.
		if ( false == containsDevice(essName) &&  null != essName)
			addDevice( essBitmap.getEssName() );
	}
	
	@Override
	public String toString(){
		if (null == essBitmap) return "Null bitmap";
		return "ESSMEMORYMAP:"+essBitmap.getEssName();
	}

}
