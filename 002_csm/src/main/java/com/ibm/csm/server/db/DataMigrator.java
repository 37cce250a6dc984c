/*
 * Copies rows table by table from a source connection into a target whose tables already exist.
 * For each schema from DatabaseManager it reads the table lists of both databases and pairs each
 * target table with its equal in the source. copyTable then moves the rows through the columns
 * whose names appear in both tables, matched without regard to case. Tables found on only one side
 * are left alone.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.db.schema.SchemaColumn;
import com.ibm.csm.server.db.schema.SchemaTable;
import com.ibm.csm.server.log.DBCfgLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the server's data from an old database (DB2) into a new one whose schema is already set
 * up: every row of every table of the server's schemas, through the columns that both hold.
 */
public final class DataMigrator {

    public static final String className = DataMigrator.class.getName();

    private DataMigrator() {
    }

    public static void copyData(Connection source, Connection target) throws CSMDBException {
        String methodName = "copyData";
        DBCfgLog.log.entry(className, methodName);

        for (String schema : DatabaseManager.getSchemaNames()) {
            ArrayList<SchemaTable> sourceTables = SchemaTable.readTables(schema, source);
            for (SchemaTable targetTable : SchemaTable.readTables(schema, target)) {
                // indexOf pairs tables through SchemaTable equality; a target table with no source
                // counterpart stays as it is.
                int index = sourceTables.indexOf(targetTable);
                if (index != -1) {
                    copyTable(sourceTables.get(index), targetTable, source, target);
                }
            }
        }

        DBCfgLog.log.exit(className, methodName);
    }

    private static void copyTable(SchemaTable sourceTable, SchemaTable targetTable, Connection source, Connection target)
            throws DBSchemaException {
        String methodName = "copyTable";
        List<String> columns = new ArrayList<String>();
        // Column order follows the target table, and the SELECT and the INSERT use the same list,
        // so position i of the query feeds parameter i of the insert. For target columns ID, NAME,
        // ADDED and source columns id, name, the list is ID, NAME.
        for (SchemaColumn column : targetTable.getColumns()) {
            for (SchemaColumn sourceColumn : sourceTable.getColumns()) {
                if (sourceColumn.getColumnName().equalsIgnoreCase(column.getColumnName())) {
                    columns.add(column.getColumnName());
                }
            }
        }
        // With no shared columns, no statement is built and nothing is copied.
        if (columns.isEmpty()) {
            return;
        }
        String list = String.join(", ", columns);
        String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
        String select = "SELECT " + list + " FROM " + sourceTable.getFullTableName();
        String insert = "INSERT INTO " + targetTable.getFullTableName() + " (" + list + ") VALUES (" + marks + ")";
        DBCfgLog.log.trace(className, methodName, insert);

        int rows = 0;
        try (Statement stmt = source.createStatement(); ResultSet rs = stmt.executeQuery(select);
                PreparedStatement ps = target.prepareStatement(insert)) {
            while (rs.next()) {
                for (int i = 1; i <= columns.size(); i++) {
                    // Values cross as plain objects with one executeUpdate per row, so type
                    // conversion is left to the drivers.
                    ps.setObject(i, rs.getObject(i));
                }
                ps.executeUpdate();
                rows++;
            }
        } catch (SQLException e) {
            DBCfgLog.log.exception(className, methodName, e);
            // A failure stops this table and the whole migration; rows already inserted are not
            // removed here.
            throw new DBSchemaException("SQLException caught copying " + targetTable.getFullTableName() + ".", e);
        }
        DBCfgLog.log.trace(className, methodName, rows + " rows copied into " + targetTable.getFullTableName());
    }
}
