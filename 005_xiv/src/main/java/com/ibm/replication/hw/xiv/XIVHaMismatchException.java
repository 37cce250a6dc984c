/*
 * Exception that records a source name and a target name given to its constructor and returns them
 * unchanged through two getters.
 */
package com.ibm.replication.hw.xiv;

public class XIVHaMismatchException extends XIVException {

    private static final long serialVersionUID = 13131313L;

    private String srcName;
    private String tgtName;


    public XIVHaMismatchException(String srcName, String tgtName){
    	
    	this.srcName = srcName;
    	this.tgtName = tgtName;
    	
    }

	public String getSrcName() {
		return srcName;
	}

	public String getTgtName() {
		return tgtName;
	}
    
}
