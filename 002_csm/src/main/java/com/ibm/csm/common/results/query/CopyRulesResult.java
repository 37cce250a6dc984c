/*
 * Carries the copy rules a query returns as an array that stays non-null: it starts empty, and
 * setRules turns null into an empty array.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * The session types (copy rules) that can be created.
 */
public class CopyRulesResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private CopyRules[] rules = new CopyRules[0];

    public CopyRulesResult(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public CopyRules[] getRules() {
        return rules;
    }

    public void setRules(CopyRules[] rules) {
        this.rules = rules == null ? new CopyRules[0] : rules;
    }
}
