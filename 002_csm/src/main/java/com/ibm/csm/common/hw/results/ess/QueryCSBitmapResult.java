package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;
import java.util.ArrayList;

/**
 * The change recording bitmaps of a volume, one per cylinder group, as the box returns them, or
 * why they could not be read (not found, unavailable).
 */
public class QueryCSBitmapResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private ArrayList<byte[]> bitmapsForAllCylinderGroups = new ArrayList<byte[]>();

    private boolean bitmapNotFound;

    private boolean bitmapUnavailable;

    public QueryCSBitmapResult() {
        super("IWNH1000I", new String[0]);
    }

    public QueryCSBitmapResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ArrayList<byte[]> getBitmapsForAllCylinderGroups() {
        return bitmapsForAllCylinderGroups;
    }

    public void setBitmapNotFound(boolean bitmapNotFound) {
        this.bitmapNotFound = bitmapNotFound;
    }

    public void setBitmapUnavailable(boolean bitmapUnavailable) {
        this.bitmapUnavailable = bitmapUnavailable;
    }

    public void addCCWResponseBytes(byte[] responseBytes) {
        bitmapsForAllCylinderGroups.add(responseBytes);
    }

    public boolean wasBitmapNotFound() {
        return bitmapNotFound;
    }

    public boolean wasBitmapUnavailable() {
        return bitmapUnavailable;
    }

    /** Whether the bitmap could not be read: the query failed, or found no bitmap or none available. */
    public boolean isFailureRetrievingBitmap() {
        return !isSuccessful() || bitmapNotFound || bitmapUnavailable;
    }

    /** The bytes of a bitmap in hex, two digits a byte. */
    public static String buildCCWInfoString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(String.format("%02X", Integer.valueOf(b & 0xFF)));
        }
        return text.toString();
    }
}
