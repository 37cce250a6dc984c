/*
 * Builds and reads a 32-character hex authorization code that carries an owner name and an
 * expiration date. The owner-and-date constructor packs both with one random salt byte into a
 * 14-byte plaintext, and LicenseVerify encrypts it and writes it as hex. The string constructor
 * reverses this: it turns the hex back into bytes, decrypts them through LicenseVerify and unpacks
 * the owner and date. Both paths set owner, expiration and encryptedKey during construction, and
 * the getters only read them.
 */
package com.ibm.csm.license;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AuthorizationCode  {
    
    private static final int NAME_LENGTH = 5;
    private static final int DATE_LENGTH = 8;
    /**
     * 5 + 8 + 1 = 14 plaintext bytes: the name is in bytes 0-4, the date in bytes 5-12 and the
     * salt in byte 13.
     */
    private static final int KEY_LENGTH = NAME_LENGTH + DATE_LENGTH + AuthorizationCode.SALT_LENGTH;
    private static final int SALT_LENGTH = 1; // 256 possibilities
    /**
     * Blowfish works on 8-byte blocks, so the 14-byte plaintext, once padded to whole blocks,
     * encrypts to 16 bytes, and formatBytes writes those as 32 hex digits.
     */
    private static final int READABLE_KEY_LENGTH = 32;
    private String owner;
    private Date expiration;
    private String encryptedKey;
    
    public AuthorizationCode(String code) throws GeneralSecurityException{
        if (code == null) {
            throw new IllegalArgumentException("Cannot be null.");
        }
        // Only the length is checked here; non-hex characters or a code that fails to decrypt
        // surface later from decodeKey.
        if(code.length() != READABLE_KEY_LENGTH){
            throw new IllegalArgumentException("The key is not " 
        + READABLE_KEY_LENGTH + " characters.");
        }
        encryptedKey = code;
        decodeKey();
    }
    
    public AuthorizationCode(String owner, Date expiration) throws GeneralSecurityException {
        if (owner == null) {
            throw new IllegalArgumentException("owner cannot be null.");
        }
        if (owner.length() < 2) {
            throw new IllegalArgumentException("owner must be 2 or more characters.");
        }
        if (expiration == null) {
            throw new IllegalArgumentException("expiration cannot be null.");
        }
        
        this.owner = owner;
        this.expiration = expiration;
        encodeKey();
    }

    private void encodeKey() throws GeneralSecurityException  {
        byte[] plain = buildPlainTextKey();
        // An empty head makes the code just the hex of the ciphertext, which is the form the
        // string constructor expects back.
        String completeKey = LicenseVerify.encodeKey("", plain);
        this.encryptedKey = completeKey;
    }

    private byte[] buildPlainTextKey() {
        byte[] name = new byte[NAME_LENGTH];
        // At most five bytes are copied, and a shorter name leaves the rest zero. For example,
        // "Al" gives A, l, 0, 0, 0, and trim() in decodePlainTextKey drops those zeros again.
        int length = owner.length() < NAME_LENGTH ? owner.length() : NAME_LENGTH;
        System.arraycopy(owner.getBytes(), 0, name, 0, length);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(expiration);
        
        byte[] salt = new byte[SALT_LENGTH];
        // The salt makes two codes for the same owner and date differ; decoding never reads it.
        Random rand = new Random();
        rand.nextBytes(salt);
        
        byte[] key = new byte[KEY_LENGTH];
        System.arraycopy(name, 0, key, 0, NAME_LENGTH);
        // With a four-digit year, yyyyMMdd yields exactly eight digits, which fills DATE_LENGTH.
        System.arraycopy(date.getBytes(), 0, key, NAME_LENGTH, DATE_LENGTH);
        System.arraycopy(salt, 0, key, NAME_LENGTH + DATE_LENGTH, SALT_LENGTH);
        
        return key;
    }
    
    private void decodeKey() throws GeneralSecurityException {
        
        byte[] encryptedBytes = LicenseVerify.unformatKey(encryptedKey);
        byte[] decryptedKey = LicenseVerify.decrypt(encryptedBytes);
        decodePlainTextKey(decryptedKey);
    }

    private void decodePlainTextKey(byte[] decryptedKey) {
        // trim() removes the zero padding left by buildPlainTextKey; byte 13, the salt, is
        // skipped.
        String name = new String(decryptedKey, 0, NAME_LENGTH).trim();
        String date = new String(decryptedKey, NAME_LENGTH, DATE_LENGTH);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException pe) {
            // A bad date becomes an IllegalArgumentException, while a failed decryption comes out
            // as a GeneralSecurityException from decodeKey.
            throw new IllegalArgumentException("Wrong date", pe);
        }   
        this.owner = name;
        this.expiration = d;
    }

    /**
     * Cuts a string to its first five characters, the width of the name field; a shorter string
     * comes back unchanged.
     */
    protected final String trimHead(String head) {
        if (head.length() >= NAME_LENGTH) {
            return head.substring(0, NAME_LENGTH);
        } else {
            return head;
        }
    }
    
    public Date getExpiration() {
        return expiration;
    }
    
    public String getOwner() {
        return owner;
    }

    public String getEncryptedKey(){
        return encryptedKey;
    }

}
