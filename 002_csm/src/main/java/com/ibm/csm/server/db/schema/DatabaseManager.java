/*
 * Brings the database schemas up to the XML descriptions stored beside the class. For each schema
 * name, in a fixed order, readSchema parses the schema's resource into SchemaTable objects,
 * SchemaTable.readTables reads what the database holds now, and SchemaTable.compareTables produces
 * the SQL that closes the gap; execute then runs that SQL on the caller's connection. readTable
 * and text turn the column, constraint and index elements into SchemaColumn, SchemaConstraint and
 * SchemaIndex objects. The class holds only constants, cannot be instantiated, and neither commits
 * nor rolls back.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the server's database schemas and brings an existing database up to them. Each
 * schema is described in SCHEMA.xml beside this class, in the form that the schema classes'
 * toXMLString writes: the tables with their columns, primary key and indexes.
 */
public final class DatabaseManager {

    public static final String className = DatabaseManager.class.getName();

    /** The schemas of the server's database, in the order they are set up. */
    private static final String[] SCHEMAS = { "REPMGR", "EC", "ESSHWL", "SVCHWL" };

    private DatabaseManager() {
    }

    /**
     * The schemas of the server's database.
     */
    public static String[] getSchemaNames() {
        // A clone is returned so that callers cannot reorder or overwrite the fixed schema order
        // that upgradeSchema relies on.
        return SCHEMAS.clone();
    }

    /**
     * Compares every schema with the tables that the database holds and runs the statements that
     * create or change what differs.
     */
    public static void upgradeSchema(Connection conn) throws DBSchemaException {
        String methodName = "upgradeSchema";
        DBCfgLog.log.entry(className, methodName);

        // Schemas are handled one after another, and a failure in one throws out of the loop.
        // Later schemas are then left untouched, while statements already run for earlier schemas
        // stay applied unless the caller rolls back.
        for (String schema : SCHEMAS) {
            ArrayList<SchemaTable> targetTables = readSchema(schema);
            ArrayList<SchemaTable> currentTables = SchemaTable.readTables(schema, conn);
            ArrayList<String> changes = SchemaTable.compareTables(currentTables, targetTables);
            DBCfgLog.log.trace(className, methodName, "Schema " + schema + ": " + changes.size() + " changes.");
            // Statements run in list order, each on its own Statement; the first one that fails
            // stops the run.
            for (String sql : changes) {
                execute(conn, sql);
            }
        }

        DBCfgLog.log.exit(className, methodName);
    }

    private static void execute(Connection conn, String sql) throws DBSchemaException {
        DBCfgLog.log.trace(className, "execute", sql);
        // try-with-resources closes the statement even when execute throws.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            DBCfgLog.log.exception(className, "execute", e);
            // The SQL text goes into the message, so the exception alone shows which statement
            // failed.
            throw new DBSchemaException("SQLException caught running: " + sql, e);
        }
    }

    /**
     * The tables of the schema's description.
     */
    static ArrayList<SchemaTable> readSchema(String schema) throws DBSchemaException {
        ArrayList<SchemaTable> tables = new ArrayList<SchemaTable>();
        // A relative resource name is resolved in this class's package; for example, REPMGR gives
        // REPMGR.xml next to DatabaseManager. A missing resource yields null rather than an
        // exception, hence the check below.
        try (InputStream in = DatabaseManager.class.getResourceAsStream(schema + ".xml")) {
            if (in == null) {
                throw new DBSchemaException("No description of the schema " + schema + ".");
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // getElementsByTagName searches the whole document at any depth, so every table
            // element is read regardless of where it sits.
            NodeList tableNodes = doc.getElementsByTagName("table");
            for (int i = 0; i < tableNodes.getLength(); i++) {
                tables.add(readTable(schema, (Element) tableNodes.item(i)));
            }
        } catch (DBSchemaException e) {
            // Rethrown unchanged so that the missing-description message is not wrapped in the
            // generic one below.
            throw e;
        } catch (Exception e) {
            // Parser setup, I/O and XML errors, as well as runtime failures while reading a table
            // (such as a non-numeric length), all end up here as one DBSchemaException.
            throw new DBSchemaException("Cannot read the description of the schema " + schema + ".", e);
        }
        return tables;
    }

    private static SchemaTable readTable(String schema, Element tableElement) {
        SchemaTable table = new SchemaTable(schema, text(tableElement, "name"));
        ArrayList<SchemaColumn> columns = new ArrayList<SchemaColumn>();
        ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();
        // Only direct child elements of the table are examined; text nodes, such as the whitespace
        // between tags, are skipped.
        for (Node node = tableElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if ("column".equals(element.getTagName())) {
                SchemaColumn column = new SchemaColumn();
                column.setColumnName(text(element, "name"));
                column.setColumnType(text(element, "type"));
                String length = text(element, "length");
                // A missing length becomes 0, the same value that unsized types carry.
                column.setLength(length == null ? 0 : Integer.parseInt(length));
                // A column is nullable unless its element reads exactly false, so a missing
                // nullable element or any other text gives a nullable column.
                column.setNullable(!"false".equals(text(element, "nullable")));
                column.setDefaultValue(text(element, "default"));
                columns.add(column);
            } else if ("constraint".equals(element.getTagName())) {
                SchemaConstraint key = new SchemaConstraint(text(element, "type"));
                key.setSchemaName(schema);
                key.setTableName(table.getTableName());
                key.setConstraintName(text(element, "name"));
                // The column list is trimmed and split on runs of whitespace, and positions start
                // at 1. For example, " ID  NAME " gives ID at position 1 and NAME at position 2.
                String[] keyColumns = text(element, "columnList").trim().split("\\s+");
                for (int k = 0; k < keyColumns.length; k++) {
                    key.addColumn(k + 1, keyColumns[k]);
                }
                key.setColumnsAsString();
                // The constraint is stored as the table's primary key; if there are several
                // constraint elements, the last one read is kept.
                table.setPrimaryKey(key);
            } else if ("index".equals(element.getTagName())) {
                SchemaIndex index = new SchemaIndex(schema, table.getTableName(), text(element, "name"),
                        "true".equals(text(element, "unique")));
                for (String column : text(element, "columnList").trim().split("\\s+")) {
                    index.addColumn(column);
                }
                indexes.add(index);
            }
        }
        // Columns and indexes are set after the loop, so their order follows the element order in
        // the file.
        table.setColumns(columns);
        table.setIndexes(indexes);
        return table;
    }

    /** The text of the element's first child element of that name, or null. */
    private static String text(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                // The text is trimmed, so whitespace around values in the XML never reaches names
                // or types; only the first matching child counts.
                return node.getTextContent().trim();
            }
        }
        return null;
    }
}
