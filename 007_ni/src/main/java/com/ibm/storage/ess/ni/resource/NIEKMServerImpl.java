/*
 * Holds one encryption key manager server's address, port, condition, path status, access
 * timestamps, certificate bytes, key protocol and encryption groups. Every constructor ends in the
 * fullest one, which stores the fields and derives a decorated path summary status from the raw
 * one; readObject does the same derivation for serialized objects that lack it. The IP, port,
 * condition, path status, access-date and certificate setters record their SET_ constant with
 * addChangedMethod before assigning. Two servers are equal when their IDs compare as 0.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIEGCertDetails;
import com.ibm.storage.ess.ni.application.resource.NIEKMServer;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.identifiers.NIEKMServerID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class NIEKMServerImpl extends NIResourceImpl implements NIEKMServer {

	private static final long serialVersionUID = 1L;

	/**
	 * Names passed to addChangedMethod by the matching setters to mark which field was changed.
	 */
	public final static String SET_CONDITION = "setCondition";
	public final static String SET_PATH_SUMMARY_STATUS = "setPathSummaryStatus";
	public final static String SET_LAST_SUCCESSFUL_ACCESS = "setLastSuccessfulAccessDate";
	public final static String SET_LAST_FAILED_ACCESS = "setLastFailedAccessDate";
	public final static String SET_IP = "setIP";
	public final static String SET_PORT = "setPort";
	public final static String SET_CERTIFICATE = "setCertificate";

	public final static String NO_CERTIFICATE = "";
	
	/**
	 * The int default a field gets when a serialized stream carries no value for it; readObject
	 * treats a decorated status of 0 as not set.
	 */
	private static final int UNKNOWN_DECORATED_STATUS=0;
	private String ip;
	private int port;
	private int condition;
	private NIEKMServerID ekmId;
	private int pathSummaryStatus;
	/**
	 * Set only in the full constructor and in readObject, so setPathSummaryStatus leaves it at its
	 * earlier value.
	 */
	private int decoratedPathSummaryStatus;
	/**
	 * The shortest constructor fills these four per-HMC dates with midnight 1 January 1970 instead
	 * of leaving them null.
	 */
	private Calendar lastSuccessfulAccessOnHMC1;
	private Calendar lastSuccessfulAccessOnHMC2;
	private Calendar lastFailedAccessOnHMC1;
	private Calendar lastFailedAccessOnHMC2;
	private int portStatus;
	/**
	 * Returned by getLastSuccessfulAccessDate and replaced by setLastSuccessfulAccessDate,
	 * separately from the two per-HMC success dates.
	 */
	private Calendar lastAccess;
	private byte certificate[];
	private String certificateName;
	private NIKeyServerProtocol keyProtocol;
	private NIEncryptionGroupType[] encryptionGroupTypes;
	private int[] encryptionGroupIDs;
	
	private NIEGCertDetails certDetails;
	
	/**
	 * @return the certDetails
	 */
	@Override
	public NIEGCertDetails getCertDetails() {
		return certDetails;
	}

	/**
	 * @param certDetails the certDetails to set
	 */
	public void setCertDetails(NIEGCertDetails certDetails) {
		this.certDetails = certDetails;
	}

	/**
	 * Chains through the eleven-argument constructor, which supplies protocol IPP, one DAR group
	 * and group ID 1; the null dates passed in are then replaced by the value from getInitialTime.
	 */
	public NIEKMServerImpl(NIEKMServerID ekmId, String ip, int port, int condition, int portStatus,
			int pathSummaryStatus, Calendar lastAccess) {
		this(ekmId, ip, port, condition, portStatus, pathSummaryStatus, lastAccess, null,null,null,null);
		lastSuccessfulAccessOnHMC1 = getInitialTime();
		lastSuccessfulAccessOnHMC2 = getInitialTime();
		lastFailedAccessOnHMC1 = getInitialTime();
		lastFailedAccessOnHMC2 = getInitialTime();
	}

	/**
	 * Fills in the defaults: key protocol IPP, a single DAR encryption group type and group ID 1.
	 */
	public NIEKMServerImpl(NIEKMServerID ekmId, String ip, int port, int condition, int portStatus,
			int pathSummaryStatus, Calendar lastAccess, Calendar lastSuccessfulAccessOnHMC1,
			Calendar lastSuccessfulAccessOnHMC2, Calendar lastFailedAccessOnHMC1, Calendar lastFailedAccessOnHMC2) {

		this(ekmId, ip, port, condition, portStatus, pathSummaryStatus, lastAccess, lastSuccessfulAccessOnHMC1,
				lastSuccessfulAccessOnHMC2, lastFailedAccessOnHMC1, lastFailedAccessOnHMC2,
				NIKeyServerProtocol.IPP,
				new NIEncryptionGroupType[] { NIEncryptionGroupType.DAR }, new int[] { 1 });

	}

	/**
	 * The seven-argument constructor already set IPP, DAR and ID 1; this one overwrites the
	 * protocol and builds fresh DAR and {1} arrays.
	 */
	public NIEKMServerImpl(NIEKMServerID ekmId, String ip, int port, int condition, int portStatus,
			int pathSummaryStatus, Calendar lastAccess, NIKeyServerProtocol keyProtocol) {

		this(ekmId, ip, port, condition, portStatus, pathSummaryStatus, lastAccess);
		this.keyProtocol = keyProtocol;
		this.encryptionGroupIDs = new int[] { 1 };
		this.encryptionGroupTypes = new NIEncryptionGroupType[] { NIEncryptionGroupType.DAR };
	}

	public NIEKMServerImpl(NIEKMServerID ekmId, String ip, int port, int condition, int portStatus,
			int pathSummaryStatus, Calendar lastAccess, NIKeyServerProtocol keyProtocol,
			NIEncryptionGroupType[] encryptionGroupTypes, int[] encryptionGroupIDs) {

		// The arrays are stored as given; passing null leaves them null, which toString prints as
		// "null".
		this(ekmId, ip, port, condition, portStatus, pathSummaryStatus, lastAccess);
		this.keyProtocol = keyProtocol;
		this.encryptionGroupTypes = encryptionGroupTypes;
		this.encryptionGroupIDs = encryptionGroupIDs;
	}

	public NIEKMServerImpl(NIEKMServerID ekmId, String ip, int port, int condition, int portStatus,
			int pathSummaryStatus, Calendar lastAccess, Calendar lastSuccessfulAccessOnHMC1,
			Calendar lastSuccessfulAccessOnHMC2, Calendar lastFailedAccessOnHMC1, Calendar lastFailedAccessOnHMC2,
			NIKeyServerProtocol keyProtocol, NIEncryptionGroupType[] encryptionGroupTypes, int[] encryptionGroupIDs) {

		this.ip = ip;
		this.port = port;
		this.condition = condition;
		this.ekmId = ekmId;
		this.portStatus = portStatus;
		this.pathSummaryStatus = pathSummaryStatus;
		this.lastAccess = lastAccess;
		this.lastSuccessfulAccessOnHMC1 = lastSuccessfulAccessOnHMC1;
		this.lastSuccessfulAccessOnHMC2 = lastSuccessfulAccessOnHMC2;
		this.lastFailedAccessOnHMC1 = lastFailedAccessOnHMC1;
		this.lastFailedAccessOnHMC2 = lastFailedAccessOnHMC2;
		
		/* path summary states 10 and 20 are decorated as 60 */ 
		if (10 == pathSummaryStatus
				|| 20 == pathSummaryStatus) {
			this.decoratedPathSummaryStatus = 60;
		} else {
			// Any other status is kept as is, so 20 becomes 60 while 30 stays 30.
			this.decoratedPathSummaryStatus = pathSummaryStatus;
		}
		
		this.keyProtocol = keyProtocol;

		this.encryptionGroupTypes = encryptionGroupTypes;
		this.encryptionGroupIDs = encryptionGroupIDs;
	}

	@Override
	public String getIP() {
		return ip;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public NIResourceID getID() {
		return ekmId;
	}

	@Override
	public int getCondition() {
		return condition;
	}

	@Override
	public int getPathSummaryStatus() {
		return pathSummaryStatus;
	}
	
	@Override
	public int getDecoratedPathSummaryStatus() {
		return decoratedPathSummaryStatus;
	}

	@Override
	public Calendar getLastSuccessfulAccessDate() {
		// Returns lastAccess, not either per-HMC success date.
		return lastAccess;
	}

	public void setLastSuccessfulAccessDate(Calendar lastAccess) {
		addChangedMethod(SET_LAST_SUCCESSFUL_ACCESS);
		this.lastAccess = lastAccess;
	}

	public void setLastFailedAccessDate(Calendar lastFailedAccess) {
		addChangedMethod(SET_LAST_FAILED_ACCESS);
		// NISecurityUtil.getHMC() picks the slot: a result of 1 writes the HMC1 date, any other
		// value writes the HMC2 date.
		if (NISecurityUtil.getHMC() == 1) {
			this.lastFailedAccessOnHMC1 = lastFailedAccess;
		} else {
			this.lastFailedAccessOnHMC2 = lastFailedAccess;
		}
	}

	@Override
	public int getPortStatus() {
		return portStatus;
	}

	public void setIP(String ip) {
		addChangedMethod(SET_IP);
		this.ip = ip;
	}

	/**
	 * Unlike the neighbouring setters, records no changed method.
	 */
	public void setPortStatus(int portStatus) {
		this.portStatus = portStatus;
	}

	public void setPort(int port) {
		addChangedMethod(SET_PORT);
		this.port = port;
	}

	@Override
	public void setCondition(int condition) {
		addChangedMethod(SET_CONDITION);
		this.condition = condition;
	}

	public void setPathSummaryStatus(int pathSummaryStatus) {
		addChangedMethod(SET_PATH_SUMMARY_STATUS);
		this.pathSummaryStatus = pathSummaryStatus;
	}

	@Override
	public Calendar getLastSuccessfulAccessDateOnHMC1() {
		return lastSuccessfulAccessOnHMC1;
	}

	@Override
	public Calendar getLastSuccessfulAccessDateOnHMC2() {
		return lastSuccessfulAccessOnHMC2;
	}

	@Override
	public Calendar getLastFailedAccessDateOnHMC1() {
		return lastFailedAccessOnHMC1;
	}

	@Override
	public Calendar getLastFailedAccessDateOnHMC2() {
		return lastFailedAccessOnHMC2;
	}

	@Override
	public String toString() {
		// Joins the group IDs and types with commas, for example IDs {1, 3} give "1,3"; an empty
		// array gives an empty string.
		String st=new String("");
		String protocols=new String("");
		if(null != encryptionGroupIDs){
		for(int i=0;i<encryptionGroupIDs.length;i++){
			st= st + encryptionGroupIDs[i];
			if(i+1 <encryptionGroupIDs.length){
				st=st+",";
			}
		}
		}
		if(null != encryptionGroupTypes) {
			for(int i=0; i<encryptionGroupTypes.length; i++) {
				protocols += encryptionGroupTypes[i];
				if(i+1 <encryptionGroupTypes.length){
					protocols += ",";
				}
			}
		}
		// The '#' separates date from time; dates are formatted in the default time zone.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd#HH:mm:ss");
		
		StringBuffer stBuff = new StringBuffer("NIEKMServerImpl[ ");
		stBuff.append("ID = " + ekmId + ", ");
		stBuff.append("ServerIP = " + ip + ", ");
		stBuff.append("ServerPort = " + port + ", ");
		stBuff.append("Condition = " + condition + ", ");
		stBuff.append("PathSummaryState = " + pathSummaryStatus + ", ");
		stBuff.append("DecoratedPathSummaryState = " + decoratedPathSummaryStatus + ", ");
		stBuff.append("PortStatus = " + portStatus + ", ");
		// lastAccess is printed through Calendar.toString, unlike the four per-HMC dates which use
		// the formatter.
		stBuff.append("LastAccess = " + lastAccess + ", ");
		stBuff.append(
				"lastSuccessfulAccessOnHMC1 = " + (lastSuccessfulAccessOnHMC1 == null ? null : sdf.format(lastSuccessfulAccessOnHMC1.getTime())) + ", ");
		stBuff.append(
				"lastSuccessfulAccessOnHMC2 = " + (lastSuccessfulAccessOnHMC2 == null ? null : sdf.format(lastSuccessfulAccessOnHMC2.getTime())) + ", ");
		stBuff.append(
				"lastFailedAccessOnHMC1 = " + (lastFailedAccessOnHMC1 == null ? null : sdf.format(lastFailedAccessOnHMC1.getTime())) + ", ");
		stBuff.append(
				"lastFailedAccessOnHMC2 = " + (lastFailedAccessOnHMC2 == null ? null : sdf.format(lastFailedAccessOnHMC2.getTime())) + ", ");
		stBuff.append("CertificateName = " + getCertificateName() + ", ");
		stBuff.append("KeyProtocol = " + (keyProtocol == null ? "null" : keyProtocol.name() + ", "));
		stBuff.append("EncryptionTypes = " + (encryptionGroupTypes == null ? "null" : protocols + ", "));
		stBuff.append("EncryptionGroups = " + (encryptionGroupIDs == null ? "null" : st + "] "));
		
		return stBuff.toString();
	}

	public byte[] getCertificate() {
		return certificate;
	}

	@Override
	public void setCertificate(String filename) throws IOException {
		FileInputStream fin = null;
		File file = null;
		long flen2 = 0;
		byte buffer2[] = null;
		// A null, empty or all-blank name clears both the bytes and the name; both branches record
		// SET_CERTIFICATE.
		if (filename != null && !filename.trim().equalsIgnoreCase("")) {
			try {
				file = new File(filename);
				// The file length, cast to int, sizes the buffer; the loop reads until the buffer
				// is full or read returns 0 or -1, so if read returns 1024 then 476 for a
				// 1500-byte file, off reaches 1500 and the loop stops.
				flen2 = file.length();
				fin = new FileInputStream(file);
				buffer2 = new byte[(int) flen2];
				int off = 0;
				int n;
				while (off < buffer2.length && (n = fin.read(buffer2, off, buffer2.length - off)) > 0)
					off += n;
				// Stores the last path element, trimmed, with spaces turned into underscores, so
				// "/tmp/my cert.pem" becomes "my_cert.pem"; an IOException before this point
				// leaves both fields and the change record untouched.
				certificateName = file.getName().trim().replaceAll(" ", "_");
				this.certificate = buffer2;
				// mark the certificate as changed
				addChangedMethod(SET_CERTIFICATE);
			} finally {

				// A failure while closing is swallowed so it cannot replace an exception thrown by
				// the read.
				try {
					if (fin != null)
						fin.close();
				} catch (Exception e) {
				}

			}
		} else {
			this.certificate = null;
			certificateName = null;
			// mark the certificate as changed
			addChangedMethod(SET_CERTIFICATE);
		}
	}

	@Override
	public String getCertificateName() {
		return certificateName;
	}

	/**
	 * Sets only the name, without touching the certificate bytes or recording a change.
	 */
	public void setCertificateName(String filename) {
		certificateName = filename;
	}

	@Override
	public boolean equals(Object obj) {
		// True when obj is any NIEKMServer whose ID compares as 0 with ekmId; null or another type
		// gives false.
		if (obj instanceof NIEKMServer) {
			return ekmId.compareTo(((NIEKMServer) obj).getID()) == 0;
		}
		return false;
	}

	private Calendar getInitialTime() {
		// Calendar.set does not reset milliseconds, so the result keeps the millisecond value of
		// the current time.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.set(1970, 0, 1, 0, 0, 0); // midnight 1-Jan-1970
		return cal;
	}
	
	/**
	 * A stream without decoratedPathSummaryStatus yields 0 here; the raw status is then copied as
	 * is, without the 10 and 20 to 60 mapping done by the constructor.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();		
		if(decoratedPathSummaryStatus == UNKNOWN_DECORATED_STATUS) {
			this.decoratedPathSummaryStatus = this.pathSummaryStatus;
		}					
	}

	/**
	 * This setter and the two encryption group setters assign directly and record no changed
	 * method.
	 */
	@Override
	public void setKeyProtocol(NIKeyServerProtocol keyProtocol) {
		this.keyProtocol = keyProtocol;

	}

	@Override
	public NIKeyServerProtocol getKeyProtocol() {
		return keyProtocol;
	}

	@Override
	public void setEncryptionGroupTypes(NIEncryptionGroupType[] encryptionGroupTypes) {
		this.encryptionGroupTypes = encryptionGroupTypes;

	}

	@Override
	public NIEncryptionGroupType[] getEncryptionGroupTypes() {
		return encryptionGroupTypes;
	}

	@Override
	public void setEncryptionGroupIDs(int[] encryptionGroupIDs) {
		this.encryptionGroupIDs = encryptionGroupIDs;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	@Override
	public int[] getEncryptionGroupIDs() {
		return encryptionGroupIDs;
	}

}
