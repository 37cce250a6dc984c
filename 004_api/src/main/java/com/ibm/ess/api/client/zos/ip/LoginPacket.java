package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This object is used to create the login packet to be send to the zOS server in order to establish a connection via the a zOS agent.
 */
public class LoginPacket implements InputPacket {

	/** The Constant EYECATCHER. */
	public static final String EYECATCHER = "TLH";

	/** The Constant VERSION_1. */
	public static final int VERSION_1 = 1;

	/** The Constant VERSION_2. */
	public static final int VERSION_2 = 2;

	/** The Constant HEADER_SIZE_VER1, static length of the version 1 login packet */
	public static final int HEADER_SIZE_VER1 = 0x00000144;

	/** The Constant HEADER_SIZE_VER2, static length of the version 2 login packet */
	public static final int HEADER_SIZE_VER2 = 0x00000220;

	/** The Constant USER_TOKEN_ARRAY_SIZE of the length of the token send to the server. */
	public static final int USER_TOKEN_ARRAY_SIZE = 16;

	/** The Constant MAX_USERNAME_LENGTH. */
	public static final int MAX_USERNAME_LENGTH = 8;

	/** The Constant MAX_PASSWORD_LENGTH. */
	public static final int MAX_PASSWORD_LENGTH = 8;

	/**
	 * Mininum passphrase size.
	 */
	public static final int MIN_PASSPHRASE_LENGTH = 9;
	
	/**
	 * Maximum size passphrase, longer passphrases are rejected when the packet is built
	 */
	public static final int MAX_PASSPHRASE_LENGTH = 100;
	
	/** The group length. */
	public static final int GROUP_LENGTH = 8;

	/** The sec label length. */
	public static final int SEC_LABEL_LENGTH = 8;

	/** The host name length. */
	public static final int HOSTNAME_LENGTH = 256;

	/**
	 * The Offset in the byte array to put the passphrase length
	 */
	public static final int PASSPHRASE_LENGTH_OFFSET = 0x00000003;
	
	/** The array. */
	private byte[] array;

	/** The version. */
	private byte version = VERSION_1;

