/*
 * Returns a read of client data: the index it was stored under, whether it sits in recoverable
 * space and the raw bytes, each set once and returned as given.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIPersistentDataReadResult;

/**
 * A client's data read back from the HMC.
 */
public class NIPersistentDataReadResultImpl extends NIResultImpl implements NIPersistentDataReadResult {
    private static final long serialVersionUID = 1L;

    private final String index;
    private final boolean recoverable;
    private final byte[] data;

    public NIPersistentDataReadResultImpl(boolean successful, long code, String index, boolean recoverable,
            byte[] data) {
        super(successful, code);
        this.index = index;
        this.recoverable = recoverable;
        this.data = data;
    }

    public String getIndex() {
        return index;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    /**
     * Returns the stored array reference, so changes to its bytes show in this result.
     */
    public byte[] getData() {
        return data;
    }

    public String toString() {
        // Prints only the byte count, 0 when data is null, not the contents.
        return super.toString() + "index = " + index + ", recoverable = " + recoverable + ", bytes = "
                + (data == null ? 0 : data.length);
    }
}
