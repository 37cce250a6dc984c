package com.ibm.csm.server.license;

import com.ibm.csm.common.license.InvalidLicenseKeyException;
import com.ibm.csm.license.LicenseVerify;

import java.security.GeneralSecurityException;

public abstract class AbstractLicenseKey {

	/**
	 * Maximum length of enterprise name in the key.
	 */
	protected static final int NAME_LENGTH = 5;

	/**
	 * Surface-level representation of the key.
	 * 
	 */
	protected String encryptedKey;

	/**
	 * Decode the encrypted key and set the key contents from it.
	 * 
	 * @throws InvalidLicenseKeyException if the key is not in a valid and usable format, ie the tail is incorrect
	 *         length, cannot be base 16 decoded or block decrypted
	 */
	protected void decodeKey() throws InvalidLicenseKeyException {

		// The key must contain a colon followed by the tail. With more than one colon, only the
		// text between the first and second colon is checked and decoded as the tail.
		String[] parts = encryptedKey.split(":");

		String head = parts[0];

		if (parts[1].length() != readableKeyLength()) {
			throw new InvalidLicenseKeyException("The tail of the key is not " + readableKeyLength() + " characters.");
		}

		// This local shadows the encryptedKey field, which keeps the formatted string.
		byte[] encryptedKey = LicenseVerify.unformatKey(parts[1]);

		byte[] decryptedKey;

		try {
			// Decrypt the bytes.
			decryptedKey = LicenseVerify.decrypt(encryptedKey);
		} catch (GeneralSecurityException e) {
			throw new InvalidLicenseKeyException("Cannot decode key.", e);
		}

		decodePlainTextKey(head, decryptedKey);

	}

	public String getEncryptedKey() {
		return this.encryptedKey;
	}

	public abstract boolean isTryAndBuy();

	protected abstract void decodePlainTextKey(String head, byte[] decryptedKey) throws InvalidLicenseKeyException;

	protected abstract int readableKeyLength();

	protected abstract String buildHead();

	protected abstract byte[] buildPlainTextKey() throws InvalidLicenseKeyException;

	/**
	 * Build the head and plain text key contents and encode them into the encrypted key.
	 * 
	 * @throws InvalidLicenseKeyException if the key contents cannot be built or encoded
	 */
	protected void encodeKey() throws InvalidLicenseKeyException {

		String head = buildHead();

		byte[] completeKeyContents = buildPlainTextKey();

		String completeKey;
		try {
			completeKey = LicenseVerify.encodeKey(head, completeKeyContents);
		} catch (GeneralSecurityException e) {
			throw new InvalidLicenseKeyException(e);
		}

		// The field is replaced only after the key was built and encoded, so a failure leaves the
		// previous value in place.
		encryptedKey = completeKey;
	}

	/**
	 * Cuts the head to its first 5 characters, the same as NAME_LENGTH. Shorter heads are returned
	 * as they are; for example, "ABCDEFG" becomes "ABCDE".
	 */
	protected final String trimHead(String head) {

		if (head.length() >= 5) {
			head = head.substring(0, 5);
		}

		return head;
	}

}
