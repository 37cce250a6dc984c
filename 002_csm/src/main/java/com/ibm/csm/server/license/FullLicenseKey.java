package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.license.InvalidLicenseKeyException;
import com.ibm.csm.license.LicenseVerify;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * An encrypted object of information, typically plain text, which identifies the user of a product and
 * the specific product features that the user is entitled to use.
 */
public class FullLicenseKey extends AbstractLicenseKey {

	/**
	 * A byte to be used within features array to mark the limit, i.e. end of the used array. The rest of the
	 * array is salted.
	 */
	private static final byte EMPTY_FEATURE = (byte) 0x80;

	/** Number of trailing spaces before salt bytes */
	protected static final int SPACE_LENGTH = LicenseVerify.SPACE_LENGTH;

	/** Max length of the prefix */
	public static final int PREFIX_LENGTH = NAME_LENGTH;

	/** Max number of features encoded in the key */
	public static final int FEATURE_LENGTH = LicenseVerify.FEATURE_LENGTH;

	/**
	 * Length of readable portion of the key (after the colon)
	 */
	public static final int READABLE_KEY_LENGTH = 64;

	/**
	 * A full key is never a try-and-buy key.
	 */
	private static final boolean isTryAndBuy = false;

	/** Unique enterprise prefix of the key */
	private String prefix;

	/** features that are unlocked in the key */
	private Set<FeatureLicense> features;

	/** Salt used to add variability to the key. */
	private int salt;

	/**
	 * Create ownerKey class based on the given set of features. The number of features cannot be greater
	 * than <code>FEATURE_LENGTH</code>. This will create the complete key string and the key feature set.
	 * 
	 * @param prefix the prefix
	 * @param features a set of the features that the user is entitled to
	 */
	public FullLicenseKey(String prefix, Set<FeatureLicense> features) throws InvalidLicenseKeyException {

		this(prefix, features, 0);
	}

	/**
	 * Create ownerKey class based on the given set of features. The number of features cannot be greater
	 * than <code>FEATURE_LENGTH</code>. This will create the complete key string and the key feature set.
	 * 
	 * @param prefix the prefix
	 * @param features a set of the features that the user is entitled to
	 * @param salt salt to add variability to key creation
	 */
	public FullLicenseKey(String prefix, Set<FeatureLicense> features, int salt) throws InvalidLicenseKeyException {

		// The prefix must have at least 2 characters. Longer than 5 is accepted, though only the
		// first 5 go into the head.
		if (prefix == null) {
			throw new IllegalArgumentException("ownerName cannot be null.");
		} else if(prefix.length() < 2) {
			throw new IllegalArgumentException("ownerName must be 2 or more characters.");
		}

		if (features == null) {
			throw new IllegalArgumentException("The feature set cannot be null");
		} else if (features.isEmpty()) {
			throw new IllegalArgumentException("The feature set cannot be empty");
		} else if (features.size() == 1 && features.contains(FeatureLicense.FEATURE_FREE)) {
			throw new IllegalArgumentException("The feature set cannot contain just the free feature");
		}

		this.prefix = prefix;
		// The caller's set is kept as given, not copied, and getFeatures returns that same set.
		this.features = features;
		this.salt = salt;

		// Encoding runs last, once every field is set. It throws InvalidLicenseKeyException for
		// more than FEATURE_LENGTH features.
		this.encodeKey();
	}

	/**
	 * Create ownerKey class based on the given complete key. It will create and set all the feature flags.
	 * 
	 * @param encryptedKey the formatted key, head and tail separated by a colon
	 * @throws InvalidLicenseKeyException if the key is not in a valid and usable format, ie the tail is incorrect
	 *             length, cannot be base 16 decoded or block decrypted
	 */
	public FullLicenseKey(String encryptedKey) throws InvalidLicenseKeyException {
		// The field must be set before decodeKey, which reads it.
		this.encryptedKey = encryptedKey;
		this.decodeKey();
	}

	/**
	 * @return true when the key is a try and buy key, false otherwise
	 */
	@Override
	public boolean isTryAndBuy() {
		return isTryAndBuy;
	}

	/**
	 * @return the set containing all the features in the key
	 */
	public Set<FeatureLicense> getFeatures() {
		return features;
	}

	public String getPrefix() {

		return prefix;
	}

	public int getSalt() {
		return salt;
	}