	/**
	 * Instantiates a new login packet.
	 *
	 * @param  username  the username
	 * @param  password  the password
	 * @param  userToken the user token that was retrieved from the start up wait packet
	 * @throws UnsupportedEncodingException if the EBCDIC code page is not available
	 * @throws UnknownHostException if the local host name cannot be resolved
	 */
	public LoginPacket(String username, String password, UserToken userToken) throws UnsupportedEncodingException, UnknownHostException {
		//Build the correct packet format based on which protocol we support.
		boolean oldVersion = true;
		// Password length selects the layout. Up to 8 characters gives a version 1 packet of 0x144
		// = 324 bytes. 9 or more characters gives a version 2 packet of 0x220 = 544 bytes, with
		// the password carried as a passphrase. A null password throws NullPointerException here.
		if (password.length() <= MAX_PASSWORD_LENGTH) {
			array = new byte[HEADER_SIZE_VER1];
		} else {
			array = new byte[HEADER_SIZE_VER2];
			version = VERSION_2;
			oldVersion = false;
		}

		// insert eye catcher
		int index = 0;

		// The eye catcher is encoded in EBCDIC Cp1047, like every text field in the packet.
		byte[] eyecatcher = EYECATCHER.getBytes("Cp1047");

		System.arraycopy(eyecatcher, 0, array, index, eyecatcher.length);
		index += eyecatcher.length;

		// set version
		array[index++] = version;

		// now insert length of packet.
		byte[] sizeArray = ByteArrayConverter.buildByteArrayFromInteger(array.length);

		// The length field holds the whole array size, 324 or 544, not the number of bytes written
		// so far.
		System.arraycopy(sizeArray, 0, array, index, sizeArray.length);
		index += sizeArray.length;

		// now add function code
		byte[] functionCodeArray = ByteArrayConverter.buildByteArrayFromInteger(200);

		System.arraycopy(functionCodeArray, 0, array, index, functionCodeArray.length);

		index += functionCodeArray.length;

		// now add user token returned from start up wait packet
		byte[] userTokenArray = userToken.getByteArray();

		System.arraycopy(userTokenArray, 0, array, index, userTokenArray.length);

		index += userTokenArray.length;

		// insert username
		insertStringFollowedByBlanks(username, MAX_USERNAME_LENGTH, array, index);

		index += MAX_USERNAME_LENGTH;

		// Insert password or blanks
		if (oldVersion) {
			insertStringFollowedByBlanks(password, MAX_PASSWORD_LENGTH, array, index);
			index += MAX_PASSWORD_LENGTH;
		} else {
			// In version 2 the 8-byte password field is sent as blanks, and the secret goes only
			// in the passphrase area.
			insertStringFollowedByBlanks("", MAX_PASSWORD_LENGTH, array, index);
			index += MAX_PASSWORD_LENGTH;
		}

		// Insert new password or blanks
		insertStringFollowedByBlanks("", MAX_PASSWORD_LENGTH, array, index);
		index += MAX_PASSWORD_LENGTH;

		// Insert group name or blanks
		insertStringFollowedByBlanks("", GROUP_LENGTH, array, index);
		index += GROUP_LENGTH;

		// Insert sec label or blanks
		insertStringFollowedByBlanks("", SEC_LABEL_LENGTH, array, index);
		index += SEC_LABEL_LENGTH;

		// Insert hostname
		insertStringFollowedByBlanks(getLocalHost(), HOSTNAME_LENGTH, array, index);

		index += HOSTNAME_LENGTH;
		
		if ( !oldVersion ) {
			//Special processing for passphrase support
			
			//Move to dedicated offset for the passphrase
			index = HEADER_SIZE_VER1;
			
			//Add the passphrase length
			byte[] passphraseSize = ByteArrayConverter.buildByteArrayFromInteger(password.length());
			System.arraycopy(passphraseSize, 0, array, index, passphraseSize.length);
			index += passphraseSize.length;
			
			// A passphrase longer than 100 characters throws IllegalArgumentException here, so a
			// 544-byte packet is never returned half filled.
			insertStringFollowedByBlanks(password, MAX_PASSPHRASE_LENGTH, array, index);
			index += MAX_PASSPHRASE_LENGTH;
			
			//No new passphrase is sent
			//Add the new passphrase length
			passphraseSize = ByteArrayConverter.buildByteArrayFromInteger(0);
			System.arraycopy(passphraseSize, 0, array, index, passphraseSize.length);
			index += passphraseSize.length;
			
			insertStringFollowedByBlanks("", MAX_PASSPHRASE_LENGTH, array, index);
			index += MAX_PASSPHRASE_LENGTH;
		}
	}

	/**
	 * Insert string followed by blanks.
	 *
	 * @param  string    the string
	 * @param  maxLength the max length
	 * @param  target    the target
	 * @param  index     the index
	 * @throws UnsupportedEncodingException if the EBCDIC code page is not available
	 */
	private void insertStringFollowedByBlanks(String string, int maxLength, byte[] target, int index) throws UnsupportedEncodingException {

		// The check counts characters while the copy counts encoded bytes. This only matches
		// because Cp1047 is a single-byte code page. Oversized input throws, and an empty string
		// yields a field of all blanks.
		if (string.length() > maxLength) {

			throw new IllegalArgumentException("Invalid string Length.  Expected: " + maxLength + " Found: " + string.length());
		}

		byte[] stringArray = string.getBytes("Cp1047");

		System.arraycopy(stringArray, 0, target, index, stringArray.length);

		// Fields are padded with the EBCDIC blank, not zero. For example, "AB" in an 8-byte field
		// is 2 encoded bytes followed by 6 blanks.
		byte blankByte = " ".getBytes("Cp1047")[0];
		for (int i = stringArray.length; i < maxLength; i++) {

			target[i + index] = blankByte;

		}

	}

	/**
	 * Gets the local host.
	 *
	 * @return the local host
	 */
	private String getLocalHost() throws UnknownHostException {
		// A canonical host name over 256 characters makes the constructor throw
		// IllegalArgumentException.
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	@Override
	public String toString() {
		return "LoginPacket:" + ByteArrayConverter.buildCCWInfoString(array);
	}

	@Override
	public byte[] getArray() {
		// Returns the internal buffer itself, so changes made by the caller alter this packet.
		return array;
	}

}
