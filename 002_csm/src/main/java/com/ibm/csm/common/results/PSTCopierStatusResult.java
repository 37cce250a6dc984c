/*
 * Reports the PST copier's state: whether it is enabled, its mode, and its source storage systems
 * by name. It has only the implicit constructor, so the message key is null and the result type is
 * 0. The enabled flag starts false and the mode starts null until they are set.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.hw.base.pst.PSTCopierSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Whether the PST copier is enabled, its mode, and the storage systems it copies from (by name).
 */
public class PSTCopierStatusResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private boolean pstCopierEnabled;

    private String pstCopierMode;

    /**
     * Keeps the sources in the order they were added. Adding a name twice replaces the earlier
     * source. The getter returns this live map.
     */
    private final Map<String, PSTCopierSource> pstSources = new LinkedHashMap<String, PSTCopierSource>();

    public boolean isPSTCopierEnabled() {
        return pstCopierEnabled;
    }

    public void setPSTCopierEnabled(boolean pstCopierEnabled) {
        this.pstCopierEnabled = pstCopierEnabled;
    }

    public String getPstCopierMode() {
        return pstCopierMode;
    }

    public void setPstCopierMode(String pstCopierMode) {
        this.pstCopierMode = pstCopierMode;
    }

    public void addPSTSource(String name, PSTCopierSource source) {
        pstSources.put(name, source);
    }

    public Map<String, PSTCopierSource> getPSTSources() {
        return pstSources;
    }
}
