/*
 * Holds static helpers for license files and license keys. The file helpers list license files in
 * a directory by name pattern, decide trial mode from what they find, and build file names from a
 * two-letter feature code and a Version. The key helpers lay out plaintext key bytes, encrypt and
 * decrypt them with Blowfish under a fixed built-in key, and convert between bytes and lowercase
 * hex. encodeKey and the unformatKey-then-decrypt pair undo each other, and AuthorizationCode
 * relies on that round trip. The shared state is the feature-code map, filled once when the class
 * loads.
 */
package com.ibm.csm.license;

import com.ibm.csm.wlp.tools.version.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseVerify {

    public static final String SPECTRUM_FEATURE_CODE = "AY";

    private static final String ENCRYPTION_ALGORITHM = "Blowfish";
    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final String PREFIX = "IWN";
    private static final String EXTENSION = ".sys";
    private static final String VERSION_FILLER = "E000000";
    private static final String TRY_AND_BUY_FILE_NAME = "IWNAXE000000.sys";
    /**
     * Matches IWN, three word characters, six digits and .sys, as in IWNAYE030200.sys.
     */
    private static final String LICENSE_EXPRESSION = "IWN\\w{3}\\d{6}\\.sys";
    /**
     * Trial files are the IWNAX names, followed by any one word character and six digits.
     */
    private static final String TRY_AND_BUY_EXPRESSION = "IWNAX\\w\\d{6}\\.sys";
    private static final String NON_EXPORTABLE_FEATURE_CODES = "A[DX]";
    public static final int PREFIX_NAME_LENGTH = 5;
    /**
     * A single zero byte placed between the prefix and the salt.
     */
    public static final byte[] SPACE = new byte[1];
    public static final int SPACE_LENGTH = SPACE.length;
    public static final int KEY_LENGTH = 25;
    /**
     * 25 - 5 - 1 - 4 = 15 bytes remain for feature codes after the prefix, the separator byte and
     * the four-byte int salt.
     */
    public static final int FEATURE_LENGTH = KEY_LENGTH - PREFIX_NAME_LENGTH - SPACE_LENGTH - Integer.SIZE/Byte.SIZE;
    /**
     * Read by getByteCodeFromFeatureCode; a code not listed here maps to zero.
     */
    private static Map<String, Byte> byteCodeMap = new HashMap<String, Byte>();
    static {
        byteCodeMap.put("AA", (byte)0x01);
        byteCodeMap.put("AB", (byte)0x02);
        byteCodeMap.put("AC", (byte)0x03);
        byteCodeMap.put("AD", (byte)0x01);
        byteCodeMap.put("AV", (byte)0x3B);
        byteCodeMap.put("AW", (byte)0x3C);
        byteCodeMap.put("AX", (byte)0x3D);
        byteCodeMap.put("AY", (byte)0x3E);
        byteCodeMap.put("AZ", (byte)0x3F);
    }

    public static File[] retrieveLicFiles(String licensePath) {
        // Open directories
        File licDir = null;
        // new File(null) throws NullPointerException, so a null path ends in the null return
        // below.
        try {
            licDir = new File(licensePath);
        } catch (final NullPointerException npe) {
            // licensePath is null
        }
        if (licDir != null && licDir.exists()) {
            // listFiles also returns null when the path exists but is not a directory, so callers
            // must handle null as well as an empty array.
            File[] files = licDir.listFiles(new LicenseFilter());
            return files;
        }
        return null;
    }

    public static File[] retrieveExportLicFiles(String licensePath) {
        // Open directories
        File licDir = null;
        try {
            licDir = new File(licensePath);
        } catch (final NullPointerException npe) {
            // licensePath is null
        }
        if (licDir != null && licDir.exists()) {
            File[] files = licDir.listFiles(new ExportLicenseFilter());
            return files;
        }
        return null;
    }


    /**
     * Trial mode holds when there is no directory, no matching file, or exactly one file that is
     * the IWNAX trial file. Any other set of license files turns trial mode off without looking at
     * the keys inside them.
     */
    public static boolean getTryAndBuyMode(String licensePath) {
        boolean tryAndBuy = true;
        File[] files;
        // Open directories
        files = retrieveLicFiles(licensePath);
        // directory not found
        if(files == null){
            tryAndBuy = true;
        }
        // empty directory
        else if(files.length == 0){
            tryAndBuy = true;
        }
        // one file found and it is the try and buy file
        else if(files.length == 1
        	&& getTryAndBuyKeyPresent(licensePath)){
            tryAndBuy = true;
        }
        else if(files.length > 0){
            // Need to check to see if there are any valid keys!!!!
            tryAndBuy = false;
        }
        return tryAndBuy;
    } 

    public static boolean getTryAndBuyKeyPresent(String licensePath) {
        if(getTryAndBuyKey(licensePath) != null){
            return true;
        }
        return false;
    }

	public static File getTryAndBuyKey(String licensePath){
    	File[] files = retrieveLicFiles(licensePath);
    	if (files == null)
    		return null;
        for ( File file : files ){
        	// Returns the first trial-named file in the order listFiles gives.
        	if (file.getName().matches(TRY_AND_BUY_EXPRESSION))
        		return file;
        }
    	return null;
    }


    // To be used internally
    private static class LicenseFilter implements FilenameFilter{

        @Override
        public boolean accept(File dir, String name) {
            String matchingExpression = LICENSE_EXPRESSION;
            return name.matches(matchingExpression);
        }

    }

    private static class ExportLicenseFilter implements FilenameFilter{

        @Override
        public boolean accept(File dir, String name) {
            String matchingExpression = LICENSE_EXPRESSION;
            // Also rejects names whose feature code is AD or AX, so trial files are left out of
            // the export list too.
            String dontmatchExpression = PREFIX + NON_EXPORTABLE_FEATURE_CODES + "\\w\\d{6}\\.sys" ;
            return (name.matches(matchingExpression) && ! name.matches(dontmatchExpression));
        }

    }

    public static String licenseNameUpdateFormat(String base, Version version){
        // Version 3, release 2 gives 030200; a value above 99 takes more than two digits.
        String digits = String.format("%02d%02d00", 
                version.getVersion(), version.getRelease() );
        // Only the first run of six digits is replaced, so IWNAYE000000.sys becomes
        // IWNAYE030200.sys; a base with no such run comes back unchanged.
        String name = base.replaceFirst("\\d\\d\\d\\d\\d\\d", digits);
        return name;
    }

    public static String licenseNameBuilder(String code, Version version){
        if (code.length() != 2){
            throw new IllegalArgumentException("Feature code must be two characters");
        }
        String name = PREFIX + code + VERSION_FILLER + EXTENSION;
        name = licenseNameUpdateFormat(name, version);
        return name;
    }

    /**
     * Only a code that is exactly AD or AX counts as non-exportable; anything else, lowercase
     * included, is exportable.
     */
    public static boolean isExportableFeature(String code){
        return ! code.matches(NON_EXPORTABLE_FEATURE_CODES);
    }

    public static String tryAndBuyNameBuilder(Version version){
        return licenseNameUpdateFormat(TRY_AND_BUY_FILE_NAME, version);
    }

    public static byte[] buildPlainTextKey(String prefix, byte[] featureCodes, int salt) {
        byte[] prefixArray = new byte[PREFIX_NAME_LENGTH];
        // The prefix is cut to five bytes, or left zero-padded when shorter.
        int prefixLength = prefix.length() < PREFIX_NAME_LENGTH ? prefix.length() : PREFIX_NAME_LENGTH;
        System.arraycopy(prefix.getBytes(), 0, prefixArray, 0, prefixLength);

        // ByteBuffer writes big-endian, so salt 258 becomes 00 00 01 02.
        byte[] saltBytes = ByteBuffer.allocate(4).putInt(salt).array();

        byte[] key = new byte[KEY_LENGTH];
        System.arraycopy(prefixArray, 0, key, 0, PREFIX_NAME_LENGTH);
        System.arraycopy(SPACE, 0, key, PREFIX_NAME_LENGTH, SPACE_LENGTH);
        System.arraycopy(saltBytes, 0, key, PREFIX_NAME_LENGTH+SPACE_LENGTH, 4);
        // featureCodes needs at least 15 bytes or arraycopy throws; bytes past 15 are ignored.
        System.arraycopy(featureCodes, 0, key, PREFIX_NAME_LENGTH + SPACE_LENGTH + 4, FEATURE_LENGTH);

        return key;
    }

    private static byte[] encode(byte[] plain) throws GeneralSecurityException {
        // A new Cipher is built on every call. decrypt uses the same algorithm and key bytes,
        // which is what lets it undo this.
        Cipher ci = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                ENCRYPTION_KEY.getBytes(), ENCRYPTION_ALGORITHM));
        return ci.doFinal(plain);
    }

    public static String encodeKey(String head, byte[] plain) throws GeneralSecurityException {
        byte[] encoded = encode(plain);
        String formattedTail =  formatBytes(encoded);
        String completeKey = head + formattedTail;
        return completeKey;
    }

    public static byte[] decrypt(byte[] encryptedKey) throws GeneralSecurityException  {
        Cipher ci = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                ENCRYPTION_KEY.getBytes(), ENCRYPTION_ALGORITHM));
        // A wrong key, a wrong length or bad padding fails here with a GeneralSecurityException
        // subtype.
        return ci.doFinal(encryptedKey);
    }

    public static String formatBytes(byte[] key){
        // Format a string to hold it.
        StringBuffer hexBuf = new StringBuffer();
        for(int i = 0; i < key.length; ++i){
            byte b = key[i];
            // Masking with 0xFF reads the byte as unsigned, so -1 gives ff rather than ffffffff. A
            // single digit is padded, so 0x0a becomes 0a.
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) s = "0" + s;
            hexBuf.append(s);
        }
        return hexBuf.toString();
    }

    public static byte[] unformatKey(String key) {
        int size = key.length();
        // An odd trailing character is dropped, and a pair that is not hex throws
        // NumberFormatException; upper and lower case are both accepted.
        size = size / 2;
        byte[] encryptedKey = new byte[size];
        for(int i = 0; i < size; i++){
            String b = ""+key.charAt(i*2)+key.charAt(i*2 + 1);
            int value = Integer.parseInt(b, 16);
            encryptedKey[i] = (byte)value;
        }
        return encryptedKey;
    }

    public static byte getByteCodeFromFeatureCode(String code) {
        // A code missing from the map gives 0x00 instead of throwing.
        if (byteCodeMap.containsKey(code))
            return byteCodeMap.get(code);
        else
            return 0x00;
    }

    public static boolean isFeatureCodeSpectrum(String feature) {
        // The comparison ignores case, so "ay" also matches.
        return feature.equalsIgnoreCase(SPECTRUM_FEATURE_CODE);
    }

}
