package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.options.PPRCEstablishOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;

import java.util.Date;

/**
 * An implementation of CCWBuffer that represents an establish pair CCW.
 *
 */
public final class PPRCEstablishCCW extends PPRCPairCommandCCW implements PPRCEstablishOptions {

	/**
	 * The suborder byte.
	 */
	public final static byte DSO_SUBORDER = (byte) 0x62;
	/**
	 * Byte offsets in the CCW buffer that setOptions writes flag bits into. Bytes 32 to 34 lie
	 * past the regular trim of 34 bytes, so they only survive with the extended trim of 42.
	 */
	private final static int PPRC_FLAGS_BYTE_1 = 1;
	private final static int PPRC_FLAGS_BYTE_5 = 5;
	private final static int PPRC_FLAGS_BYTE_32 = 32;
	private final static int PPRC_FLAGS_BYTE_33 = 33;
	private final static int PPRC_FLAGS_BYTE_34 = 34;
	/**
	 * Both constructors overwrite this with the source LSS, so -1 only shows before construction
	 * finishes.
	 */
	private int lssNumber = -1;

	/**
	 * The regular trim value (34).
	 */
	private final static int TRIM_VALUE_REGULAR = 34;
	/**
	 * The trim value used when the extended option bytes (32 to 34) are part of
	 * the CCW (42).
	 */
	private final static int TRIM_VALUE_EXTENDED_OPTIONS = 42;

	/**
	 * Static, so every instance shares one cached answer. performNoCopy refreshes it at most once
	 * per NO_COPY_FILE_CHECK_INTERVAL_MS.
	 */
	private static boolean noCopy = false;
	private static java.util.Date lastNoCopyCheck = null;

	/**
	 * Starts true, but the first call to preventReadFromSecondaryFlatFile always checks the file
	 * because the timestamp is still null.
	 */
	private static boolean preventReadFromSecondary = true;
	private static java.util.Date lastPreventReadFromSecondaryCheck = null;

	/**
	 * Both intervals are 5000 ms. A file created or removed can take up to that long to affect new
	 * establish CCWs.
	 */
	public static final long NO_COPY_FILE_CHECK_INTERVAL_MS = 5000l;

	public static final long PREVENT_READ_FROM_SECONDARY_FILE_CHECK_INTERVAL_MS = 5000l;

