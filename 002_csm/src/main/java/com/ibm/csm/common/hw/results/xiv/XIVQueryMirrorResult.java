package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The mirrors of an XIV box a query found: one mirror, or a list.
 */
public class XIVQueryMirrorResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private XIVMirror mirror;

    /** Null when the query found none: the drivers test the list for null before its first mirror. */
    private XIVMirror[] mirrorList;

    public XIVQueryMirrorResult() {
        super("IWNH1000I", new String[0]);
    }

    public XIVQueryMirrorResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public XIVMirror getMirror() {
        return mirror;
    }

    public void setMirror(XIVMirror mirror) {
        this.mirror = mirror;
    }

    /** @return the mirrors found; a single one (a high-availability query's) is the list's only one */
    public XIVMirror[] getMirrorList() {
        return mirrorList == null && mirror != null ? new XIVMirror[] {mirror} : mirrorList;
    }

    public void setMirrorList(XIVMirror[] mirrorList) {
        this.mirrorList = mirrorList;
    }
}
