/*
 * Describes a table's own indexes so the schema can be brought in line with a target schema.
 * readIndexes builds one instance per index from JDBC metadata, with its columns in key order.
 * compareIndexes pairs current with target instances through equals and turns the leftovers into
 * DROP and CREATE statements from dropIndexStatement and createIndexStatement. Index and table
 * names are qualified with the inherited schema name when it is set.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * An index of a table, made by the schema (indexes that the database makes for its own
 * constraints are left out).
 */
public class SchemaIndex extends SchemaInstance {

    private static final long serialVersionUID = 1L;

    private String tableName = null;
    private String indexName = null;
    private boolean unique = false;
    private ArrayList<String> columnNames = new ArrayList<String>();

    public SchemaIndex() {
    }

    public SchemaIndex(String schemaName, String tableName, String indexName, boolean unique) {
        super(schemaName);
        this.tableName = tableName;
        this.indexName = indexName;
        this.unique = unique;
    }

    public String getIndexName() {
        return indexName;
    }

    public void addColumn(String column) {
        columnNames.add(column);
    }

    /**
     * The indexes of the table, less those that back its constraints (named SQL... by the
     * database).
     */
    public static ArrayList<SchemaIndex> readIndexes(String schemaName, String tableName, Connection conn) throws DBSchemaException {
        ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();
        try {
            DatabaseMetaData dbmd = conn.getMetaData();
            // Passing unique=false asks for every index, not only unique ones. JDBC orders the
            // rows by uniqueness, type, index name and column position, so the rows of one index
            // come together with their columns in key order.
            ResultSet rs = dbmd.getIndexInfo(null, schemaName, tableName, false, false);
            SchemaIndex current = null;
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // A null name marks a table statistics row rather than an index; SQL-prefixed
                // names are the ones generated for constraints.
                if (name == null || name.startsWith("SQL")) {
                    continue;
                }
                // A new name starts a new index, while further rows of the same name only add
                // columns. Uniqueness is read from the index's first row.
                if (current == null || !current.indexName.equals(name)) {
                    current = new SchemaIndex(schemaName, tableName, name, !rs.getBoolean("NON_UNIQUE"));
                    indexes.add(current);
                }
                current.addColumn(rs.getString("COLUMN_NAME"));
            }
            rs.close();
        } catch (SQLException e) {
            throw new DBSchemaException("SQLException caught reading indexes.", e);
        }
        return indexes;
    }

    public String createIndexStatement() {
        StringBuffer sb = new StringBuffer("CREATE ");
        if (unique) {
            sb.append("UNIQUE ");
        }
        sb.append("INDEX ").append(getFullIndexName()).append(" ON ");
        // For schema CSM, table T, index I, unique, with columns A and B, this yields CREATE
        // UNIQUE INDEX CSM.I ON CSM.T (A, B).
        sb.append(getSchemaName() == null ? tableName : getSchemaName() + "." + tableName);
        sb.append(" (").append(String.join(", ", columnNames)).append(")");
        return sb.toString();
    }

    public String dropIndexStatement() {
        return "DROP INDEX " + getFullIndexName();
    }

    /**
     * Statements that create the target indexes the database lacks or holds in another form, and
     * drop those that the target does not name.
     */
    public static ArrayList<String> compareIndexes(ArrayList<SchemaIndex> currentIndexes, ArrayList<SchemaIndex> targetIndexes) {
        ArrayList<String> changes = new ArrayList<String>();
        ArrayList<String> creates = new ArrayList<String>();
        // Works on a copy so the caller's list is left as it was; a null list counts as empty.
        ArrayList<SchemaIndex> current = currentIndexes == null ? new ArrayList<SchemaIndex>() : new ArrayList<SchemaIndex>(currentIndexes);
        if (targetIndexes != null) {
            for (SchemaIndex target : targetIndexes) {
                // indexOf uses equals, which requires the same name in any case, the same
                // uniqueness and the same columns in the same order; the table is not compared.
                // Removing the match pairs each current index with at most one target.
                int index = current.indexOf(target);
                if (index == -1) {
                    creates.add(target.createIndexStatement());
                } else {
                    current.remove(index);
                }
            }
        }
        for (SchemaIndex extra : current) {
            changes.add(extra.dropIndexStatement());
        }
        // Drops come first so an index whose form changed can be recreated under its own name. For
        // example, current A(X) and B(Y) against target A(X, Z) give DROP A, DROP B, CREATE A.
        changes.addAll(creates);
        return changes;
    }

    private String getFullIndexName() {
        return getSchemaName() == null ? indexName : getSchemaName() + "." + indexName;
    }

    @Override
    public String toXMLString(String tabs) {
        StringBuffer sb = new StringBuffer(tabs);
        sb.append("<index>\n");
        sb.append(tabs).append("\t<name>").append(indexName).append("</name>\n");
        sb.append(tabs).append("\t<unique>").append(unique).append("</unique>\n");
        sb.append(tabs).append("\t<columnList>").append(String.join(" ", columnNames)).append("</columnList>\n");
        sb.append(tabs).append("</index>\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "INDEX " + indexName + (unique ? " UNIQUE" : "") + " (" + String.join(" ", columnNames) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemaIndex)) {
            return false;
        }
        SchemaIndex that = (SchemaIndex) o;
        return indexName.equalsIgnoreCase(that.indexName) && unique == that.unique && columnNames.equals(that.columnNames);
    }

    @Override
    public int hashCode() {
        // Upper-casing the name gives equal hash codes to indexes that equals matches regardless
        // of name case.
        return indexName.toUpperCase().hashCode();
    }
}
