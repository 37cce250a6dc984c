/*
 * Models a table constraint, in practice a primary key read from JDBC metadata, and turns it into
 * DDL. readPrimaryKey fills the key columns by their KEY_SEQ position and then builds the
 * space-separated columnsString, which equals, toString and toXMLString all rely on.
 * comparePrimaryKeys checks the current key against a target. If they differ, it returns a DROP
 * PRIMARY KEY statement followed, when a target exists, by the target's ADD CONSTRAINT statement.
 * The schema and table names come from SchemaTable, whose equals is also part of the comparison.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SchemaConstraint extends SchemaTable implements Serializable {
	static final String sccsId = "@(#)23       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaConstraint.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:36";

	public static final String className = SchemaConstraint.class.getName();

	private static final long serialVersionUID = 5304068877851958853L;

	public static final String PRIMARY_KEY = "PRIMARY KEY";
	public static final String FOREIGN_KEY = "FOREIGN KEY";

	private String constraintType = null;
	private String constraintName = null;
	/**
	 * Cached, space-separated column list that stays null until setColumnsAsString runs. equals
	 * calls equals on it, so it must be set on this object before comparing.
	 */
	private String columnsString = null;
	/**
	 * Keys must run from 1 to n without gaps, because createPrimaryKey and setColumnsAsString look
	 * them up by counting from 1 to the map size.
	 */
	protected HashMap<Integer, String> columnNames = null; // <KEY_SEQ, column_name>

	public SchemaConstraint() {
		columnNames = new HashMap<Integer, String>();
	}

	public SchemaConstraint(String type) {
		this.constraintType = type;
		columnNames = new HashMap<Integer, String>();
	}

	public void setColumnNames(HashMap<Integer, String> columnNames) {
		this.columnNames = columnNames;
	}

	public HashMap<Integer, String> getColumnNames() {
		return this.columnNames;
	}

	/**
	 * Creates the map if setColumnNames left it null. A repeated keySeq replaces the column stored
	 * earlier under that position.
	 */
	public void addColumn(Integer keySeq, String column) {
		if (columnNames == null) {
			columnNames = new HashMap<Integer, String>();
		}
		columnNames.put(keySeq, column);
	}

	public String getConstraintType() {
		return constraintType;
	}

	public void setConstraintType(String constraintType) {
		this.constraintType = constraintType;
	}

	public String getConstraintName() {
		return constraintName;
	}

	public void setConstraintName(String constraintName) {
		this.constraintName = constraintName;
	}

	public String getColumnsString() {
		return columnsString;
	}

	public void setColumnsString(String columnsString) {
		this.columnsString = columnsString;
	}

	/**
	 * Read the primary keys for the specified table.
	 * 
	 * @param tableName
	 * @param conn
	 * @return SchemaConstraint
	 * @throws DBSchemaException
	 */
	public static SchemaConstraint readPrimaryKey(String schemaName, String tableName, Connection conn) throws DBSchemaException {
		String methodName = "readPrimaryKey";
		DBCfgLog.log.entry(className, methodName, new Object[] { schemaName, tableName });

		ResultSet rs = null;
		// The type is fixed to PRIMARY KEY, and the schema and table are recorded so the generated
		// DDL can name the full table.
		SchemaConstraint primaryKey = new SchemaConstraint(PRIMARY_KEY);
		primaryKey.setSchemaName(schemaName);
		primaryKey.setTableName(tableName);

		try {
			DatabaseMetaData dbmd = conn.getMetaData();

			// A null catalog means the catalog does not narrow the search. Each returned row
			// describes one key column.
			rs = dbmd.getPrimaryKeys(null, schemaName, tableName);
			boolean first = true;

			while (rs.next()) {
				// The key name is the same on every row of one key, so it is taken from the first
				// row only.
				if (first) {
					primaryKey.setConstraintName(rs.getString("PK_NAME"));
					first = false;
				}
				// KEY_SEQ is read as a short and boxed as an Integer so it matches the map's key
				// type.
				Integer keySeq = (int) rs.getShort("KEY_SEQ");
				String columnName = rs.getString("COLUMN_NAME");
				primaryKey.addColumn(keySeq, columnName);
			}

			// No rows means the table has no primary key, so null is returned. The finally block
			// still closes the result set.
			if (first) {
				return null;
			}

			// Example: the rows (KEY_SEQ 1, ID) and (2, NAME) give the columnsString "ID NAME".
			primaryKey.setColumnsAsString();

		} catch (SQLException e) {
			throw new DBSchemaException("SQLException caught reading primary keys.", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					// ignore close failure
				}
			}
		}

		// Logs the constraint, or an empty string if no name was read.
		DBCfgLog.log.exit(className, methodName, primaryKey.getConstraintName() != null ? primaryKey : "");
		return primaryKey;
	}

	/**
	 * Example: schema S, table T, name PK1 and columns {1=ID, 2=NAME} give "ALTER TABLE S.T ADD
	 * CONSTRAINT PK1 PRIMARY KEY (ID, NAME)" plus a newline. Any position between 1 and the size
	 * that is missing from the map is appended as the text null.
	 */
	public String createPrimaryKey() {
		StringBuffer statement = new StringBuffer();
		statement.append("ALTER TABLE ");
		statement.append(this.getFullTableName());
		statement.append(" ADD CONSTRAINT ");
		statement.append(this.getConstraintName());
		statement.append(" PRIMARY KEY (");

		HashMap<Integer, String> columns = this.getColumnNames();
		boolean firstColumn = true;
		// the map is keyed by KEY_SEQ, which starts at 1
		for (int i = 1; i <= columns.size(); i++) {
			String column = columns.get(i);

			if (!firstColumn) {
				statement.append(", ");
			}
			firstColumn = false;
			statement.append(column);
		}

		statement.append(")\n");
		return statement.toString();
	}

	/**
	 * Compare the primary keys and return the list of alter table commands to make the current primary key like the target.
	 * 
	 * @param targetPK
	 * @return ArrayList<String>
	 * @throws DBSchemaException
	 */
	public ArrayList<String> comparePrimaryKeys(SchemaConstraint targetPK) throws DBSchemaException {
		String methodName = "comparePrimaryKeys";
		DBCfgLog.log.entry(className, methodName, targetPK != null ? targetPK.toString() : "");

		ArrayList<String> changeStatements = new ArrayList<String>();
		DBCfgLog.log.trace(className, methodName, "Comparing primary key: " + this.toString() + " to: " + targetPK);

		// equals checks the type, the name ignoring case, columnsString and the full table name.
		// equals(null) is false, so a null target falls through and produces only the drop.
		if (this.equals(targetPK)) {
			DBCfgLog.log.exit(className, methodName, "Constraints match.");
			return changeStatements;
		}

		// The old key is dropped before the new one is added, because a table holds only one
		// primary key.
		changeStatements.add(this.dropPrimaryKey());
		if (targetPK != null) {
			changeStatements.add(targetPK.createPrimaryKey());
		}

		DBCfgLog.log.trace(className, methodName, "Changes: " + printArray(changeStatements));
		return changeStatements;
	}

	public String dropPrimaryKey() {
		StringBuffer sb = new StringBuffer("ALTER TABLE ");
		sb.append(this.getFullTableName());
		sb.append(" DROP PRIMARY KEY");
		return sb.toString();
	}

	/**
	 * Joins the column names in KEY_SEQ order with single spaces, so {2=NAME, 1=ID} gives "ID
	 * NAME". An empty map gives an empty string.
	 */
	public void setColumnsAsString() {
		StringBuffer sb = new StringBuffer();

		boolean first = true;
		for (int i = 1; i < (columnNames.size() + 1); i++) {
			Integer index = i;
			if (!first) {
				sb.append(" ");
			}
			sb.append(columnNames.get(index));
			first = false;
		}

		setColumnsString(sb.toString());
	}

	@Override
	public String toXMLString(String tab) {
		StringBuffer sb = new StringBuffer(tab);
		sb.append("<constraint>\n");
		sb.append(tab);
		sb.append("\t");
		sb.append("<name>");
		sb.append(this.constraintName);
		sb.append("</name>\n");

		sb.append(tab);
		sb.append("\t");
		sb.append("<type>");
		sb.append(this.constraintType);
		sb.append("</type>\n");

		sb.append(tab);
		sb.append("\t");
		sb.append("<columnList>");
		sb.append(this.getColumnsString());
		sb.append("</columnList>\n");

		sb.append(tab);
		sb.append("</constraint>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("CONSTRAINT ");
		sb.append(this.constraintName);
		sb.append(" ");
		sb.append(this.constraintType);
		sb.append(" (");
		sb.append(this.getColumnsString());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * super.equals adds the SchemaTable check that full table names and schema names match
	 * ignoring case. The type, name and columnsString of this object must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof SchemaConstraint) {
			SchemaConstraint that = (SchemaConstraint) o;
			if (this.getConstraintType().equals(that.getConstraintType()) && this.getConstraintName().equalsIgnoreCase(that.getConstraintName())) {
				if (this.getColumnsString().equals(that.getColumnsString())) {
					if (super.equals(that)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Concatenates the schema, table, name and type into one string; any null part appears as the
	 * text null.
	 */
	@Override
	public int hashCode() {
		return (getSchemaName() + getTableName() + this.constraintName + this.constraintType).hashCode();
	}
}
