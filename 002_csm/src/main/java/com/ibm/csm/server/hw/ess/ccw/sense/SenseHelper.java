package com.ibm.csm.server.hw.ess.ccw.sense;

import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.ESSCommandBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Static checks on raw control-unit sense data. Every byte-array check needs at least 32 bytes;
 * null or shorter input gives false, or -1 from getInvalidByte, and never throws.
 */
public class SenseHelper {

    /** Reason codes for which byte 9 of the sense data is of interest */
    public static final int[] BYTE_9_ERROR_CODES = { 3859, // 0xf13
            3922, // 0xf52
            3942, // 0xf66
            3956, // 0xf74
            3961, // 0xf79
            3962, // 0xf7a
            3963, // 0xf7b
            3977, // 0xf89
            3986, // 0xf92
            3991, // 0xf97
            3994, // 0xf9a
            4043, // 0xfcb
            4022, // 0xfb6

    };

    /**
     * Takes a byte array of sense data, converts it to a 16 string and gets the
     * return code 
     * @param senseData
     * @return String 
     */
    public static String getReturnCode(byte[] senseData) {
        // The bytes pass through an int array to build the sense string, which is then parsed by
        // the String overload.
        StringBuffer returnCodeStr = new StringBuffer();
        String senseString = CCWReturn.buildSenseDataString(
                ByteArrayConverter.buildIntArrayFromByteArray(senseData));

        returnCodeStr.append(getReturnCode(senseString));

        return returnCodeStr.toString();
    }

    /**
     * Returns the return code value from a 16 string of sense data 
     * @param senseString
     * @return String
     */
    public static String getReturnCode(String senseString) {
        String returnCode = senseString;

        // Only data starting with "ecfedcad" is cut down: the result is the 8 characters at
        // indexes 9 to 16. Index 8 is skipped. Any other string is returned whole.
        if (senseString.startsWith("ecfedcad")) {
            returnCode = senseString.substring(9, 17);
        }

        return returnCode;
    }

    /**
     * Indicates if the sense data is characteristic of an invalid parameter
     * byte 7 - 0x04 byte 8 - 0x0
     * @param senseData
     * @return boolean
     */
    public static boolean isInvalidParameterSense(byte[] senseData) {
        boolean invalidParameter = false;

        if (senseData != null && senseData.length >= 32) {
            // Both bytes must match: 0x04 in byte 7 and 0x00 in byte 8.
            if ((0x04 == senseData[7]) && (0x00 == senseData[8])) {
                invalidParameter = true;
            }
        }

        return invalidParameter;
    }

    /**
     * Returns true if the sense data indicates a command reject 
     * @param senseData
     * @return boolean
     */
    public static boolean isCommandReject(byte[] senseData) {
        boolean reject = false;

        if (senseData != null && senseData.length >= 32) {
            // Command reject is flagged by the high bit of byte 0
            reject = (senseData[0] & 0x80) == 0x80;
        }

        return reject;
    }

    /**
     * Indicates which byte of the command frame was in error  
     * @param senseData
     * @return int
     */
    public static int getInvalidByte(byte[] senseData) {
        int ret = -1;

        if (senseData != null && senseData.length >= 32) {
            byte[] invalidBytes = new byte[2];
            // Bytes 10 and 11 form the two-byte value returned as the invalid byte number.
            System.arraycopy(senseData, 10, invalidBytes, 0, invalidBytes.length);

            ret = ByteArrayConverter.buildIntFromTwoBytes(invalidBytes);
        }

        return ret;
    }

    /**
     * Indicates whether the sense data is in ESSNI format 
     * @param senseData
     * @return boolean  Returns true only if the byte string begins with the
     *         characters 'ecfedcad'
     */
    public static boolean isEssniFormat(byte[] senseData) {
        boolean isEssniFormat = false;

        if (senseData != null && senseData.length >= 32) {
            // The same four leading bytes that appear as "ecfedcad" in the sense string read by
            // getReturnCode.
            if (senseData[0] == (byte) 0xEC && senseData[1] == (byte) 0xFE
                    && senseData[2] == (byte) 0xDC && senseData[3] == (byte) 0xAD) {
                isEssniFormat = true;
            }
        }

        return isEssniFormat;
    }

    /**
     * True for either form of long busy. The old form needs all three byte tests to hold. The new
     * form needs any one of the four redrive codes. The first match wins, but the order does not
     * change the result.
     */
    public static boolean isLongBusy(byte[] aSenseData) {
        boolean ret = false;

        if (null != aSenseData && 32 <= aSenseData.length) {
            // Old style long busy detection
            // Byte 25 == LONG_BUSY_SENSE_BYTE_25
            // Byte 8 != 0x00
            // Byte 7 == 0xF0
            if (ESSCommandBuffer.senseDataByteEquals(aSenseData, ESSCommandBuffer.LONG_BUSY_SENSE_BYTE_25, 25)
                    && !ESSCommandBuffer.senseDataByteEquals(aSenseData, (byte) 0x00, 8)
                    && ESSCommandBuffer.senseDataByteEquals(aSenseData, (byte) 0xF0, 7)) {
                ret = true;
            }
            // the following is new style long busy response
            else if (ESSCommandBuffer.containsRedrive(aSenseData, ESSCommandBuffer.BYTES_ESSNI_RC_IMMEDIATE_REDRIVE)) {
                ret = true;
            }
            else if (ESSCommandBuffer.containsRedrive(aSenseData, ESSCommandBuffer.BYTES_ESSNI_RC_SHORT_REDRIVE)) {
                ret = true;
            }
            else if (ESSCommandBuffer.containsRedrive(aSenseData, ESSCommandBuffer.BYTES_ESSNI_RC_LONG_REDRIVE)) {
                ret = true;
            }
            else if (ESSCommandBuffer.containsRedrive(aSenseData, ESSCommandBuffer.BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * If the specified return code indicates that the byte 9 info should be
     *         printed, the hex str value of byte 9 will be returned, else null.
     * @param sd
     * @return String
     * @throws UnknownSenseFormatException
     */
    public static String getHexStrByteNineOrNull(ControlUnitSense sd) throws UnknownSenseFormatException {
        String hexStrByteNine = null;

        int code = sd.getReasonCode();

        // The loop does not stop at a match. The result is the same either way, because every
        // match writes the same value.
        for (int j = 0; j < BYTE_9_ERROR_CODES.length; j++) {
            if (BYTE_9_ERROR_CODES[j] == code) {
                hexStrByteNine = Integer.toHexString(sd.getByte(9));
                hexStrByteNine = StateMonitor.zeroFillString(hexStrByteNine, 2);
            }
        }

        return hexStrByteNine;
    }

}
