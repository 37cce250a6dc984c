/*
 * Builds a serializable summary of an X.509 certificate, either by parsing a
 * "CN:...;Issuer:...;Subject:..." text together with given validity dates, or by decoding
 * certificate bytes with the platform CertificateFactory. The byte path runs through
 * updateDetailsFromByte into updateDetailsFromStream, which fills the serial, version, key and
 * signature algorithms, SHA-256 fingerprint and subject alternative names, then reads the key
 * identifier extensions through X509CertImpl. Binary values are rendered by toHexString as
 * lowercase, colon-separated hex pairs. Parse failures are logged rather than thrown, so callers
 * may get an object with some fields left null or zero.
 */
package com.ibm.storage.ess.ni.application.resource;

import com.ibm.security.x509.AuthorityKeyIdentifierExtension;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NIEGCertDetails implements Serializable {
    private final static com.ibm.storage.ess.logging.Logger logger = NILoggerFactory
            .getLogger(NIEGCertDetails.class);
    private static final long serialVersionUID = 1L;
    /**
     * Set either by the text constructor or, when updateOptionalFields is true, from the
     * certificate's notBefore and notAfter dates.
     */
    Calendar certNotValidBefore;
    Calendar certNotValidAfter;
    private String certInfo;
    private String certCN;
    private String certIssuer;
    private String certSubject;
    private String serialNumber;
    private int versionNumber;
    private String sha256Fingerprint; // sha256
    private String publicKeyAlg;
    private String signatureAlg;
    private String subjectKeyIdentifier;
    private String authorityKeyIdentifier;
    /**
     * Set only for RSA public keys; for any other key type it stays 0.
     */
    private int keyExponent;
    /**
     * Comma-joined form of subjectAlternativeNames, built in getSubjectAlternativeNames; stays
     * null when the certificate has no such extension.
     */
    private String subjectAlternativeNamesStr;
    private Collection<List<?>> subjectAlternativeNames;
    /**
     * Indexed by the general name type tag that getSubjectAlternativeNames finds first in each
     * entry, so tag 2 selects "dNSName=".
     */
    private static final String[] TYPE_NAMES = { "otherName=", "rfc822Name=", "dNSName=", "x400Address=",
            "directoryName=", "ediPartyName=", "uniformResourceIdentifier=", "IPAddress=", "registeredID=" };
    /*
     * Certificate format: CN:[commonName];Issuer:[issuerName];Subject:[subjectName]
     */
    private static final Pattern CERT_INFO_PATTERN = Pattern.compile("CN:([^;]*);Issuer:([^;]*);Subject:(.*)");

    /**
     * Only certInfo and the two dates are stored; CN, issuer and subject are derived from
     * certInfo, and all certificate-derived fields stay unset.
     */
    public NIEGCertDetails(String certInfo, Calendar certNotValidBefore, Calendar certNotValidAfter) {
        this.certInfo = certInfo;
        this.certNotValidBefore = certNotValidBefore;
        this.certNotValidAfter = certNotValidAfter;
        setInfo(certInfo);
    }

    /**
     * A null buffer leaves every field at its default, because updateDetailsFromByte returns
     * before parsing.
     */
    public NIEGCertDetails(byte[] buffer) {
        updateDetailsFromByte(buffer, true);
    }

    public Calendar getCertNotValidBefore() {
        return certNotValidBefore;
    }

    public Calendar getCertNotValidAfter() {
        return certNotValidAfter;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public String getCN() {
        return certCN;
    }

    public String getIssuer() {
        return certIssuer;
    }

    public String getSubject() {
        return certSubject;
    }

    /**
     * Blank or null text leaves CN, issuer and subject untouched; text that does not match the
     * pattern does too.
     */
    private void setInfo(String certInfo) {
        if (certInfo == null || certInfo.trim().length() == 0)
            return;
        Matcher m = CERT_INFO_PATTERN.matcher(certInfo);
        // find() allows leading text before "CN:"; for "CN:host;Issuer:ca;Subject:x;y" the groups
        // are "host", "ca" and "x;y", since only the subject group may contain semicolons.
        if (m.find()) {
            certCN = m.group(1);
            certIssuer = m.group(2);
            certSubject = m.group(3);
        }
    }

    @Override
    public String toString() {
        // Null dates print as "null" instead of throwing, since getTime would fail on a null
        // Calendar.
        StringBuffer sb = new StringBuffer("NIEGCertDetails [");
        sb.append("Valid From = "
                + (certNotValidBefore == null ? "null" : certNotValidBefore.getTime().toString()) + ", ");
        sb.append("Valid To = " + (certNotValidAfter == null ? "null" : certNotValidAfter.getTime().toString())
                + ", ");
        sb.append("CertInfo = " + certInfo + ", ");
        sb.append("CN = " + certCN + ", ");
        sb.append("Issuer = " + certIssuer + ", ");
        sb.append("Subject = " + certSubject + ", ");

        sb.append("SerialNumber = " + serialNumber + ", ");
        sb.append("VersionNumber = " + versionNumber + ", ");
        sb.append("PublicKeyAlg = " + publicKeyAlg + ", ");
        sb.append("SignatureAlg = " + signatureAlg + ", ");
        sb.append("Fingerprint = " + sha256Fingerprint + ", ");
        sb.append("AuthorityKeyIdentifier = " + authorityKeyIdentifier + ", ");
        sb.append("SubjectKeyIdentifier = " + subjectKeyIdentifier + ", ");
        sb.append("SubjectAlternativeNames = " + subjectAlternativeNamesStr + "} ] ");
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        // Only the two validity dates and certInfo are compared, matching hashCode; objects built
        // from bytes have a null certInfo, so they compare by their dates alone.
        if (!(object instanceof NIEGCertDetails))
            return false;
        NIEGCertDetails other = (NIEGCertDetails) object;

        if (objectNotEqual(this.certNotValidBefore, other.getCertNotValidBefore())
                || objectNotEqual(this.certNotValidAfter, other.getCertNotValidAfter())
                || objectNotEqual(this.certInfo, other.getCertInfo()))
            return false;
        else
            return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(certNotValidBefore, certNotValidAfter, certInfo);
    }

    /**
     * Compares two objects
     * 
     * @param o1 - Object1
     * @param o2 - Object2
     * @return - true: Not Equal, false: Equal
     */
    private boolean objectNotEqual(Object o1, Object o2) {
        // Null-safe inequality: two nulls count as equal, one null against a value counts as
        // unequal.
        if (o1 != null)
            return !(o1.equals(o2));
        else if (o2 != null)
            return true;
        return false;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @return the versionNumber
     */
    public int getVersionNumber() {
        return versionNumber;
    }

    /**
     * @return the fingerprint
     */
    public String getFingerprint() {
        return sha256Fingerprint;
    }

    /**
     * @return the publicKeyAlg
     */
    public String getPublicKeyAlg() {
        return publicKeyAlg;
    }

    /**
     * @return the signatureAlg
     */
    public String getSignatureAlg() {
        return signatureAlg;
    }

    /**
     * @return the subjectKeyIdentifier
     */
    public String getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }

    /**
     * @return the authorityKeyIdentifier
     */
    public String getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    /**
     * @return the keyExponent
     */
    public int getKeyExponent() {
        return keyExponent;
    }

    /**
     * @return the subjectAlternativeNames
     */
    public Collection<List<?>> getSubjectAlternativeNames() {
        return subjectAlternativeNames;
    }

    /**
     * @return the subjectAlternativeNamesStr
     */
    public String getSubjectAlternativeNamesStr() {
        return subjectAlternativeNamesStr;
    }

    /**
     * @param buffer
     */
    public void updateDetailsFromByte(byte[] buffer, boolean updateOptionalFields) {
        // The stream wraps an in-memory array, so close in the finally block only releases the
        // wrapper; any parse failure is logged and the object keeps whatever fields were set
        // before it.
        ByteArrayInputStream bais = null;
        if (buffer == null) {
            return;
        }
        try {
            bais = new ByteArrayInputStream(buffer);
            updateDetailsFromStream(bais, updateOptionalFields);
        } catch (Exception e) {
            logger.throwable(e);
        } finally {
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException e) {
                    logger.throwable(e);
                }
        }

    }

    /**
     * @param inputStream
     */
    public void updateDetailsFromStream(InputStream inputStream, boolean updateOptionalFields) {
        // Stays null if generateCertificate fails, and the key identifier block below then works
        // from that null value inside its catch-all handler.
        X509Certificate x509Cert = null;

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) factory.generateCertificate(inputStream);
            // The byte constructor passes true; callers that already hold dates, issuer and
            // subject can pass false so those values are not overwritten.
            if (updateOptionalFields) {
                // set Valid From and Valid End
                this.certNotValidBefore = Calendar.getInstance();
                this.certNotValidBefore.setTime(x509Cert.getNotBefore());

                this.certNotValidAfter = Calendar.getInstance();
                this.certNotValidAfter.setTime(x509Cert.getNotAfter());

                // set the subject and issuer
                Principal subjectDN = x509Cert.getSubjectDN();
                if (subjectDN != null)
                    this.certSubject = subjectDN.getName();
                Principal issc = x509Cert.getIssuerDN();
                if (issc != null)
                    this.certIssuer = issc.getName();
            }

            // set certificate serial number
            BigInteger sn = x509Cert.getSerialNumber();
            // BigInteger.toByteArray is two's complement, so a serial such as 200 (0xC8) yields
            // the bytes 00 and c8 and is shown as "00:c8".
            if (sn != null && sn.toByteArray() != null)
                this.serialNumber = toHexString(sn.toByteArray());

            // set certificate version number
            this.versionNumber = x509Cert.getVersion();

            // set the public key algorithm
            PublicKey pk = x509Cert.getPublicKey();
            if (pk != null) {
                this.publicKeyAlg = pk.getAlgorithm();
                if (pk instanceof java.security.interfaces.RSAPublicKey) {
                    BigInteger be = ((java.security.interfaces.RSAPublicKey) pk).getPublicExponent();
                    if (be != null) {
                        // intValue keeps the low 32 bits of the exponent; the common exponent
                        // 65537 fits unchanged.
                        this.keyExponent = be.intValue();
                    }
                }

            }

            // set the signature algorithm
            this.signatureAlg = x509Cert.getSigAlgName();

            // sha-256
            this.sha256Fingerprint = this.getFingerPrint(x509Cert, "SHA-256");
            // subject alternative names
            this.getSubjectAlternativeNames(x509Cert);
        } catch (CertificateException e) {
            logger.throwable(e);
        } catch (NoSuchAlgorithmException e) {
            logger.throwable(e);
        }

        KeyIdentifier identifier = null;

        try {
            // Key identifiers come from the library's X509CertImpl extension accessors; catching
            // Throwable keeps any failure here from reaching the caller.
            X509CertImpl x509CertImpl = X509CertImpl.toImpl(x509Cert);

            // set AuthorityKeyIdentifier
            AuthorityKeyIdentifierExtension authorityKeyIdentifierExtension = x509CertImpl
                    .getAuthorityKeyIdentifierExtension();
            if (authorityKeyIdentifierExtension != null) {
                // The "key_id" attribute may be absent when the authority is named by issuer and
                // serial instead, so null is checked before formatting.
                identifier = ((KeyIdentifier) authorityKeyIdentifierExtension.get("key_id"));
                if (identifier != null)
                    this.authorityKeyIdentifier = toHexString(identifier.getIdentifier());
            }

            // set SubjectKeyIdentifier
            identifier = null;
            SubjectKeyIdentifierExtension subjectKeyIdentifierExtension = x509CertImpl
                    .getSubjectKeyIdentifierExtension();
            if (subjectKeyIdentifierExtension != null) {
                identifier = ((KeyIdentifier) subjectKeyIdentifierExtension.get("key_id"));
                this.subjectKeyIdentifier = toHexString(identifier.getIdentifier());
            }

        } catch (Throwable t) {
            // We should not throw exception here.
            // If AuthorityKeyIdentifier and SubjectKeyIdentifier can't be extracted,
            // these fields are left unset
            logger.throwable(t);
        }
    }

    /**
     * @param x509Cert
     * @throws CertificateParsingException
     */
    private void getSubjectAlternativeNames(X509Certificate x509Cert) throws CertificateParsingException {
        // Each entry returned is a list whose first element is the integer name type and whose
        // second is the value.
        this.subjectAlternativeNames = x509Cert.getSubjectAlternativeNames();
        if (this.subjectAlternativeNames != null) {
            StringBuffer sb = new StringBuffer();
            // examine each element of the collection
            Iterator<List<?>> itr = this.subjectAlternativeNames.iterator();
            while (itr.hasNext()) {
                List<?> list = itr.next();
                // Entries missing a type or a value are skipped rather than failing the whole
                // string.
                if (list == null || list.get(0) == null || list.get(1) == null)
                    continue;
                int type = (int) list.get(0);
                // avoid index out of bound error
                if (type < 0 || type >= TYPE_NAMES.length)
                    continue;
                String san = list.get(1).toString();
                if (san != null && san.trim().length() > 0) {
                    // The comma goes before every entry after the first, so an entry of type 2
                    // with value "host1" becomes "DNSNAME=host1", and a second entry is appended
                    // as ",DNSNAME=...".
                    if (sb.length() > 0)
                        sb.append(",");
                    sb.append(TYPE_NAMES[type].toUpperCase());
                    sb.append(san.trim());
                }
            }
            // If every entry was skipped the result is an empty string, not null.
            this.subjectAlternativeNamesStr = sb.toString();
        }
    }

    /**
     * Generates finger print of certificate
     * 
     * @param pubCert - Certificate
     * @param algorithm - Algorithm to use
     * @return - Finger print
     * @throws CertificateEncodingException
     * @throws NoSuchAlgorithmException
     */
    private String getFingerPrint(X509Certificate pubCert, String algorithm) throws NoSuchAlgorithmException,
            CertificateEncodingException {
        // Throws NoSuchAlgorithmException when the provider lacks the named digest; the caller
        // catches it.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(pubCert.getEncoded());
        return toHexString(md.digest());
    }

    /**
     * Converts byte array to hex string
     * 
     * @param b - byte array
     * @return - hex string
     */
    private String toHexString(byte[] b) {
        char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        // Each byte takes two digits plus a separator, so the initial capacity is a lower bound,
        // not the exact size.
        StringBuffer hexBuf = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; ++i) {
            // Masking before shifting keeps the sign bit out: the byte -85 (0xab) gives 0xa then
            // 0xb, printed "ab".
            hexBuf.append(hexDigit[(b[i] & 0xf0) >> 4]);
            hexBuf.append(hexDigit[b[i] & 0x0f]);

            // add ":" after adding two digits of hex each
            if (!(i == b.length - 1)) {
                hexBuf.append(":");
            }
        }
        return hexBuf.toString();
    }
}
