/*
 * Records which volumes a rank query found. The rank ID, success flag and code are handed to
 * NIConfigResultImpl. The volume list is a raw List kept by reference as given, so a null list
 * stays null.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryRankVolumesResult;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import java.util.List;

/**
 * The volumes that have extents on a rank.
 */
public class NIQueryRankVolumesResultImpl extends NIConfigResultImpl implements NIQueryRankVolumesResult {
    private static final long serialVersionUID = 1L;

    private final List volumes;

    public NIQueryRankVolumesResultImpl(NIRankID rankID, List volumes, boolean successful, long code) {
        super(rankID, successful, code);
        this.volumes = volumes;
    }
}
