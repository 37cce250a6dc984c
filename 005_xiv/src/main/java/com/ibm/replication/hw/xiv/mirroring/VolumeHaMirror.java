/*
 * Holds the inputs for creating an HA configuration for one volume: the target, the source and
 * target volume names, whether to create the slave and in which remote pool, the initialization
 * type and a multisite flag. Both constructors store their arguments and then validate them
 * through CheckParameters, which also works out whether the source and target names match. The
 * boolean getters return their flags as yes/no strings.
 */
package com.ibm.replication.hw.xiv.mirroring;

/**
 * Provides the parameters necessary to create an ha configuration.
 * 
 *
 */
public class VolumeHaMirror extends Mirror {
	
	private String srcVolumeName = null;
	private String tgtVolumeName = null;
	private boolean createSlave = false;
	private String remotePoolName = null;
	private InitType initType = InitType.offline;
	private boolean namesMatch = true;
	private boolean multisite = false;
	
	/**
	 * This constructor leaves createSlave false and remotePoolName null, so only the volume-name
	 * check can fail.
	 */
	public VolumeHaMirror(String targetName, String srcVolumeName, String tgtVolumeName, boolean multisite, InitType initType) {
		super(targetName);
		this.srcVolumeName = srcVolumeName;
		this.tgtVolumeName = tgtVolumeName;
		this.multisite = multisite;
		this.initType = initType;
		
		CheckParameters();
	}

	public VolumeHaMirror(String targetName, String srcVolumeName, String tgtVolumeName, boolean createSlave, String remotePoolName, InitType initType, boolean multisite) {
		super(targetName);
		this.srcVolumeName = srcVolumeName;
		this.tgtVolumeName = tgtVolumeName;
		this.createSlave = createSlave;
		this.remotePoolName = remotePoolName;
		this.initType = initType;
		this.multisite = multisite;
		
		CheckParameters();
	}
	
	public boolean doSrcAndTgtMatch() {
		return namesMatch;
	}
	
	private void CheckParameters() {
		// Volume name
		if ((null == srcVolumeName) || ("".equals(srcVolumeName))) {
			throw new IllegalArgumentException("volume name must not be null or empty");
		}
		
		// Createslave requires remote pool
		if (createSlave) {
			if ((null == remotePoolName) || ("".equals(remotePoolName))) {
				throw new IllegalArgumentException("remote pool name must not be null or empty");
			}
		}
		
		// Flag to detect if source and target names match
		if (!srcVolumeName.equals(tgtVolumeName)) {
			namesMatch = false;
		}

	}

	public String getVolumeName() {
		return srcVolumeName;
	}
	
	public String getCreateSlave() {
		return createSlave ? "Yes" : "No";
	}

	public String getRemotePoolName() {
		return remotePoolName;
	}

	public String getInitType() {
		return initType.toString();
	}

	public String getSrcVolumeName() {
		return srcVolumeName;
	}

	public String getTgtVolumeName() {
		return tgtVolumeName;
	}
	
	public String getMultisite() {
		return multisite ? "yes" : "no";
	}
}