	/**
	 * 
	 * Constructor.
	 * 
	 * @param options                the options
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceVolumeID         the source volume id.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetVolumeID         the target volume id.
	 * @param targetSSID             the target ssid.
	 * @param sourceLssDeviceType    the device type. 1 for CKD devices, 2 for FB
	 *                               devices
	 * @throws CommandCreationException
	 */
	public PPRCEstablishCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID,
			int sourceLssDeviceType) throws CommandCreationException {
		// No trim value goes to the parent here. The buffer is trimmed after setOptions, because
		// setOptions decides the length.
		super(options, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetVolumeID, targetSSID);
		lssNumber = sourceLogicalSubsystem;
		// setOptions must run before trimCCWBuffer. Trimming first would cut off flag bytes 32 to
		// 34 before they are written.
		int TRIM_VALUE = setOptions(sourceLssDeviceType);
		trimCCWBuffer(TRIM_VALUE);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param options                the options
	 * @param ccwBuffer              the raw buffer used to created the
	 *                               PPRCEstablishCCW
	 * @param ccwBufferActualSize    the length of the CCWBuffer that is to be
	 *                               used.
	 * @param sourceBoxName          the source box name
	 * @param sourceLogicalSubsystem the source logical subsystem number.
	 * @param sourceVolumeID         the source volume id.
	 * @param sourceSSID             the source ssid.
	 * @param targetBoxName          the target box name
	 * @param targetLogicalSubsystem the target logical subsystem number.
	 * @param targetVolumeID         the target volume id.
	 * @param targetSSID             the target ssid.
	 */
	public PPRCEstablishCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID, int targetSSID) {
		// This constructor takes the buffer as given. It neither calls setOptions nor trims, so
		// the file checks are not consulted.
		super(options, ccwBuffer, ccwBufferActualSize, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
		lssNumber = sourceLogicalSubsystem;
	}

	/**
	 * Called by the constructor to set the correct bytes in the byte buffer.
	 * 
	 * @return the trim value that will be used to trim the CCW upon creation.
	 */
	private int setOptions(int sourceLssDeviceType) {
		int TRIM_VALUE = TRIM_VALUE_REGULAR;
		if (hasOption(PPRC_EST_OPTION_MESSAGE_REQUIRED)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 0, true);
		}
		// Option 100, not option 1, sets bit 1. The other options here match the bit number they
		// set.
		if (hasOption(PPRC_EST_OPTION_SECONDARY_DEVICE_CONTROL)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 1, true);
		}
		if (hasOption(PPRC_EST_OPTION_RESET_SECONDARY_RESERVE)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 2, true);
		}
		setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
		// Bit 3 and the extended trim are set for every establish, so the method always returns 42
		// and bytes 32 to 34 are kept.
		TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
		if (hasOption(PPRC_EST_OPTION_CRITICAL_VOLUME_MODE)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 4, true);
		}
		if (hasOption(PPRC_EST_OPTION_COPY_ALL_TRKS)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 7, true);
		}
		// Option 8 sets both bits 6 and 7, a superset of what option 7 sets.
		if (hasOption(PPRC_EST_OPTION_COPY_OUT_OF_SYNC_TRKS)) {
			setBitValue(PPRC_FLAGS_BYTE_1, 6, true);
			setBitValue(PPRC_FLAGS_BYTE_1, 7, true);
		}
		// This must come after options 7 and 8. While the no-copy file exists it clears bits 6 and
		// 7 whatever options were given.
		if (performNoCopy()) {
			setBitValue(PPRC_FLAGS_BYTE_1, 6, false);
			setBitValue(PPRC_FLAGS_BYTE_1, 7, false);
		}

		// Each extended option repeats bit 3 and the extended trim, so the block stays correct if
		// moved or copied on its own.
		if (hasOption(PPRC_EST_OPTION_PPRC_XD)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 2, true);
		}

		if (hasOption(PPRC_EST_OPTION_SESSION_ID_VALID)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 3, true);
		}

		if (hasOption(PPRC_EST_OPTION_PERFORM_DEVICE_MNGEMNT)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 4, true);
		}

		if (hasOption(PPRC_EST_OPTION_ENABLE_SUSPENSION_AFTER_TIMEOUT)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 5, true);
		}

		if (hasOption(PPRC_EST_OPTION_ENABLE_SUSPENSION_AFTER_ESTBLISH_COMPLETE)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_32, 6, true);
		}

		// Option 41 skips the else branch. With 41 present, options 40 and 37 and the prevent-read
		// file have no effect.
		if (hasOption(PPRC_EST_OPTION_PPRC_FAILOVER_MODE)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 1, true);
			setBitValue(PPRC_FLAGS_BYTE_34, 1, true);
		} else {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			// The file is read only when option 40 is absent, because of short-circuit evaluation.
			// Either one keeps bit 0 of byte 33 clear.
			if ( (!hasOption(PPRC_EST_OPTION_PREVENT_READ_ON_SECONDARY)) && (!preventReadFromSecondaryFlatFile()) ) {
				setBitValue(PPRC_FLAGS_BYTE_33, 0, true);
			}
			if (hasOption(PPRC_EST_OPTION_ENABLE_SECONDARY_SPACE_EFFICIENT_VOLUME)) {
				setBitValue(PPRC_FLAGS_BYTE_32, 7, true);
			}
		}

		if (hasOption(PPRC_EST_OPTION_PPRC_FAILBACK_MODE)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 2, true);
		}

		if (hasOption(PPRC_EST_OPTION_CASCADING_PPRC_MODE)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 3, true);
		}

		if (hasOption(PPRC_EST_OPTION_START_INCREMENTAL_RESYNC_WITH_INIT)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 4, true);
		}

		if (hasOption(PPRC_EST_OPTION_START_INCREMENTAL_RESYNC_WITH_NO_INIT)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 5, true);
		}

		if (hasOption(PPRC_EST_OPTION_ESTABLISH_WITH_INCREMENTAL_RESYNC)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 6, true);
		}

		if (hasOption(PPRC_EST_OPTION_OVERRIDE_INC_RESYNC_TIME_SEQ_OR_VOL_CHK)) {
			TRIM_VALUE = TRIM_VALUE_EXTENDED_OPTIONS;
			setBitValue(PPRC_FLAGS_BYTE_1, 3, true);
			setBitValue(PPRC_FLAGS_BYTE_33, 7, true);
		}

		// 2 = fixed block device
		if (sourceLssDeviceType == DEVICE_TYPE_FB) {
			setBitValue(PPRC_FLAGS_BYTE_1, 5, true);
		}

		// Option 10 is the only flag written into byte 5.
		if (hasOption(PPRC_BYPASS_OPTION)) {
			setBitValue(PPRC_FLAGS_BYTE_5, 0, true);
		}

		return TRIM_VALUE;
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	/**
	 * Method used to create a CCWReturn object after the sending of the CCW to the
	 * CLibrary. PPRCEstablishCCW overrides this method in order to return a
	 * PPRCResult object.
	 * 
	 * @param returnCode   the return code for the CCW
	 * @param responseData the data returned by the CCW.
	 * 
	 * @return a CCWReturn object.
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}

	/**
	 * Reports whether the no-copy file exists. Between checks it returns the cached value, and it
	 * logs only when the value flips.
	 */
	private static boolean performNoCopy() {
		java.util.Date curDate = new java.util.Date();

		// If 5 seconds elapsed, re-check the file
		if (lastNoCopyCheck == null || curDate.getTime() - lastNoCopyCheck.getTime() >= NO_COPY_FILE_CHECK_INTERVAL_MS) {

			// The old value is kept so the log line is written only on a change, not on every
			// re-check.
			boolean oldValue = noCopy;

			noCopy = IOTools.doesFileExist(ESSAPIClient.NO_COPY_FILE_PATH, ESSAPIClient.NO_COPY_FILE_NAME);

			// The timestamp is set after the file check, so the next check is at least 5000 ms
			// after this one.
			lastNoCopyCheck = curDate;

			if (oldValue != noCopy) {
				Logger.info(PPRCEstablishCCW.class.getSimpleName(), "performNoCopy", "noCopy is now set to " + noCopy);
			}
		}
		return noCopy;
	}

	/**
	 * Same caching as performNoCopy, with its own timestamp, so the two files are re-checked
	 * independently.
	 */
	private static boolean preventReadFromSecondaryFlatFile() {
		java.util.Date curDate = new java.util.Date();

		// If 5 seconds elapsed, re-check the file
		if (lastPreventReadFromSecondaryCheck == null || curDate.getTime()
				- lastPreventReadFromSecondaryCheck.getTime() >= PREVENT_READ_FROM_SECONDARY_FILE_CHECK_INTERVAL_MS) {

			boolean oldValue = preventReadFromSecondary;

			preventReadFromSecondary = IOTools.doesFileExist(ESSAPIClient.PREVENT_READ_FROM_SECONDARY_FILE_PATH,
					ESSAPIClient.PREVENT_READ_FROM_SECONDARY_FILE_NAME);

			lastPreventReadFromSecondaryCheck = curDate;

			if (oldValue != preventReadFromSecondary) {
				Logger.info(PPRCEstablishCCW.class.getSimpleName(), "preventReadFromSecondary",
						"preventReadFromSecondary is now set to " + preventReadFromSecondary);
			}
		}
		return preventReadFromSecondary;
	}
}
