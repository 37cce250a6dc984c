// Stand-in for the PasswordUtil class of the application server's password encoding library
// (com.ibm.websphere.crypto): passwords written as "{xor}" + Base64 of the bytes xor '_' (the
// form the server's configuration files use), "{aes}" + Base64 of an AES-GCM encryption with a
// given key, handed on to javax.crypto, or "{hash}" + Base64 of a random salt followed by the
// SHA-256 digest of salt and password (one way: the basic user registry checks a password by
// digesting it with the stored salt).
package com.ibm.websphere.crypto;

import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtil {

    private static final String XOR = "xor";

    private static final String AES = "aes";

    private static final String HASH = "hash";

    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private PasswordUtil() {
    }

    /** The password in the xor encoding. */
    public static String encode(String password) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
        return encode(password, XOR, null);
    }

    /** The password in the given encoding ("xor", or "aes" with the key). */
    public static String encode(String password, String algorithm, String key)
            throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
        if (password == null || isEncrypted(password)) {
            throw new InvalidPasswordEncodingException("The password is missing or already encoded");
        }
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        if (XOR.equalsIgnoreCase(algorithm)) {
            return "{xor}" + Base64.getEncoder().encodeToString(xor(bytes));
        }
        if (HASH.equalsIgnoreCase(algorithm)) {
            byte[] salt = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
            return "{hash}" + Base64.getEncoder().encodeToString(hash(salt, bytes));
        }
        if (AES.equalsIgnoreCase(algorithm) && key != null) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(bytes);
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
                System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
                return "{aes}" + Base64.getEncoder().encodeToString(out);
            } catch (GeneralSecurityException e) {
                throw new UnsupportedCryptoAlgorithmException("AES is not available: " + e);
            }
        }
        throw new UnsupportedCryptoAlgorithmException("Cannot encode with " + algorithm + (key == null ? " without a key" : ""));
    }

    /** The plain password of an xor-encoded one; "aes" needs the key, which this does not have. */
    public static String decode(String encoded) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
        String algorithm = getCryptoAlgorithm(encoded);
        if (algorithm == null) {
            throw new InvalidPasswordEncodingException("The password is not encoded");
        }
        if (!XOR.equalsIgnoreCase(algorithm)) {
            throw new UnsupportedCryptoAlgorithmException("Cannot decode " + algorithm + " without its key");
        }
        try {
            return new String(xor(Base64.getDecoder().decode(encoded.substring(encoded.indexOf('}') + 1))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new InvalidPasswordEncodingException("The password is not valid Base64");
        }
    }

    /** As decode, but null when the password cannot be decoded. */
    public static String passwordDecode(String encoded) {
        try {
            return decode(encoded);
        } catch (InvalidPasswordEncodingException | UnsupportedCryptoAlgorithmException e) {
            return null;
        }
    }

    public static boolean isEncrypted(String password) {
        return getCryptoAlgorithm(password) != null;
    }

    /** The name between the leading braces ("xor", "aes"), or null when there is none. */
    public static String getCryptoAlgorithm(String password) {
        if (password == null || !password.startsWith("{")) {
            return null;
        }
        int end = password.indexOf('}');
        return end > 1 ? password.substring(1, end).trim() : null;
    }

    /** The salt followed by the SHA-256 digest of salt and password. */
    private static byte[] hash(byte[] salt, byte[] password) throws UnsupportedCryptoAlgorithmException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hashed = digest.digest(password);
            byte[] out = Arrays.copyOf(salt, salt.length + hashed.length);
            System.arraycopy(hashed, 0, out, salt.length, hashed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptoAlgorithmException("SHA-256 is not available: " + e);
        }
    }

    private static byte[] xor(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ '_');
        }
        return out;
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
