package com.ibm.csm.common.options;

import com.ibm.csm.common.serializable.SerializeException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One option of a session, or of a command. A session keeps its options in a table keyed by the
 * options name, followed by the role pair name for an option that belongs to one role pair
 * (e.g. "MMHYPER" and "H1-H2" give "MMHYPERH1-H2").
 */
public abstract class Options implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String optionsName;
    private String sequenceName;
    private boolean updateDriverOnChange;

    protected Options(String optionsName) {
        this(optionsName, null);
    }

    protected Options(String optionsName, String sequenceName) {
        this.optionsName = optionsName;
        this.sequenceName = sequenceName;
    }

    public String getOptionsName() {
        return optionsName;
    }

    /** @return the role pair the option belongs to, or null for an option of the whole session */
    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    /** @return the key of the option in the session's option table */
    public String getKey() {
        return sequenceName == null ? optionsName : optionsName + sequenceName;
    }

    /** @return whether the drivers of the session are updated when the option changes */
    public boolean isUpdateDriverOnChange() {
        return updateDriverOnChange;
    }

    protected void setUpdateDriverOnChange(boolean updateDriverOnChange) {
        this.updateDriverOnChange = updateDriverOnChange;
    }

    /** Puts the values of the option, by name, into the map. */
    protected void putValues(Map<String, Object> values) {
    }

    /** @return the option for JSON: its name, role pair and values */
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", optionsName);
        map.put("sequence", sequenceName);
        putValues(map);
        return map;
    }

    /** @return the option as an XML element Option, its name, role pair and values as attributes */
    public String toXML() throws SerializeException {
        StringBuilder sb = new StringBuilder("<Option");
        for (Map.Entry<String, Object> e : buildJSONMap().entrySet()) {
            if (e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(escape(String.valueOf(e.getValue()))).append('"');
            }
        }
        return sb.append("/>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return buildJSONMap().toString();
    }
}
