package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NICloudServiceProvider;
import com.ibm.storage.ess.ni.application.resource.attribute.NIIPAddressPair;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Cloud service provider resource. It holds the connection settings, optional certificate bytes
 * read from files, and an action string that is stored and returned unchanged.
 */
public class NICloudServiceProviderImpl extends NIResourceImpl implements NICloudServiceProvider {

	private static final long serialVersionUID = 1L;

	/** Action to add a CSP. */
	public static final String ACTION_ADD = "add";

	private NIResourceID id;
	private String cloudName;
	private String cloudType;
	private String userName;
	private String passwd;
	private String tenantName;
	private String endPoint;
	private NIIPAddressPair[] ipAddressPairs;
	private int encryptionID;
	private int nodeNumber;
	private byte sysCert[];
	private String sysCertName;
	private byte rootCert[];
	private String rootCertName;
	private byte intermCert[];
	private String intermCertName;
	private boolean nossl;
	private String location;
	private int notest;

	// the action to be taken
	private String action;

	/**
	 * Every other constructor chains to this one first. Anything it does not set keeps its Java
	 * default: null, false or 0, except nodeNumber.
	 */
	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID) {
		// Only the constructors that take a nodeNumber argument overwrite this -1.
		nodeNumber = -1; // default node number when none is given
		this.id = id;
		this.cloudName = cloudName;
		this.cloudType = cloudType;
		this.userName = userName;
		this.passwd = passwd;
		this.tenantName = tenantName;
		this.endPoint = endPoint;
		this.encryptionID = encryptionID;
	}

	/**
	 * The certificate names are stored as given. The certificate bytes stay null until one of the
	 * load methods reads a file.
	 */
	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID,
			final String sysCertName, final String rootCertName, final String intermCertName,
			boolean nossl) {
		this(id, cloudName, cloudType, userName, passwd, tenantName, endPoint, encryptionID);
		this.sysCertName = sysCertName;
		this.rootCertName = rootCertName;
		this.intermCertName = intermCertName;
		this.nossl = nossl;
	}

	/**
	 *
	 * @param id
	 *            - NIResourceID
	 * @param cloudName
	 *            - String
	 * @param cloudType
	 *            - String
	 * @param userName
	 *            - String
	 * @param passwd
	 *            - String
	 * @param tenantName
	 *            - String
	 * @param endPoint
	 *            - String
	 * @param encryptionID
	 *            //Optional not Nullable
	 * @param sysCertName
	 *            //Optional Nullable
	 * @param rootCertName
	 *            //Optional Nullable
	 * @param intermCertName
	 *            //Optional Nullable
	 * @param nossl
	 *            //optional Not nullable
	 * @param ipAddressPairs
	 *            //optional Not Nullable
	 * @param location
	 *            //Optional Not nullable
	 */
	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID,
			final String sysCertName, final String rootCertName, final String intermCertName,
			boolean nossl, final NIIPAddressPair[] ipAddressPairs, String location) {
		this(id, cloudName, cloudType, userName, passwd, tenantName, endPoint, encryptionID);
		this.sysCertName = sysCertName;
		this.rootCertName = rootCertName;
		this.intermCertName = intermCertName;
		this.nossl = nossl;
		this.ipAddressPairs = ipAddressPairs;
		this.location = location;
	}

	/**
	 * notest is stored as passed. Constructors without it leave 0.
	 */
	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID,
			final String sysCertName, final String rootCertName, final String intermCertName,
			boolean nossl, final NIIPAddressPair[] ipAddressPairs, String location, int notest) {
		this(id, cloudName, cloudType, userName, passwd, tenantName, endPoint, encryptionID);
		this.sysCertName = sysCertName;
		this.rootCertName = rootCertName;
		this.intermCertName = intermCertName;
		this.nossl = nossl;
		this.ipAddressPairs = ipAddressPairs;
		this.location = location;
		this.notest = notest;
	}

	/**
	 * Constructors that take nodeNumber set no certificate names, so those stay null.
	 */
	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID,
			boolean nossl, final NIIPAddressPair[] ipAddressPairs, String location,
			int nodeNumber) {
		this(id, cloudName, cloudType, userName, passwd, tenantName, endPoint, encryptionID);
		this.nodeNumber = nodeNumber;
		this.nossl = nossl;
		this.ipAddressPairs = ipAddressPairs;
		this.location = location;
	}

	public NICloudServiceProviderImpl(NIResourceID id, String cloudName, String cloudType,
			String userName, String passwd, String tenantName, String endPoint, int encryptionID,
			boolean nossl, final NIIPAddressPair[] ipAddressPairs, String location, int nodeNumber,
			int notest) {
		this(id, cloudName, cloudType, userName, passwd, tenantName, endPoint, encryptionID);
		this.nodeNumber = nodeNumber;
		this.nossl = nossl;
		this.ipAddressPairs = ipAddressPairs;
		this.location = location;
		this.notest = notest;
	}

	@Override
	public NIResourceID getID() {
		return id;

	}

	@Override
	public String getCloudName() {
		return cloudName;

	}

	@Override
	public String getCloudType() {
		return cloudType;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getTenantName() {
		return tenantName;
	}

	@Override
	public String getEndpoint() {
		return endPoint;
	}

	@Override
	public int getEncryptionID() {
		return encryptionID;
	}

	public String getPasswd() {
		return passwd;

	}

	@Override
	public int getNodeNumber() {
		return nodeNumber;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getCertificate() {
		return sysCert;
	}

	public byte[] getRootCertificate() {
		return rootCert;
	}

	public byte[] getIntermCertificate() {
		return intermCert;
	}

	@Override
	public String getCertificateName() {
		return sysCertName;
	}

	@Override
	public String getRootCertName() {
		return rootCertName;
	}

	@Override
	public String getIntermediateCertName() {
		return intermCertName;
	}

	@Override
	public NIIPAddressPair[] getIPAddressPairs() {
		return ipAddressPairs;
	}

	@Override
	public String getLocation() {
		return location;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Loads the certificate.
	 *
	 * @param filename
	 *            filename name of the certificate.
	 * @throws IOException
	 */
	public void loadCertificate(final String filename) throws IOException {
		// No code compares against "SystemCert". Any type other than RootCert or IntermCert fills
		// the system certificate slot.
		loadCert(filename, "SystemCert");
	}

	/**
	 * Loads the root certificate.
	 *
	 * @param filename
	 *            filename name of the certificate.
	 * @throws IOException
	 */
	public void loadRootCert(final String filename) throws IOException {
		loadCert(filename, "RootCert");
	}

	/**
	 * Loads the intermediate certificate.
	 *
	 * @param filename
	 *            filename name of the certificate.
	 * @throws IOException
	 */
	public void loadIntermediateCert(final String filename) throws IOException {
		loadCert(filename, "IntermCert");
	}

	/**
	 * Loads the certificate.
	 *
	 * @param filename
	 *            filename name of the certificate.
	 * @param certType
	 *            type of the certificate.
	 * @throws IOException
	 */
	private void loadCert(final String filename, String certType) throws IOException {
		// A null, empty or all-blank filename clears both the bytes and the name of the chosen
		// slot instead of reading a file.
		FileInputStream fin = null;
		File file = null;
		long flen2 = 0;
		byte buffer2[] = null;
		if (filename != null && !filename.trim().isEmpty()) {
			try {
				file = new File(filename);
				flen2 = file.length();
				fin = new FileInputStream(file);
				// The buffer is sized from File.length(). For a missing file the length is 0, but
				// FileInputStream has already thrown FileNotFoundException, so the slot keeps its
				// old contents.
				buffer2 = new byte[(int) flen2];
				int off = 0;
				int n;
				while (off < buffer2.length && (n = fin.read(buffer2, off, buffer2.length - off)) > 0)
					off += n;
				if ("RootCert".equals(certType)) {
					this.rootCert = buffer2;
					// The stored name is the file's last path element, trimmed, with spaces turned
					// to underscores. For example, "/tmp/my root.pem" becomes "my_root.pem".
					rootCertName = file.getName().trim().replaceAll(" ", "_");
				} else if ("IntermCert".equals(certType)) {
					this.intermCert = buffer2;
					intermCertName = file.getName().trim().replaceAll(" ", "_");
				} else {
					this.sysCert = buffer2;

					sysCertName = file.getName().trim().replaceAll(" ", "_");
				}
			} finally {
				// Close errors are swallowed. This way they never replace an exception from the
				// read, and never fail a load whose fields are already set.
				try {
					if (fin != null)
						fin.close();
				} catch (Exception e) {
				}

			}
		} else {
			if ("RootCert".equals(certType)) {
				rootCert = null;
				rootCertName = null;
			} else if ("IntermCert".equals(certType)) {
				intermCert = null;
				intermCertName = null;
			} else {
				sysCert = null;
				sysCertName = null;
			}
		}
	}

	/**
	 * @return the flag indicating that SSL is disabled
	 */
	@Override
	public boolean getNoSSLFlag() {
		return nossl;
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {

		// The password value is never written out, only "***".
		StringBuffer stBuff = new StringBuffer("NICloudServiceProviderImpl[ ");
		stBuff.append("cloudName: " + cloudName).append(", ");
		stBuff.append("cloudType: " + cloudType).append(", ");
		stBuff.append("userName: " + userName).append(", ");
		stBuff.append("tenantName: " + tenantName).append(", ");
		stBuff.append("endPoint: " + endPoint).append(", ");
		stBuff.append("ipAddressPairs: [ ");
		// A null pair array prints as empty brackets.
		if (this.ipAddressPairs != null)
			for (int i = 0; i < this.ipAddressPairs.length; i++)
				stBuff.append("( ").append(this.ipAddressPairs[i].getPrimaryIPAddress()).append(",")
						.append(this.ipAddressPairs[i].getAlternateIPAddress()).append(" ), ");
		stBuff.append(" ], ");
		stBuff.append("passwd: *** ").append(", ");
		stBuff.append("nossl: " + nossl).append(", ");
		stBuff.append("nodeNumber: " + nodeNumber).append(", ");
		stBuff.append("encryptionID: " + encryptionID).append(", ");
		stBuff.append("location: " + location).append(" ,");
		stBuff.append("noTest: " + notest).append(" ]");

		return stBuff.toString();
	}

	/**
	 * Returns the hash code value for this object.
	 * 
	 * @return the hash code value for this object.
	 */
	@Override
	public int hashCode() {
		// Only id and the runtime class feed the hash. A null id throws NullPointerException here.
		return id.hashCode() + getClass().hashCode();
	}

	/**
	 * Compares the specified object with this object.
	 * 
	 * @param obj
	 *            the object to compare.
	 * @return zero if the IDs are equal, otherwise the comparison of the cloud names;
	 *         -1 if the object is not a cloud service provider.
	 */
	public int compareTo(final Object obj) {

		// Matching ids return 0 before any name is read. Otherwise the other's cloud name is
		// compared with this one. For example, this "a" against other "b" gives "b".compareTo("a")
		// = 1.
		if (obj != null && obj instanceof NICloudServiceProvider) {
			NICloudServiceProvider cloudServiceProviderId = (NICloudServiceProvider) obj;

			if (cloudServiceProviderId.getID().equals(id)) {
				return 0;
			} else {
				return cloudServiceProviderId.getCloudName().compareTo(cloudName);

			}
		}

		// A null argument, or one that is not a NICloudServiceProvider, always gives -1.
		return -1;

	}

	@Override
	public int getNoTestFlag() {

		return notest;
	}

}
