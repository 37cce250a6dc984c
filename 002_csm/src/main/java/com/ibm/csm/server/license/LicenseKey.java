/*
 * Decodes and rebuilds a try and buy licence key. The constructor checks the text, stores it and
 * calls the inherited decodeKey, and decodePlainTextKey is the override that receives the head and
 * the decrypted bytes, checks them and fills the owner, expiration and features. buildHead and
 * buildPlainTextKey lay those fields back into the same 40-byte layout, so both directions must
 * agree on the offsets.
 */
package com.ibm.csm.server.license;

import com.ibm.csm.common.license.InvalidLicenseKeyException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A try and buy key: it grants its features to its owner until its expiration date. The head is
 * the owner's name; the encrypted tail holds the name, the expiration date and the features'
 * file codes.
 */
public class LicenseKey extends AbstractLicenseKey {

    /** Length of the plain text: name, space, expiration (8 bytes), feature codes. */
    private static final int PLAIN_LENGTH = 40;

    private static final int DATE_OFFSET = NAME_LENGTH + 1;

    /**
     * Long.SIZE / Byte.SIZE is 8, so the feature codes start eight bytes after the date and fill
     * the rest of the 40 bytes.
     */
    private static final int FEATURE_OFFSET = DATE_OFFSET + Long.SIZE / Byte.SIZE;

    /** Length of the readable tail: the hex of the 48 encrypted bytes. */
    private static final int READABLE_KEY_LENGTH = 96;

    private String ownerName;

    private Date expirationDate;

    private Set<Feature> features;

    /**
     * Decodes the key.
     *
     * @throws InvalidLicenseKeyException when it is no try and buy key
     */
    public LicenseKey(String encryptedKey) throws InvalidLicenseKeyException {
        // A null key or one without a colon gets an unchecked exception before decoding, while
        // decoding failures throw InvalidLicenseKeyException.
        if (encryptedKey == null || encryptedKey.indexOf(':') < 0) {
            throw new IllegalArgumentException("A key is a head and a tail separated by a colon.");
        }
        this.encryptedKey = encryptedKey;
        decodeKey();
    }

    @Override
    public boolean isTryAndBuy() {
        return true;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Set<Feature> getFeatures() {
        return features;
    }

    @Override
    protected void decodePlainTextKey(String head, byte[] decryptedKey) throws InvalidLicenseKeyException {
        if (decryptedKey.length != PLAIN_LENGTH) {
            throw new InvalidLicenseKeyException("The key is no try and buy key.");
        }
        String name = new String(decryptedKey, 0, NAME_LENGTH, StandardCharsets.US_ASCII).trim();
        // The head, as trimHead reduces it, must equal the name stored in the encrypted part, so
        // the readable and the encrypted owner agree.
        if (!trimHead(head).equals(name)) {
            throw new InvalidLicenseKeyException("Key owner does not match key contents.");
        }
        // These are big-endian milliseconds since the epoch, the ByteBuffer default, which matches
        // putLong in buildPlainTextKey.
        long expiration = ByteBuffer.wrap(decryptedKey, DATE_OFFSET, 8).getLong();
        String codes = new String(decryptedKey, FEATURE_OFFSET, PLAIN_LENGTH - FEATURE_OFFSET, StandardCharsets.US_ASCII).trim();
        // Codes are two characters each, so the trimmed text must be non-empty, of even length and
        // only uppercase letters or digits; for example "AAAB" gives AA and AB, while "AAA" is
        // rejected.
        if (codes.isEmpty() || codes.length() % 2 != 0 || !codes.matches("[A-Z0-9]+")) {
            throw new InvalidLicenseKeyException("Key contains no valid features.");
        }
        // LinkedHashSet keeps the key's order and drops repeats, so "AAAA" yields one feature.
        Set<Feature> decoded = new LinkedHashSet<Feature>();
        for (int i = 0; i < codes.length(); i += 2) {
            decoded.add(new Feature(codes.substring(i, i + 2)));
        }
        ownerName = name;
        expirationDate = new Date(expiration);
        features = Collections.unmodifiableSet(decoded);
    }

    @Override
    protected int readableKeyLength() {
        return READABLE_KEY_LENGTH;
    }

    @Override
    protected String buildHead() {
        return trimHead(ownerName) + ':';
    }

    @Override
    protected byte[] buildPlainTextKey() throws InvalidLicenseKeyException {
        byte[] plain = new byte[PLAIN_LENGTH];
        // Spaces pad the name and the unused feature bytes, and trim removes them again on
        // decoding.
        java.util.Arrays.fill(plain, (byte) ' ');
        byte[] name = trimHead(ownerName).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, plain, 0, name.length);
        ByteBuffer.wrap(plain, DATE_OFFSET, 8).putLong(expirationDate.getTime());
        StringBuilder codes = new StringBuilder();
        for (Feature f : features) {
            codes.append(f.getFileCode());
        }
        // Without this check, longer code text would make the arraycopy below throw.
        if (codes.length() > PLAIN_LENGTH - FEATURE_OFFSET) {
            throw new InvalidLicenseKeyException("Too many features for one key.");
        }
        byte[] codeBytes = codes.toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(codeBytes, 0, plain, FEATURE_OFFSET, codeBytes.length);
        return plain;
    }
}
