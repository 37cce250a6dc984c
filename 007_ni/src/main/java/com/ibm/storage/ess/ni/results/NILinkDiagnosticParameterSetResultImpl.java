package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NILinkDiagnosticParameterSetResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPortDiagnosticParameter;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;

import java.io.Serializable;

/**
 * This class is used to represent a link diagnostic parameter
 * set result
 */
public class NILinkDiagnosticParameterSetResultImpl extends
		NIResultImpl implements NILinkDiagnosticParameterSetResult, Serializable {


	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	private NIIOPortID  	IOPort;
	private NIPortDiagnosticParameter portParameters;
	private NIPortDiagnosticParameter attachedPortParameters;
	
	/**
	 * Constructor
	 * @param success the success flag
	 * @param code the error code
	 * @param portID the IO port
	 * @param portParameters the set of port diagnostic parameters
	 * @param attachedPortParameters the set of attached port diagnostic parameters
	 */
	public NILinkDiagnosticParameterSetResultImpl(boolean success, long code, NIIOPortID  portID, 
			NIPortDiagnosticParameter portParameters, NIPortDiagnosticParameter attachedPortParameters) {
		// Any of the port arguments may be null; toString then prints "null" for that entry.
		super(success, code);
		this.IOPort = portID;
		this.portParameters = portParameters;
		this.attachedPortParameters = attachedPortParameters;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.application.results.performance.NILinkDiagnosticParameterSetResult#getPortParameters()
	 */
	public NIPortDiagnosticParameter getPortParameters() {
		return portParameters;
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.application.results.performance.NILinkDiagnosticParameterSetResult#getAttachedPortParameters()
	 */
	public NIPortDiagnosticParameter getAttachedPortParameters() {
		return attachedPortParameters;
	}

	/* (non-Javadoc)
	 * @see com.ibm.storage.ess.ni.application.results.performance.NILinkDiagnosticParameterSetResult#getIOPort()
	 */
	public NIIOPortID getIOPort() {
		return IOPort;
	}

	public String toString() {
		// This does not build on super.toString(). It prints the code through getCode() and does
		// not show whether the result succeeded.
		StringBuffer sb = new StringBuffer("PERF Link Diagnostic Parameters >>>: NILinkDiagnosticParameterSetResult: [");
		sb.append("Error Code : " + this.getCode()
				+ ", ");
		sb.append("IO Port : " + this.IOPort
				+ ", ");
		sb.append("Port Diagnostic Parameters :  " + this.portParameters
				+ ", ");
		sb.append("Attached Port Diagnostic Parameters :  " + this.attachedPortParameters
				+ "]");		
		return sb.toString();
	}
}
