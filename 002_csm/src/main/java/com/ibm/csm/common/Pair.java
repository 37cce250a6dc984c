/*
 * A snapshot of one volume pair, handed to a client. The identity, the state and the flags are
 * final, while the timestamp, the last result and the progress can be replaced later. toXML writes
 * the pair as a single Pair element whose attributes are escaped and whose null values are left
 * out.
 */
package com.ibm.csm.common;

import com.ibm.csm.common.serializable.SerializeException;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;

/**
 * A volume pair of a copy set, as shown to a client: source and target, state, flags, the last
 * result and the copy progress.
 */
public class Pair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sourceID;

    private final String targetID;

    private final String state;

    private final boolean isNew;

    private final boolean isConsistent;

    private final boolean isShadowing;

    /**
     * Mutable, unlike the fields above, so the time can be updated without building a new Pair.
     */
    private String timestamp;

    private CmdResult lastResult;

    private final String copyset;

    private final String sequenceName;

    private final String sourceNickname;

    private final String targetNickname;

    private final String sessionName;

    /**
     * Not a constructor argument; stays null until setProgress is called, and toXML then writes an
     * empty progress element.
     */
    private Progress progress;

    public Pair(String sourceID, String targetID, String state, boolean isNew, boolean isConsistent,
            boolean isShadowing, String timestamp, CmdResult lastResult, String copyset, String sequenceName,
            String sourceNickname, String targetNickname, String sessionName) {
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.state = state;
        this.isNew = isNew;
        this.isConsistent = isConsistent;
        this.isShadowing = isShadowing;
        this.timestamp = timestamp;
        this.lastResult = lastResult;
        this.copyset = copyset;
        this.sequenceName = sequenceName;
        this.sourceNickname = sourceNickname;
        this.targetNickname = targetNickname;
        this.sessionName = sessionName;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getState() {
        return state;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public CmdResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(CmdResult lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * @return the ID of the copy set the pair is in
     */
    public String getCopyset() {
        return copyset;
    }

    public String getSourceNickname() {
        return sourceNickname;
    }

    public String getTargetNickname() {
        return targetNickname;
    }

    public String getSessionName() {
        return sessionName;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    /**
     * @return the pair as an XML element Pair, its values as attributes, with a progress element holding
     *         the percent complete
     */
    public String toXML() throws SerializeException {
        // The attributes are written in this fixed order, for example <Pair source="S1"
        // target="T1" state="Prepared" isNew="false" ...><progress>40</progress></Pair>.
        StringBuilder sb = new StringBuilder("<Pair");
        attr(sb, "source", sourceID);
        attr(sb, "target", targetID);
        attr(sb, "sourceNickname", sourceNickname);
        attr(sb, "targetNickname", targetNickname);
        attr(sb, "state", state);
        // The boolean flags are always written as "true" or "false", because String.valueOf never
        // yields null and so attr never skips them.
        attr(sb, "isNew", String.valueOf(isNew));
        attr(sb, "isConsistent", String.valueOf(isConsistent));
        attr(sb, "isShadowing", String.valueOf(isShadowing));
        attr(sb, "timestamp", timestamp);
        attr(sb, "copyset", copyset);
        attr(sb, "sequence", sequenceName);
        attr(sb, "session", sessionName);
        // Only the message key of the last result goes into the XML, not the whole result.
        attr(sb, "lastResult", lastResult == null ? null : lastResult.getMsgKey());
        sb.append("><progress>");
        if (progress != null) {
            // Left empty when there is no progress, which gives <progress></progress>.
            sb.append(progress.getPercentComplete());
        }
        sb.append("</progress></Pair>");
        return sb.toString();
    }

    private static void attr(StringBuilder sb, String name, String value) {
        // A null value leaves the attribute out completely, rather than writing name="null" or an
        // empty value.
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first; done later, it would turn the &lt; made here into
        // &amp;lt;. For example a<b"c becomes a&lt;b&quot;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
