package com.ibm.csm.server.db.schema;

import java.io.Serializable;
import java.util.List;

/**
 * A named part of a database schema (table, column, constraint, index) that can describe itself
 * in the schema's XML form.
 */
public abstract class SchemaInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaName = null;

    public SchemaInstance() {
    }

    public SchemaInstance(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * The element of this part in the schema's XML form, each line starting with the tabs.
     */
    public abstract String toXMLString(String tabs);

    /**
     * One statement a line, for the logs.
     */
    public static String printArray(List<String> statements) {
        StringBuffer sb = new StringBuffer();
        for (String statement : statements) {
            sb.append(statement).append("\n");
        }
        return sb.toString();
    }
}
