/*
 * Holds, for a sequence on XIV, the box IDs and pool elements of its h1 and h2 ends. All four are
 * final and are set once by the constructor with no null checks, so a null argument comes back as
 * null from its getter.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Element;

/**
 * Details of a sequence on XIV: the storage systems and pools of its two roles.
 */
public class XIVSequenceSpecifics extends SequenceSpecifics {

    private static final long serialVersionUID = 1L;

    private final String h1BoxID;

    private final String h2BoxID;

    private final Element h1Pool;

    private final Element h2Pool;

    public XIVSequenceSpecifics(String h1BoxID, String h2BoxID, Element h1Pool, Element h2Pool) {
        this.h1BoxID = h1BoxID;
        this.h2BoxID = h2BoxID;
        this.h1Pool = h1Pool;
        this.h2Pool = h2Pool;
    }

    public String getH1BoxID() {
        return h1BoxID;
    }

    public String getH2BoxID() {
        return h2BoxID;
    }

    public Element getH1Pool() {
        return h1Pool;
    }

    public Element getH2Pool() {
        return h2Pool;
    }
}
