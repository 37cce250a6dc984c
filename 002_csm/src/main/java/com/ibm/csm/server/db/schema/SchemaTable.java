/*
 * Describes one database table, with its columns, primary key and indexes, and produces the SQL
 * needed to bring a live schema in line with a target description. readTables builds these objects
 * from JDBC metadata: it groups column rows by table name and attaches each table's primary key
 * and indexes once that table's rows end. compareTables then walks the target tables. A table
 * missing from the current list gets full CREATE statements; a table that exists is diffed by
 * column, primary key and index. If that diff throws DBSchemaRecreateTableException, the code
 * switches to recreateTable, which moves the data through a TMP_ table. Table identity in lists
 * rests on equals, which matches full names ignoring case.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.DBSchemaRecreateTableException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SchemaTable extends SchemaInstance implements Serializable {
	static final String sccsId = "@(#)26       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaTable.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:38";

	public static final String className = SchemaTable.class.getName();

	private static final long serialVersionUID = 709346633528073250L;

	private String tableName = null;
	/**
	 * Kept in insertion order, which is the order readTables receives the rows and the order
	 * CREATE TABLE lists the columns.
	 */
	private ArrayList<SchemaColumn> columns = new ArrayList<SchemaColumn>();
	private SchemaConstraint primaryKey = null;
	private ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();

	public SchemaTable() {
	}

	public SchemaTable(String tableName) {
		this.tableName = tableName;
	}

	public SchemaTable(String schemaName, String tableName) {
		super(schemaName);
		this.tableName = tableName;
	}

	public ArrayList<SchemaColumn> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<SchemaColumn> columns) {
		this.columns = columns;
	}

	public SchemaConstraint getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(SchemaConstraint primaryKey) {
		this.primaryKey = primaryKey;
	}

	public ArrayList<SchemaIndex> getIndexes() {
		return indexes;
	}

	public void setIndexes(ArrayList<SchemaIndex> indexes) {
		this.indexes = indexes;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String name) {
		tableName = name;
	}

	/**
	 * Gives SCHEMA.TABLE, or the bare table name when no schema is set. Every generated statement
	 * and equals use this form.
	 */
	public String getFullTableName() {
		return (getSchemaName()==null ? tableName : getSchemaName()+"."+tableName);
	}

	/**
	 * Private, so only readTables adds columns this way. It recreates the list if setColumns left
	 * it null.
	 */
	private void addColumn(SchemaColumn column) {
		if (columns == null) {
			columns = new ArrayList<SchemaColumn>();
		}
		columns.add(column);
	}

	public static ArrayList<SchemaTable> readTables(String schemaName, Connection conn) throws DBSchemaException {
		String methodName = "readTables";
		DBCfgLog.log.entry(className, methodName, schemaName);

		ArrayList<SchemaTable> tables = new ArrayList<SchemaTable>();
		ResultSet rs = null;
		DatabaseMetaData dbmd = null;

		try {
			dbmd = conn.getMetaData();
			// Null table and column patterns return every column of every table in the schema.
			// JDBC orders these rows by table name and then column position. The grouping below
			// depends on that order, because a table is closed as soon as the name changes.
			rs = dbmd.getColumns(null, schemaName, null, null);
			String currentTableName = null;
			SchemaTable currentTable = null;

			while (rs.next()) {
				String targetTableName = rs.getString("TABLE_NAME");

				// On the first row, the first table is started and there is nothing to close yet.
				if (currentTableName == null) {
					currentTableName = targetTableName;
					currentTable = new SchemaTable(schemaName, currentTableName);
				} else if (!currentTableName.equalsIgnoreCase(targetTableName)) {
					// Table changed: collect primary key and index information for the finished one
					currentTable.setPrimaryKey(SchemaConstraint.readPrimaryKey(schemaName, currentTableName, conn));
					currentTable.setIndexes(SchemaIndex.readIndexes(schemaName, currentTableName, conn));
					tables.add(currentTable);
					// The next table starts from this row's name, and the row's column is added to
					// it just below.
					currentTable = new SchemaTable(schemaName, targetTableName);
					currentTableName = targetTableName;
				}

				SchemaColumn column = new SchemaColumn();
				column.setColumnName(rs.getString("COLUMN_NAME"));
				column.setColumnType(rs.getString("TYPE_NAME"));
				column.setLength(rs.getInt("COLUMN_SIZE"));
				// Only columnNullable counts as nullable; columnNoNulls and columnNullableUnknown
				// both map to false.
				column.setNullable(rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable ? true : false);
				column.setDefaultValue(rs.getString("COLUMN_DEF"));

				currentTable.addColumn(column);
			}

			// The last table is never closed inside the loop, so its key and indexes are read
			// here. An empty schema leaves currentTable null and returns an empty list.
			if (currentTable != null) {
				currentTable.setPrimaryKey(SchemaConstraint.readPrimaryKey(schemaName, currentTableName, conn));
				currentTable.setIndexes(SchemaIndex.readIndexes(schemaName, currentTableName, conn));
				tables.add(currentTable);
			}

		} catch (SQLException ex) {
			throw new DBSchemaException("SQLException caught reading tables.", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					// Nothing more can be done if the close fails.
				}
			}
		}

		DBCfgLog.log.exit(className, methodName, "Read " + tables.size() + " tables from schema "+schemaName);
		DBCfgLog.log.exit(className, methodName);
		return tables;
	}

	/**
	 * Returns the CREATE TABLE statement first, then the primary key statement, then one statement
	 * per index, so the table exists before the later statements refer to it. Each column's text
	 * comes from setColumnData, joined by a comma and a newline with four-space indentation.
	 */
	public ArrayList<String> createTable() throws DBSchemaException {
		ArrayList<String> changeStatements = new ArrayList<String>();

		StringBuffer statement = new StringBuffer();
		statement.append("CREATE TABLE ");
		statement.append(this.getFullTableName());
		statement.append(" (\n    ");

		ArrayList<SchemaColumn> columns = this.getColumns();
		boolean firstColumn = true;
		for (SchemaColumn column : columns) {
			if (!firstColumn) {
				statement.append(",\n    ");
			}
			firstColumn = false;
			statement.append(column.setColumnData());
		}

		statement.append(")\n");
		changeStatements.add(statement.toString());

		if (this.getPrimaryKey() != null) {
			changeStatements.add(this.getPrimaryKey().createPrimaryKey());
		}

		if (this.getIndexes() != null) {
			for (SchemaIndex index : this.getIndexes()) {
				changeStatements.add(index.createIndexStatement());
			}
		}

		return changeStatements;
	}

	/**
	 * Produces six steps in order: create the TMP_ table, copy rows into it, drop this table,
	 * create this table again with its key and indexes, copy the rows back, then drop the TMP_
	 * table. The original is dropped only after its rows have been copied out. For example, table
	 * S.T uses S.TMP_T as the temporary table.
	 */
	public ArrayList<String> recreateTable() throws DBSchemaException {
		ArrayList<String> changes = new ArrayList<String>();

		SchemaTable tempTable = new SchemaTable();
		// Prepend the table name with TMP_
		tempTable.setSchemaName(this.getSchemaName());
		tempTable.setTableName("TMP_" + this.getTableName());
		// The temporary table shares this table's column list object. With no primary key and an
		// empty index list, it gets only its CREATE TABLE statement.
		tempTable.setColumns(this.getColumns());

		changes.addAll(tempTable.createTable());

		StringBuffer sb = new StringBuffer("INSERT INTO ");
		sb.append(tempTable.getFullTableName());
		sb.append(" SELECT * FROM ");
		sb.append(this.getFullTableName());
		changes.add(sb.toString());

		sb = new StringBuffer("DROP TABLE ");
		sb.append(this.getFullTableName());
		changes.add(sb.toString());

		changes.addAll(this.createTable());

		sb = new StringBuffer("INSERT INTO ");
		sb.append(this.getFullTableName());
		sb.append(" SELECT * FROM ");
		sb.append(tempTable.getFullTableName());
		changes.add(sb.toString());

		sb = new StringBuffer("DROP TABLE ");
		sb.append(tempTable.getFullTableName());
		changes.add(sb.toString());

		return changes;
	}

	public static ArrayList<String> compareTables(ArrayList<SchemaTable> currentTables, ArrayList<SchemaTable> targetTables) throws DBSchemaException {
		String methodName = "compareTables";
		DBCfgLog.log.entry(className, methodName);

		ArrayList<String> changeStatements = new ArrayList<String>();

		for (SchemaTable targetTable : targetTables) {
			int index = -1;
			ArrayList<String> changes = null;
			SchemaTable currentTable = null;

			if (currentTables != null) {
				// Targets are found by equals, that is by full name ignoring case. A null
				// currentTables makes every target a new table.
				index = currentTables.indexOf(targetTable);
			}
			if (index == -1) {
				changes = targetTable.createTable();
				changeStatements.addAll(changes);
				DBCfgLog.log.trace(className, methodName, targetTable.getFullTableName() + " does not exist. " + "Generating DDL:\n" + printArray(changes));
			} else {
				// Removing the match shrinks the caller's list, so afterwards it holds only tables
				// with no target counterpart. No statements are produced for those.
				currentTable = currentTables.remove(index);
				DBCfgLog.log.trace(className, methodName, "Comparing table: " + currentTable + " to table: " + targetTable);

				/* Compare columns */
				try {
					changes = SchemaColumn.compareColumns(currentTable, targetTable);
					if (changes.size() > 0) {
						changeStatements.addAll(changes);
						DBCfgLog.log.trace(className, methodName, "Changes: " + printArray(changes));
					}

					/* Compare the primary key */
					SchemaConstraint primaryKey = currentTable.getPrimaryKey();
					// The key is compared only when the current table has one. comparePrimaryKeys
					// handles a null target by emitting only the drop.
					if (primaryKey != null) {
						DBCfgLog.log.trace(className, methodName, "Comparing primary key " + primaryKey.toString());
						changes = primaryKey.comparePrimaryKeys(targetTable.getPrimaryKey());
						if (changes.size() > 0) {
							changeStatements.addAll(changes);
						}
					}

					/* Compare any indexes */
					changes = SchemaIndex.compareIndexes(currentTable.getIndexes(), targetTable.getIndexes());
					// compareIndexes may return null, which is treated as no changes.
					if (changes != null && changes.size() > 0) {
						changeStatements.addAll(changes);
					}
				} catch (DBSchemaRecreateTableException e) {
					// The changes can't be applied in place, so recreate the table.
					changes = targetTable.recreateTable();
					// recreateTable is called on the target, so the rebuilt table gets the
					// target's columns, key and indexes. Statements already added for this table
					// before the exception stay in the list ahead of these.
					changeStatements.addAll(changes);
				}
			}
		}

		DBCfgLog.log.exit(className, methodName, "Returning " + changeStatements.size() + " SQL statements.");
		return changeStatements;
	}

	@Override
	public String toXMLString(String tabs) {
		StringBuffer sb = new StringBuffer(tabs);
		sb.append("<table>\n");

		sb.append(tabs + "\t");
		sb.append("<name>");
		sb.append(this.tableName);
		sb.append("</name>\n");

		for (SchemaColumn column : this.columns) {
			sb.append(column.toXMLString(tabs + "\t"));
		}

		if (this.primaryKey != null) {
			sb.append(this.primaryKey.toXMLString(tabs + "\t"));
		}

		for (SchemaIndex index : this.indexes) {
			sb.append(index.toXMLString(tabs + "\t"));
		}

		sb.append(tabs);
		sb.append("</table>\n");

		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(this.getFullTableName());

		sb.append(" (");
		boolean needComma = false;
		for (SchemaColumn column : columns) {
			if (needComma) {
				sb.append(", ");
			}
			needComma = true;
			sb.append(column);
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof SchemaTable) {
			SchemaTable that = (SchemaTable) o;
			return this.getFullTableName().equalsIgnoreCase(that.getFullTableName()) && 
				( (this.getSchemaName()==null && that.getSchemaName()==null) ||
				  (this.getSchemaName()!=null && this.getSchemaName().equalsIgnoreCase(that.getSchemaName())) );
		}

		return false;
	}

	@Override
	public int hashCode() {
		return (getSchemaName() + getTableName()).hashCode();
	}
}
