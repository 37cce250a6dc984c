/*
 * Models one table column for schema comparison and generation. DatabaseManager fills it from XML
 * through the setters, setColumnData renders it as an SQL column definition, and toXMLString
 * writes it back in the same element form that DatabaseManager reads. compareColumns turns
 * differences between two tables' columns into ALTER TABLE statements, or throws
 * DBSchemaRecreateTableException when no in-place change will do. Only types listed in SIZED_TYPES
 * carry their length into the SQL and XML forms.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaRecreateTableException;
import com.ibm.csm.server.log.DBCfgLog;

import java.util.ArrayList;

/**
 * A column of a table: name, type, length, nullability and default value.
 */
public class SchemaColumn extends SchemaInstance {

    public static final String className = SchemaColumn.class.getName();

    private static final long serialVersionUID = 1L;

    /** The types whose definition carries a length. */
    private static final String[] SIZED_TYPES = { "CHAR", "VARCHAR", "BLOB", "CLOB" };

    private String columnName = null;
    private String columnType = null;
    private int length = 0;
    private boolean nullable = true;
    private String defaultValue = null;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    private boolean isSized() {
        for (String type : SIZED_TYPES) {
            if (type.equalsIgnoreCase(columnType)) {
                return true;
            }
        }
        return false;
    }

    private String getTypeDefinition() {
        // For example, VARCHAR with length 32 gives VARCHAR(32), while INTEGER stays INTEGER
        // whatever the length field holds.
        return isSized() ? columnType + "(" + length + ")" : columnType;
    }

    /**
     * The column's definition as CREATE TABLE and ADD COLUMN take it.
     */
    public String setColumnData() {
        // The parts follow column-definition order: name, type, default, then NOT NULL, as in
        // STATE VARCHAR(20) DEFAULT 'X' NOT NULL. The default is inserted verbatim, so any quotes
        // it needs must already be in the value.
        StringBuffer sb = new StringBuffer(columnName).append(" ").append(getTypeDefinition());
        if (defaultValue != null) {
            sb.append(" DEFAULT ").append(defaultValue);
        }
        if (!nullable) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /**
     * The statements that bring the current table's columns to the target's: missing columns are
     * added, longer lengths and changed nullability altered in place. A column whose type differs,
     * or whose length shrinks, needs the table made anew.
     */
    public static ArrayList<String> compareColumns(SchemaTable currentTable, SchemaTable targetTable) throws DBSchemaRecreateTableException {
        String methodName = "compareColumns";
        DBCfgLog.log.entry(className, methodName, targetTable.getFullTableName());

        ArrayList<String> changes = new ArrayList<String>();
        String table = targetTable.getFullTableName();
        // Only target columns are walked, so a column that exists in the database but not in the
        // target yields no statement and is never dropped here.
        for (SchemaColumn target : targetTable.getColumns()) {
            // The lookup ignores case, so a current column named name matches a target column
            // named NAME.
            SchemaColumn current = find(currentTable.getColumns(), target.columnName);
            if (current == null) {
                // A missing column is added with its full definition, and the type, length and
                // nullability checks are skipped for it.
                changes.add("ALTER TABLE " + table + " ADD COLUMN " + target.setColumnData());
                continue;
            }
            // A type change cannot be made in place. The exception ends the whole comparison,
            // discards the statements gathered so far, and tells the caller that the table must be
            // rebuilt.
            if (!current.columnType.equalsIgnoreCase(target.columnType)) {
                throw new DBSchemaRecreateTableException("Column " + table + "." + target.columnName + " changes type from "
                        + current.columnType + " to " + target.columnType + ".");
            }
            // Length matters only for sized types; for a type such as INTEGER, differing lengths
            // are ignored.
            if (target.isSized() && target.length != current.length) {
                // Only a growing VARCHAR is altered in place; shrinking any sized type, or growing
                // CHAR, BLOB or CLOB, requires a rebuild. For example, VARCHAR 32 to 64 yields SET
                // DATA TYPE VARCHAR(64), while VARCHAR 64 to 32, or CHAR 8 to 16, throws.
                if (target.length < current.length || !"VARCHAR".equalsIgnoreCase(target.columnType)) {
                    throw new DBSchemaRecreateTableException("Column " + table + "." + target.columnName + " changes length from "
                            + current.length + " to " + target.length + ".");
                }
                changes.add("ALTER TABLE " + table + " ALTER COLUMN " + target.columnName + " SET DATA TYPE " + target.getTypeDefinition());
            }
            if (target.nullable != current.nullable) {
                // Nullability is changed in either direction by its own statement, separate from
                // any length change on the same column.
                changes.add("ALTER TABLE " + table + " ALTER COLUMN " + target.columnName + (target.nullable ? " NULL" : " NOT NULL"));
            }
        }

        DBCfgLog.log.exit(className, methodName, "Returning " + changes.size() + " SQL statements.");
        return changes;
    }

    private static SchemaColumn find(ArrayList<SchemaColumn> columns, String name) {
        for (SchemaColumn column : columns) {
            // Returns the first column whose name matches ignoring case, or null when none
            // matches.
            if (column.columnName.equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    @Override
    public String toXMLString(String tabs) {
        StringBuffer sb = new StringBuffer(tabs);
        sb.append("<column>\n");
        sb.append(tabs).append("\t<name>").append(columnName).append("</name>\n");
        sb.append(tabs).append("\t<type>").append(columnType).append("</type>\n");
        // Length and default are written only when they apply; reading the XML back then gives 0
        // and null for them, which round-trips to the same column.
        if (isSized()) {
            sb.append(tabs).append("\t<length>").append(length).append("</length>\n");
        }
        // nullable is always written as true or false, which DatabaseManager reads back through
        // its test for false.
        sb.append(tabs).append("\t<nullable>").append(nullable).append("</nullable>\n");
        if (defaultValue != null) {
            sb.append(tabs).append("\t<default>").append(defaultValue).append("</default>\n");
        }
        sb.append(tabs).append("</column>\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        // toString returns the SQL definition, so logs show the column as it would be created.
        return setColumnData();
    }
}
