/*
 * Holds a FlashCopy background copy rate, fixed at construction, and an incremental flag that
 * stays false until setIncremental is called; putValues reports both, and construction sets
 * updateDriverOnChange to true.
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The background copy rate of an SVC FlashCopy role pair, and whether its copies are incremental.
 */
public class SVCFCOptions extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "SVCFC";

    private int backgroundCopyRate;

    public SVCFCOptions(int backgroundCopyRate) {
        this(backgroundCopyRate, null);
    }

    public SVCFCOptions(int backgroundCopyRate, String sequenceName) {
        super(NAME, sequenceName);
        this.backgroundCopyRate = backgroundCopyRate;
        setUpdateDriverOnChange(true);
    }

    public int getBackgroundCopyRate() {
        return backgroundCopyRate;
    }

    private boolean incremental;

    public boolean isIncremental() {
        return incremental;
    }

    /**
     * The argument must not be null, because unboxing it into the boolean field throws
     * NullPointerException.
     */
    public void setIncremental(Boolean incremental) {
        this.incremental = incremental;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("backgroundCopyRate", backgroundCopyRate);
        values.put("incremental", incremental);
    }
}