	/**
	 * 
	 * @see com.ibm.csm.server.license.AbstractLicenseKey#buildPlainTextKey()
	 */
	@Override
	protected byte[] buildPlainTextKey() throws InvalidLicenseKeyException {

		// Checked before getFeatureEncoding, which would otherwise index past the end of its
		// FEATURE_LENGTH array.
		if (features.size() > FEATURE_LENGTH) {
			throw new InvalidLicenseKeyException("Unable to encode more than " + FEATURE_LENGTH + " features!");
		}

		byte[] featureCodes = getFeatureEncoding();

		byte[] key = LicenseVerify.buildPlainTextKey(prefix, featureCodes, salt);

		return key;
	}

	/**
	 * Build a byte array based on the features in the array. The array will be padded with an end of feature byte
	 * and will use the given salt in the remaining bytes.
	 * 
	 * @return encoded features
	 */
	private byte[] getFeatureEncoding() {

		byte[] featureArray = new byte[FEATURE_LENGTH];

		int i = 0;
		// Set iteration order decides the slot order. Decoding rebuilds a set, so that order is
		// not kept.
		for (FeatureLicense f : features) {
			featureArray[i] = f.byteTag;
			i++;
		}

		// With exactly FEATURE_LENGTH features no EMPTY_FEATURE marker is written, and the decoder
		// then reads every slot.
		if (i < FEATURE_LENGTH) {

			featureArray[i] = EMPTY_FEATURE;
			i++;

			// ByteBuffer is big-endian by default: salt 0x01020304 gives {1, 2, 3, 4}.
			byte[] saltBytes = ByteBuffer.allocate(4).putInt(salt).array();

			for (int s = 0; i < FEATURE_LENGTH; i++) {
				featureArray[i] = saltBytes[s % saltBytes.length];
			}
		}

		return featureArray;
	}

	/**
	 * 
	 * @see com.ibm.csm.server.license.AbstractLicenseKey#buildHead()
	 */
	@Override
	protected String buildHead() {
		// Example: prefix "ABCDEFG" gives the head "ABCDE:".
		return trimHead(prefix) + ':';
	}

	/**
	 * Set the prefix, salt and feature flags based on the decrypted key.
	 * 
	 * @param head the head of the key
	 * @param decryptedKey the decrypted key contents
	 * @throws InvalidLicenseKeyException if it cannot decode any of the features
	 */
	@Override
	protected void decodePlainTextKey(String head, byte decryptedKey[]) throws InvalidLicenseKeyException {

		// Uses the platform default charset. The trim drops padding so the prefix can be compared
		// with the head.
		String prefix = new String(decryptedKey, 0, PREFIX_LENGTH).trim();

		ByteBuffer buff = ByteBuffer.wrap(decryptedKey);

		// A single byte is read and sign-extended, so the decoded salt lies in -128..127.
		int salt = buff.get(PREFIX_LENGTH + SPACE_LENGTH);

		byte[] featureArray = new byte[FEATURE_LENGTH];

		// Features start 4 bytes after the salt offset. The decrypted key must hold at least
		// PREFIX_LENGTH + SPACE_LENGTH + 4 + FEATURE_LENGTH bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(decryptedKey, PREFIX_LENGTH + SPACE_LENGTH + 4, featureArray, 0, FEATURE_LENGTH);

		// The head must equal the trimmed prefix exactly, case included.
		if (!head.equals(prefix)) {
			throw new InvalidLicenseKeyException("Key prefix does not match key contents.");
		}

		// Duplicate feature bytes collapse into one entry.
		Set<FeatureLicense> features = new HashSet<FeatureLicense>();

		for (int i = 0; i < featureArray.length; i++) {

			byte b = featureArray[i];

			if (b == EMPTY_FEATURE) { // End of the array features
				break;
			}

			FeatureLicense f = FeatureLicense.getFeatureByByte(b);

			// Any unknown byte before the marker rejects the whole key.
			if (f == null) {
				throw new InvalidLicenseKeyException("Key contains features that do not exist.");
			}
			features.add(f);
		}

		// Fields are assigned only after every check has passed, so a rejected key leaves them
		// unchanged.
		this.prefix = prefix;
		this.salt = salt;
		this.features = features;
	}

	/**
	 * @see com.ibm.csm.server.license.AbstractLicenseKey#readableKeyLength()
	 */
	@Override
	protected int readableKeyLength() {
		return READABLE_KEY_LENGTH;
	}

}
