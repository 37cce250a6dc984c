package com.ibm.csm.server.db;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Element.SpaceEfficientType;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Database command handler for the EC element and site location tables.
 */
public class ECDBCmdHandler extends DBCmdHandler
{
	// lock object for site location operations
	public static final Object LOCK_SITE_LOCATION = new Object();

	/**
	 * Booleans are stored as 1 and 0, and readers treat only 1 as true.
	 */
	private static final Integer INT_TRUE = 1;
	private static final Integer INT_FALSE = 0;
	/**
	 * Read once at class load, default true. When false, volume elements are built without their
	 * session list.
	 */
	private static boolean getIncludedSessions = CSMConfiguration.get("com.ibm.csm.enable.element.includedsessions", true);

	// schema name for EC objects
	public static final String SCHEMA_NAME = "EC";

	// ////////////////////////////////
	// TABLE & FIELD FOR ELEMENTS

	// element table
	public static final String TABLE_ELEMENTS = new StringBuffer(SCHEMA_NAME).append(".")
			.append("ELEMENTS").toString();

	// field set
	public static final String FIELD_ELEMENTS_PARENTID = "PARENTID";

	public static final String FIELD_ELEMENTS_SUPERPARENTID = "SUPERPARENTID";

	public static final String FIELD_ELEMENTS_INTERNALNAME = "INTERNALNAME";

	public static final String FIELD_ELEMENTS_ELEMENTID = "ELEMENTID";

	public static final String FIELD_ELEMENTS_ISPROTECTED = "ISPROTECTED";

	public static final String FIELD_ELEMENTS_PROTECTIONBY = "PROTECTIONBY";

	// ///////////////////////////////////
	// TABLE & FIELDS FOR SITELOCATION

	// site location table
	public static final String TABLE_SITE_LOCATION = new StringBuffer(SCHEMA_NAME).append(".")
			.append("SITELOCATION").toString();

	// field set
	public static final String FIELD_SITE_LOCATION_ID = "SITELOCATIONID";

	public static final String FIELD_SITE_NAME = "SITENAME";

	public static final String FIELD_ELEMENTS_ISSPACEEFFICIENT = "ISSPACEEFFICIENT";
	public static final String FIELD_ELEMENTS_GRAINSIZE = "GRAINSIZE";
	public static final String FIELD_ELEMENTS_IS_ZATTACHED = "ISZATTACHED";
	public static final String FIELD_ELEMENTS_MANFUACTURER = "MANUFACTURER";

	/**
	 * Makes backslash the LIKE escape character, matching SQL_SINGLE_CHAR_WILDCARD_ESCAPED.
	 */
	public static final String SQL_QUERY_ESCAPE_CLAUSE = " ESCAPE '\\'";
	public static final CharSequence SQL_SINGLE_CHAR_WILDCARD = "_";
	public static final CharSequence SQL_SINGLE_CHAR_WILDCARD_ESCAPED = "\\_";

	// string for query to add site name field to element object
	public static final String QUERY_ELEMENT_SITE_NAME = new StringBuffer("(").append("select STLOC.")
			.append(FIELD_SITE_NAME).append(" from ").append(TABLE_SITE_LOCATION).append(" as STLOC where STLOC.")
			.append(FIELD_SITE_LOCATION_ID).append(" = ").append(TABLE_ELEMENTS).append(".").append(FIELD_SITE_LOCATION_ID)
			.append(") as ").append(FIELD_SITE_NAME).toString();

	/**
	 * Inserts an element into the database, one record for each element, as
	 * determined by the NAME key automatically generated upon creation of an
	 * Element object
	 *
	 * @param element
	 *            the element object to be persisted
	 * @throws CSMDBException
	 */
	public synchronized void insertElement(Element element) throws CSMDBException
	{
		// Capacity is passed as Long.toString text because the CAPACITY column holds a string.
		insertElement(element.getInternalName(), element.getElementID(), element.getElementType(), element.getParentID(),
				element.getSuperParentID(), element.getNickname(), element.getBaseType(), element.getSpecificType(),
				Long.toString(element.getCapacity()), element.getCapacityType(), element.getIsAlive(),
				element.getSiteLocationID(), element.getSpaceEfficientType(), element.getGrainsize(),
				element.isZAttached(), element.getManufacturer());
	}

	public synchronized void insertElement(String internalName, String elementID, String elementType, String parentID,
			String superParentID, String nickname, String baseType, String specificType, String capacity,
			String capacityType, boolean isAlive, int siteLocationID, SpaceEfficientType spaceEfficient,
			boolean isZAttached, String manufacturer) throws CSMDBException
	{
		// grain size defaults to zero
		int grainSize = 0;
		insertElement(internalName, elementID, elementType, parentID, superParentID, nickname, baseType, specificType,
				capacity, capacityType, isAlive, siteLocationID, spaceEfficient, grainSize, isZAttached, manufacturer);
	}

	/**
	 * Builds the INSERT as literal text instead of with markers, so every string value must go
	 * through escapeSingleQuotes.
	 */
	public synchronized void insertElement(String internalName, String elementID, String elementType, String parentID,
			String superParentID, String nickname, String baseType, String specificType, String capacity,
			String capacityType, boolean isAlive, int siteLocationID, SpaceEfficientType spaceEfficient, int grainSize,
			boolean isZAttached, String manufacturer) throws CSMDBException
	{
		// A null String is appended as the text null, so a null field is stored as the string
		// 'null'. This is the same text the update methods bind in place of null. spaceEfficient
		// must not be null. ISPROTECTED and PROTECTIONBY are not set here; within this class only
		// updateElementProtection writes them.
		StringBuffer insert = new StringBuffer()

				.append("INSERT INTO ").append(TABLE_ELEMENTS).append(" (")
				.append(FIELD_ELEMENTS_INTERNALNAME).append(", ")
				.append(FIELD_ELEMENTS_ELEMENTID).append(", ")
				.append("ELEMENTTYPE").append(", ")
				.append(FIELD_ELEMENTS_PARENTID).append(", ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(", ")
				.append("NICKNAME").append(", ")
				.append("BASETYPE").append(", ")
				.append("SPECIFICTYPE1").append(", ")
				.append("CAPACITY").append(", ")
				.append("CAPACITYTYPE").append(", ")
				.append("ISALIVE").append(", ")
				.append(FIELD_SITE_LOCATION_ID).append(", ")
				.append(FIELD_ELEMENTS_ISSPACEEFFICIENT).append(", ")
				.append(FIELD_ELEMENTS_GRAINSIZE).append(", ")
				.append(FIELD_ELEMENTS_IS_ZATTACHED).append(", ")
				.append(FIELD_ELEMENTS_MANFUACTURER)
				.append(") VALUES('")
				.append(escapeSingleQuotes(internalName)).append("', '")
				.append(escapeSingleQuotes(elementID)).append("', '")
				.append(escapeSingleQuotes(elementType)).append("', '")
				.append(escapeSingleQuotes(parentID)).append("', '")
				.append(escapeSingleQuotes(superParentID)).append("', '")
				.append(escapeSingleQuotes(nickname)).append("', '")
				.append(escapeSingleQuotes(baseType)).append("', '")
				.append(escapeSingleQuotes(specificType)).append("', '")
				.append(escapeSingleQuotes(capacity)).append("', '")
				.append(escapeSingleQuotes(capacityType)).append("', ")
				.append(isAlive ? INT_TRUE : INT_FALSE).append(", ")
				.append(siteLocationID).append(", ")
				.append(spaceEfficient.getValue()).append(", ")
				.append(grainSize).append(", ")
				.append(isZAttached ? INT_TRUE : INT_FALSE).append(", '")
				.append(escapeSingleQuotes(manufacturer)).append("')");

		String iStr = insert.toString();
		update(iStr);
	}

	/**
	 * Updates/modifies an element already stored/persisted, leaving its site
	 * location unchanged
	 *
	 * @param theElement
	 *            the original element, retrieved from EC
	 * @throws CSMDBException
	 */
	public synchronized void updateElementExceptSiteLocation(Element theElement) throws CSMDBException
	{
		// The SET list of the update leaves out SITELOCATIONID, so the stored site location is
		// kept.
		updateElement(theElement.getInternalName(), theElement.getElementID(), theElement.getElementType(),
				theElement.getParentID(), theElement.getSuperParentID(), theElement.getNickname(),
				theElement.getBaseType(), theElement.getSpecificType(), Long.toString(theElement.getCapacity()),
				theElement.getCapacityType(), theElement.getIsAlive(), theElement.getSpaceEfficientType(),
				theElement.getGrainsize(), theElement.isZAttached(), theElement.getManufacturer());
	}
	// Excluded the insertion of site location name
	@SuppressWarnings("squid:S1192")
	private synchronized void updateElement(String internalName, String elementID, String elementType, String parentID,
			String superParentID, String nickname, String baseType, String specificType, String capacity,
			String capacityType, boolean isAlive, SpaceEfficientType spaceEfficient, int grainSize,
			boolean isZAttached, String manufacturer) throws CSMDBException
	{
		String updateSQL = new StringBuffer()

				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append(FIELD_ELEMENTS_INTERNALNAME).append(" = ?, ")
				.append("ELEMENTTYPE").append(" = ?, ")
				.append(FIELD_ELEMENTS_PARENTID).append(" = ?, ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ?, ")
				.append("NICKNAME").append(" = ?, ")
				.append("BASETYPE").append(" = ?, ")
				.append("SPECIFICTYPE1").append(" = ?, ")
				.append("CAPACITY").append(" = ?, ")
				.append("CAPACITYTYPE").append(" = ?, ")
				.append("ISALIVE").append(" = ?, ")
				.append(FIELD_ELEMENTS_ISSPACEEFFICIENT).append(" = ? , ")
				.append(FIELD_ELEMENTS_GRAINSIZE).append(" = ? , ")
				.append(FIELD_ELEMENTS_IS_ZATTACHED).append(" = ? , ")
				.append(FIELD_ELEMENTS_MANFUACTURER)
				.append(" = ?").append(" WHERE ")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" = ?")
				.toString();

		Integer isAliveInt = isAlive ? INT_TRUE : INT_FALSE;

		// The order must match the ? markers above, with elementID last for the WHERE clause.
		// Nulls become the string "null" to match what insertElement stores for a null field.
		Object statementInserts[] = {internalName != null ? internalName : "null",
				elementType != null ? elementType : "null", parentID != null ? parentID : "null",
				superParentID != null ? superParentID : "null", nickname != null ? nickname : "null",
				baseType != null ? baseType : "null", specificType != null ? specificType : "null",
				capacity != null ? capacity : "null", capacityType != null ? capacityType : "null", isAliveInt,
				spaceEfficient.getValue(), grainSize, isZAttached ? INT_TRUE : INT_FALSE,
				manufacturer != null ? manufacturer : "null", elementID != null ? elementID : "null"};

		update(updateSQL, statementInserts);
	}
	/**
	 * Static and unsynchronized: it runs on the caller's handler and rewrites every listed column,
	 * including SITELOCATIONID and ELEMENTID, of the row whose ID is originalElementID.
	 */
	@SuppressWarnings("squid:S1192")
	public static void changeElement(DBCmdHandler db, String originalElementID, Element theElement)
			throws CSMDBException
	{
		String updateSQL = new StringBuffer()

				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append(FIELD_ELEMENTS_INTERNALNAME).append(" = ?, ")
				.append("ELEMENTTYPE").append(" = ?, ")
				.append(FIELD_ELEMENTS_PARENTID).append(" = ?, ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ?, ")
				.append("NICKNAME").append(" = ?, ")
				.append("BASETYPE").append(" = ?, ")
				.append("SPECIFICTYPE1").append(" = ?, ")
				.append("CAPACITY").append(" = ?, ")
				.append("CAPACITYTYPE").append(" = ?, ")
				.append("ISALIVE").append(" = ?, ")
				.append(FIELD_SITE_LOCATION_ID).append(" = ?, ")
				.append(FIELD_ELEMENTS_ISSPACEEFFICIENT).append(" = ?, ")
				.append(FIELD_ELEMENTS_GRAINSIZE).append(" = ?, ")
				.append(FIELD_ELEMENTS_IS_ZATTACHED).append(" = ?, ")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" = ?, ").append(FIELD_ELEMENTS_MANFUACTURER)
				.append(" = ?").append(" WHERE ").append(FIELD_ELEMENTS_ELEMENTID).append(" = ?").toString();

		// ELEMENTID comes before MANUFACTURER in the SET list, so the element ID precedes the
		// manufacturer here. originalElementID feeds the WHERE clause, which lets this call give
		// an existing row a new element ID.
		Object statementInserts[] = {
				theElement.getInternalName() != null ? theElement.getInternalName() : "null",
				theElement.getElementType() != null ? theElement.getElementType() : "null",
				theElement.getParentID() != null ? theElement.getParentID() : "null",
				theElement.getSuperParentID() != null ? theElement.getSuperParentID() : "null",
				theElement.getNickname() != null ? theElement.getNickname() : "null",
				theElement.getBaseType() != null ? theElement.getBaseType() : "null",
				theElement.getSpecificType() != null ? theElement.getSpecificType() : "null",
				Long.toString(theElement.getCapacity()),
				theElement.getCapacityType() != null ? theElement.getCapacityType() : "null",
				theElement.getIsAlive() ? INT_TRUE : INT_FALSE, theElement.getSiteLocationID(),
				theElement.getSpaceEfficientType().getValue(), theElement.getGrainsize(),
				theElement.isZAttached() ? INT_TRUE : INT_FALSE,
				theElement.getElementID() != null ? theElement.getElementID() : "null",
				theElement.getManufacturer() != null ? theElement.getManufacturer() : "null",
				originalElementID != null ? originalElementID : "null"};

		db.update(updateSQL, statementInserts);
	}

	/**
	 * Updates all elements with a given parent ID with a new parent ID and new
	 * super parent ID
	 *
	 * @param elementParentID
	 *            the original elementparentid to find
	 * @param parentID
	 *            the new parent ID
	 * @param superParentID
	 *            the new super parent ID
	 * @throws CSMDBException
	 */
	public synchronized void updateElementParentInfoByParent(String elementParentID, String parentID, String superParentID)
			throws CSMDBException
	{
		// Null arguments become the string "null", the text insertElement stores for a null field,
		// so a null argument matches or writes that text.
		if (elementParentID == null)
		{
			elementParentID = "null";
		}
		if (parentID == null)
		{
			parentID = "null";
		}
		if (superParentID == null)
		{
			superParentID = "null";
		}

		// Moves every child of elementParentID to the new parent. Rows are matched on their
		// current PARENTID, and their own IDs stay unchanged.
		String updateSQL = new StringBuffer()

				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append(FIELD_ELEMENTS_PARENTID).append(" = ?, ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ? ")
				.append(" WHERE ").append(FIELD_ELEMENTS_PARENTID).append(" = ?")
				.toString();

		Object statementInserts[] = {parentID, superParentID, elementParentID};

		update(updateSQL, statementInserts);
	}

	/**
	 * Update the life status of an element
	 *
	 * @param internalName
	 *            the internal name by which entry is stored in the database
	 * @param isAlive
	 *            the value to set alive to
	 * @throws CSMDBException
	 */
	public synchronized void updateElementLife(String internalName, boolean isAlive) throws CSMDBException
	{
		// Uses the same substitution of null with "null" as the other updates.
		if (internalName == null)
		{
			internalName = "null";
		}

		String updateSQL = new StringBuffer()
				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append("ISALIVE").append(" = ? ")
				.append(" WHERE ").append(FIELD_ELEMENTS_INTERNALNAME).append(" = ?")
				.toString();

		Integer isAliveInt = isAlive ? INT_TRUE : INT_FALSE;

		Object statementInserts[] = {isAliveInt, internalName};

		update(updateSQL, statementInserts);
	}

	/**
	 * This method returns an int to indicate success/failure: 0 indicates
	 * failed; 1 indicates succeeded
	 */
	public synchronized int updateElementProtection(String elementID, boolean isProtected, String protectionBy)
			throws CSMDBException
	{
		// The NOT IN subquery leaves an element untouched when its ID appears as a POINTID in
		// REPMGR.POINT. In that case the update count, and so the return value, is 0.
		String updateSQL = new StringBuffer()
				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append(FIELD_ELEMENTS_ISPROTECTED).append(" = ?, ")
				.append(FIELD_ELEMENTS_PROTECTIONBY).append(" = ? ")
				.append(" WHERE ").append(FIELD_ELEMENTS_ELEMENTID).append(" = ? ")
				.append(" AND ").append(FIELD_ELEMENTS_ELEMENTID).append(" NOT IN (SELECT PNT.POINTID FROM REPMGR.POINT AS PNT WHERE PNT.POINTID = ?)")
				.toString();

		Integer isProtectedInt = isProtected ? INT_TRUE : INT_FALSE;

		// elementID is bound twice, once for the target row and once for the subquery.
		Object statementInserts[] = {isProtectedInt, protectionBy, elementID, elementID};

		return update(updateSQL, statementInserts);
	}

	/**
	 * Update the life status of any elements with the super parent ID provided
	 *
	 * @param superParentID
	 *            the superparentID to search
	 * @param isAlive
	 *            the value to set alive to
	 * @throws CSMDBException
	 */
	public synchronized void updateElementLifeBySuperParentID(String superParentID, boolean isAlive) throws CSMDBException
	{
		if (superParentID == null)
		{
			superParentID = "null";
		}

		String updateSQL = new StringBuffer()

				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append("ISALIVE").append(" = ? ")
				.append(" WHERE ").append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ?")
				.toString();

		Integer isAliveInt = isAlive ? INT_TRUE : INT_FALSE;

		Object statementInserts[] = {isAliveInt, superParentID};

		update(updateSQL, statementInserts);
	}

	/**
	 * Update the life status of any elements with the parent ID provided
	 *
	 * @param parentID
	 *            the parentID to search
	 * @param isAlive
	 *            the value to set alive to
	 * @throws CSMDBException
	 */
	public synchronized void updateElementLifeByParentID(String parentID, boolean isAlive) throws CSMDBException
	{
		if (parentID == null)
		{
			parentID = "null";
		}

		String updateSQL = new StringBuffer()

				.append("UPDATE ").append(TABLE_ELEMENTS).append(" SET ")
				.append("ISALIVE").append(" = ? ")
				.append(" WHERE ").append(FIELD_ELEMENTS_PARENTID).append(" = ?")
				.toString();

		Integer isAliveInt = isAlive ? INT_TRUE : INT_FALSE;

		Object statementInserts[] = {isAliveInt, parentID};

		update(updateSQL, statementInserts);
	}

	/**
	 * Deletes an element
	 *
	 * @param internalName
	 *            the internal name of the element
	 * @throws CSMDBException
	 */
	public synchronized void deleteElement(String internalName) throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		// The internal name is inlined with quotes doubled, so a null name compares against the
		// text 'null'.
		remove.append("DELETE FROM ").append(TABLE_ELEMENTS).append(" WHERE ").append(FIELD_ELEMENTS_INTERNALNAME)
				.append(" = '").append(escapeSingleQuotes(internalName)).append("'");
		update(remove.toString());
	}

	/**
	 * This method deletes all entries from the database with the given super parent
	 * id. Then it will delete the entry that has the element id of the super parent id
	 *
	 * @param superParentID
	 *            the super parent ID
	 * @throws CSMDBException
	 */
	public synchronized void deleteElementBySuperParentID(String superParentID) throws CSMDBException
	{
		if (superParentID == null)
		{
			superParentID = "null";
		}

		// One statement removes the super parent row, matched by ELEMENTID, and every row naming
		// it as super parent. Both markers take the same value.
		String updateSQL = new StringBuffer()
				.append("DELETE FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" = ?")

				.append(" OR ")

				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ?")
				.toString();

		Object statementInserts[] = {superParentID, superParentID};

		update(updateSQL, statementInserts);
	}

	/**
	 * This method will find all elements that match the passed in sql query String
	 * The sqlString needs to be formatted properly
	 *
	 * @param sqlString
	 *            the sql query string
	 * @return a list of elements that matches the search
	 */
	public static List<Element> findElementsWithoutSiteLocation(DBCmdHandler db, String sqlString)
	{
		// Meant for queries that omit the SITENAME column. A CSMDBException is logged and leaves
		// the returned list empty.
		ECLog.log.entry("ECDBCmdHandler", "findElements","Entering with sqlString: " + sqlString);

		List<Element> elements = new ArrayList<Element>();
		try
		{
			class ElementQueryHelper implements IMassiveQueryHelper<Element>
			{
				@Override
                public Element buildObject( ResultSet rs ) throws SQLException
				{
					return buildElementObjWithoutSiteLocation(rs);
				}
			}

			try
			{
				elements = db.massiveQuery( sqlString, new ElementQueryHelper() );
			}
			catch (CSMDBException dbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElements - CSMDBException", dbe);
			}
		}
		finally {}

		ECLog.log.exit("ECDBCmdHandler", "findElements", "Exiting with " + elements.size() + " elements");
		return elements;
	}

	/**
	 * This method will find all elements that match the passed in sql query String
	 * The sqlString needs to be formatted properly
	 *
	 * @param sqlString
	 *            the sql query string
	 * @return a list of elements that matches the search
	 */
	public static List<Element> findElements(DBCmdHandler db, String sqlString)
	{
		return findElements(db, sqlString, true);
	}

	public static List<Element> findElements(DBCmdHandler db, String sqlString, boolean trace)
	{
		// With trace false, the entry and exit logs are skipped and the flag is passed on to
		// massiveQuery.
		if ( trace ) {
			ECLog.log.entry("ECDBCmdHandler", "findElements","Entering with sqlString: " + sqlString);
		}

		List<Element> elements = new ArrayList<Element>();
		try
		{
			class ElementQueryHelper implements IMassiveQueryHelper<Element>
			{
				@Override
                public Element buildObject( ResultSet rs ) throws SQLException
				{
					return buildElementObj(rs);
				}
			}

			try
			{
				// A CSMDBException leaves the list empty, so callers cannot tell a failure from no
				// matches.
				elements = db.massiveQuery( sqlString, new ElementQueryHelper(), null, trace );
			}
			catch (CSMDBException dbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElements - CSMDBException", dbe);
			}
		}
		finally {}

		if ( trace ) {
			ECLog.log.exit("ECDBCmdHandler", "findElements", "Exiting with " + elements.size() + " elements");
		}
		return elements;
	}

	/**
	 * This method will delete all IO group recovery elements with the specific type.
	 *
	 * @param devType
	 *            the type of storage controller to delete
	 * @throws CSMDBException
	 */
	public void deleteRecoveryIOGroups(String devType) throws CSMDBException
	{
		ECLog.log.entry("ECDBCmdHandler", "deleteRecoveryIOGroups");

		// Matches IDs of the form <devType>:IOGROUP:<anything>:4. Underscores or '%' inside
		// devType are not escaped and act as LIKE wildcards.
		String sqlString = "DELETE FROM " + TABLE_ELEMENTS + " WHERE " + FIELD_ELEMENTS_ELEMENTID + " LIKE '"
				+ escapeSingleQuotes(devType) + ":IOGROUP:%:4'";
		update(sqlString);

		ECLog.log.exit("ECDBCmdHandler", "deleteRecoveryIOGroups");
	}

	/**
	 * This method will search the database for the element with the given
	 * internal name. Then it will return the element united with the EC objects.
	 * If an element is not found then a null is returned.
	 *
	 * @param internalName
	 *            the internal name of the element which also is the key for the
	 *            row
	 * @return element
	 */
	public static Element findElementByKey(String internalName)
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			// Dirty reads are accepted for this lookup. If the isolation level cannot be set, the
			// failure is logged and the query runs at the handler's default level.
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByKey(String):setTransactionIsolation", ex);
		}

		try
		{
			// Any exception yields null, and the handler is closed in finally either way.
			return findElementByKey(db, internalName);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByKey(String):findElementByKey", ex);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementByKey(String)", csmdbe);
			}
		}

		return null;
	}

	/**
	 * This method will search the database for the element with the given
	 * internal name. Then it will return the element united with the EC objects.
	 * If an element is not found then a null is returned.
	 *
	 * @param ecdb
	 *            the database to query against
	 * @param internalName
	 *            the internal name of the element which also is the key for the
	 *            row
	 * @return element
	 */
	public static Element findElementByKey(DBCmdHandler ecdb, String internalName)
	{
		Element e = null;

		// Matched by equality, so the internal name needs only quote escaping. Only the first row
		// is used.
		StringBuffer qStr = new StringBuffer()
				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)
				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_INTERNALNAME)
				.append(" = '").append(escapeSingleQuotes(internalName)).append("'")
		;

		ResultSet rs = null;
		try
		{
			rs = ecdb.query(qStr.toString());
			// get the first record to check for existence of an element
			if (rs != null && rs.next())
			{
				// build an element object
				e = buildElementObj(rs);
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByKey", sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByKey", dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findElementByKey", sqle);
				}
			}
		}

		return e;
	}

	/**
	 * This method will search the database for the element with the given element
	 * id. Then it will return the element united with the EC objects. If an element
	 * is not found then a null is returned.
	 *
	 * @param elementID
	 *            the element id of the element which also is the key for the row
	 * @return element
	 */
	public static Element findElementByElementID(String elementID)
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			return findElementByElementID(db, elementID);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String):findElementByElementID", ex);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String)", csmdbe);
			}
		}

		return null;
	}

	/**
	 * This method will search the database for the element with the given element
	 * id or Node Name. Then it will return the element united with the EC objects.
	 * If an element is not found then a null is returned.
	 *
	 * @param elementID
	 *            the element id of the element which also is the key for the row
	 * @return element
	 */
	public static Element findElementByElementIDorNickName(String elementID)
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			return findElementByElementIDorNickname(db, elementID);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementIDorNickname(String):findElementByElementIDorNickname", ex);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementByElementIDorNickname(String)", csmdbe);
			}
		}

		return null;
	}

	/**
	 * This method will search the database for the element with the given element
	 * id. Then it will return the element united with the EC objects. If an element
	 * is not found then a null is returned.
	 *
	 * @param ecdb
	 *            the database to query against
	 * @param elementID
	 *            the element id of the element which also is the key for the row
	 * @return element
	 */
	public static Element findElementByElementID(DBCmdHandler ecdb, String elementID)
	{
		Element e = null;

		// LIKE is used with underscores escaped, so they match literally. A '%' in elementID still
		// matches any run of characters, and only the first row is used.
		StringBuffer qStr = new StringBuffer()
				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)
				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ").append(FIELD_ELEMENTS_ELEMENTID)
				.append(" LIKE '")
				.append(escapeSingleQuotes(ECDBCmdHandler.buildStringWithWildcardEscapes(elementID)))
				.append("'")
				.append(SQL_QUERY_ESCAPE_CLAUSE)
				;

		ResultSet rs = null;
		try
		{
			rs = ecdb.query(qStr.toString());
			// get the first record to check for existence of an element
			if (rs != null && rs.next())
			{
				// build an element object
				e = buildElementObj(rs);
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", sqle);
				}
			}
		}

		return e;
	}

	/**
	 * This method will search the database for the element with the given element
	 * id or Node Name. Then it will return the element united with the EC objects.
	 * If an element is not found then a null is returned.
	 *
	 * @param ecdb
	 *            the database to query against
	 * @param elementID
	 *            the element id or Node Name of the element which also is the key
	 *            for the row
	 * @return element
	 */
	public static Element findElementByElementIDorNickname(DBCmdHandler ecdb, String elementID)
	{
		String METHOD = "findElementByElementIDorNickname";
		ECLog.log.entry(ECDBCmdHandler.class, METHOD, elementID);

		Element e = null;
		String[] splitStr;
		String superparentid = "";
		String nickname = "";
		try
		{
			// The third ':' segment is taken as the super parent ID and the fourth, if present, as
			// the nickname; "a:b:c:d" gives super parent "c" and nickname "d". With fewer than
			// three segments the exception is logged and both stay empty. The nickname branch then
			// matches only rows with an empty nickname and any non-null SUPERPARENTID.
			splitStr = elementID.split(":");
			superparentid = splitStr[2];
			if (splitStr.length > 3) nickname = splitStr[3];
		}
		catch (Exception e1)
		{
			ECLog.log.exception(ECDBCmdHandler.class, METHOD, e1);
		}
		
		String nicknameWithWildCardEscapes = buildStringWithWildcardEscapes(nickname);

		// The ID clause matches the whole argument with underscores escaped. The alternative needs
		// an escaped nickname match plus a SUPERPARENTID that ends with the super parent segment,
		// which is not escaped. AND binds tighter than OR, and the parentheses keep that pair
		// together. Only the first row returned is used.
		StringBuffer qStr = new StringBuffer()
				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)
				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" LIKE '")
				.append(escapeSingleQuotes(ECDBCmdHandler.buildStringWithWildcardEscapes( elementID )))
				.append("'")
				.append(SQL_QUERY_ESCAPE_CLAUSE)
				.append(" OR ")
				.append("(")
				.append("NICKNAME").append(" LIKE '").append(escapeSingleQuotes(nicknameWithWildCardEscapes)).append("'")
				.append(SQL_QUERY_ESCAPE_CLAUSE)
				.append(" AND ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" LIKE '%").append(escapeSingleQuotes(superparentid)).append("')");

		ECLog.log.trace(ECDBCmdHandler.class, METHOD, qStr.toString());

		ResultSet rs = null;
		try
		{
			rs = ecdb.query(qStr.toString());
			// get the first record to check for existence of an element
			if (rs != null && rs.next())
			{
				// build an element object
				e = buildElementObj(rs);
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", METHOD, sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", METHOD, dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", METHOD, sqle);
				}
			}
		}

		return e;
	}

	/**
	 * Returns the first child the query yields; with no ORDER BY, that is the database's row
	 * order. Returns null when there are no children or the lookup fails. The handler is always
	 * closed.
	 */
	public static Element findFirstElementByParentID(String parentElementID)
	{

		DBCmdHandler db = new DBCmdHandler();

		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String):setTransactionIsolation", ex);
		}

		try	{
			List<Element> elems = findElementByParentID(db, parentElementID);
			if (elems.size() > 0) {
				return elems.get(0);
			}
		} catch (Exception ex) {
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String):findElementByElementID", ex);
		} finally {
			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String)", csmdbe);
			}
		}

		return null;
	}

	/*
	 * isZOS: if this is set to true, then the first child with isZAttached
	 * Otherwise return the first child
	 * 
	 */
	public static Element findFirstElementByParentIDAndIsZOS(String parentElementID, boolean isZos)
	{

		DBCmdHandler db = new DBCmdHandler();

		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (Exception ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String):setTransactionIsolation", ex);
		}

		try	{
			List<Element> elems = findElementByParentID(db, parentElementID);
			// With isZos set, children that are not z-attached are skipped. The result is null
			// when none is z-attached, even if other children exist.
			if (isZos) {
				for (Element elem : elems) {
					if (elem.isZAttached()) {
						return elem;
					}
				}
			} else {
				if (!elems.isEmpty()) {
					return elems.get(0);
				}
			}
		} catch (Exception ex) {
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String):findElementByElementID", ex);
		} finally {
			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("ECDBCmdHandler", "findElementByElementID(String)", csmdbe);
			}
		}

		return null;
	}

	/**
	 * This will search the repository for a list of element with specified parent
	 * id
	 *
	 * @param parentElementID
	 *            the parent ID of the element to look for
	 * @return list of Element objects
	 */
	public static List<Element> findElementByParentID(DBCmdHandler ecdb, String parentElementID)
	{
		// A parent ID containing the separator, the volume constant and the separator, in that
		// order, returns an empty list without a query. A null parentElementID throws
		// NullPointerException here.
		if(parentElementID.indexOf(new StringBuffer(ECConstants.stringSeparator())
									.append(ECConstants.volumeConstant())
									.append(ECConstants.stringSeparator()).toString()) >= 0)
		{
			// parent ID contains the volume marker, return empty list
			return new ArrayList<>(1);
		}
		
		StringBuffer qStr = new StringBuffer()
				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)
				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_PARENTID).append(" = '").append(escapeSingleQuotes(parentElementID))
				.append("'")
				;

		return findElements(ecdb, qStr.toString());
	}

	/**
	 * Finds all elements with a given super parent ID, including the super
	 * parent itself
	 *
	 * @param superParentElementID
	 *            the super parent id to query
	 * @return list of elements
	 */
	public static List<Element> findAllElementsForSuperParentIDForPopulators(String superParentElementID) throws CSMDBException
	{
		DBCmdHandler db = new DBCmdHandler();
		// Matches the super parent itself and every row under it, ordered by BASETYPE and then
		// ELEMENTID. The SITENAME subquery is not selected, which is why the row builder without
		// site location is used.
		String sql = "SELECT " + TABLE_ELEMENTS + ".* FROM " + TABLE_ELEMENTS
				+ " WHERE (" + FIELD_ELEMENTS_SUPERPARENTID + " = '" + escapeSingleQuotes(superParentElementID) + "' or " + FIELD_ELEMENTS_ELEMENTID + " = '" + escapeSingleQuotes(superParentElementID) + "') order by "
				+ "BASETYPE" + " asc" + ", " + FIELD_ELEMENTS_ELEMENTID + " asc";

		try
		{
			return findElementsWithoutSiteLocation(db, sql);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (CSMDBException csmdbe)
			{
				Log.exception(ECDBCmdHandler.class, "findAllElementsForSuperParentID", csmdbe);
			}
		}
	}

	/**
	 * This will search the repository for element with specified super parent id
	 *
	 * @param superParentElementID
	 *            the super parent ID of the element to look for
	 * @return a list of elements
	 */
	public static List<Element> findElementBySuperParentID(String superParentElementID)
	{
		DBCmdHandler ecdb = new DBCmdHandler();

		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = '").append(escapeSingleQuotes(superParentElementID))
				.append("'")
				;

		try
		{
			// Throwable is caught, so any failure returns an empty list. Only SUPERPARENTID is
			// compared, unlike the populator query, which also matches the super parent by its own
			// ID.
			return findElements(ecdb, qStr.toString());
		}
		catch (Throwable ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementBySuperParentID:Throwable", ex);
		}
		finally
		{
			try
			{
				ecdb.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementBySuperParentID:ecdb.close", csmdbe);
			}
		}

		return new ArrayList<Element>(1);
	}

	/**
	 * This will search the repository for element with specified super parent id
	 *
	 * @param ecdb
	 *            the database cmd handler to query against
	 * @param superParentElementID
	 *            the super parent ID of the element to look for
	 * @return a list of elements
	 */
	public static List<Element> findElementBySuperParentID(DBCmdHandler ecdb, String superParentElementID)
	{
		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = '").append(escapeSingleQuotes(superParentElementID))
				.append("'")
				;

		try
		{
			// The caller owns ecdb; it is not closed here.
			return findElements(ecdb, qStr.toString());
		}
		catch (Throwable ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementBySuperParentID:Throwable", ex);
		}

		return new ArrayList<Element>(1);
	}

	/**
	 * Finds all elements based on a super parent ID and a base type
	 *
	 * @param superParentElementID
	 *            the super parent ID to search
	 * @param baseType
	 *            the base type to search
	 * @return ArrayList of Element objects
	 */
	public static List<Element> findElementBySuperParentIDAndBaseType(String superParentElementID, String baseType)
	{
		DBCmdHandler ecdb = new DBCmdHandler();

		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = '").append(escapeSingleQuotes(superParentElementID))
				.append("' AND ")
				.append("BASETYPE").append(" = '").append(escapeSingleQuotes(baseType))
				.append("'")
				;

		try
		{
			return findElements(ecdb, qStr.toString());
		}
		catch (Throwable ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementBySuperParentIDAndBaseType:Throwable", ex);
		}
		finally
		{
			try
			{
				ecdb.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementBySuperParentIDAndBaseType:ecdb.close", csmdbe);
			}
		}

		return new ArrayList<Element>(1);
	}

	/**
	 * Finds all elements based on a location ID and a base type
	 *
	 * @param siteLocationID
	 *            the site location ID to search
	 * @param baseType
	 *            the base type to search
	 * @return ArrayList of Element objects
	 */
	public static List<Element> findElementBySiteLocationIDAndBaseType(int siteLocationID, String baseType)
	{
		DBCmdHandler ecdb = new DBCmdHandler();

		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append(FIELD_SITE_LOCATION_ID).append(" = ").append(siteLocationID)
				.append(" AND ")
				.append("BASETYPE").append(" = '").append(escapeSingleQuotes(baseType)).append("'")
				;

		try
		{
			return findElements(ecdb, qStr.toString());
		}
		catch (Throwable ex)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementBySiteLocationIDAndBaseType:Throwable", ex);
		}
		finally
		{
			try
			{
				ecdb.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findElementBySiteLocationIDAndBaseType:ecdb.close", csmdbe);
			}
		}

		return new ArrayList<Element>(1);
	}

	/**
	 * This method finds the Elements that match the specified criteria,
	 * which are:<br/>
	 * 1) baseType<br/>
	 * 2) nickname mask<br/>
	 * 3) parent or super parent ID to match<br/>
	 *
	 * @param nicknameMask
	 *            the LIKE mask for the nickname to match
	 * @param baseType
	 *            the base type to match (iogroup, volume, node, etc.)
	 * @param parentID
	 *            the parent or super parent ID to match
	 * @param isParentSuperParent
	 *            If true, match requires that active element's super parent ID
	 *            match the parentID parameter. Otherwise, parentID must match
	 *            active element's parent ID.
	 * @return list of Element objects that match the specified criteria
	 */
	public List<Element> findElementsByNicknameMask(String nicknameMask, String baseType, String parentID,
			boolean isParentSuperParent)
	{
		// baseType is required, while nicknameMask and parentID are optional filters.
		if (baseType == null)
		{
			throw new NullPointerException("Null baseType parameter: baseType");
		}

		// nicknameMask is used as a LIKE pattern as given, so its '%' and '_' act as wildcards.
		// Both sides are lower-cased, which makes the match case-insensitive.
		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append("BASETYPE").append(" = '").append(escapeSingleQuotes(baseType)).append("'")
				;

		// handle case where nicknameMask is null
		if (nicknameMask != null)
		{
			// case-insensitive match
			qStr.append(" AND LOWER(").append("NICKNAME").append(") LIKE LOWER('").append(escapeSingleQuotes(nicknameMask))
					.append("')");
		}

		if (parentID != null)
		{
			String parentField;
			if (isParentSuperParent)
			{
				parentField = FIELD_ELEMENTS_SUPERPARENTID;
			}
			else
			{
				parentField = FIELD_ELEMENTS_PARENTID;
			}

			// isParentSuperParent decides which column parentID is compared with.
			qStr.append(" AND ").append(parentField).append(" = '").append(escapeSingleQuotes(parentID)).append("'");
		}

		// order by element ID
		qStr.append(" order by ").append(TABLE_ELEMENTS).append(".").append("elementID");

		// Runs on this handler, which stays open for the caller.
		return findElements(this, qStr.toString());
	}

	/**
	 * This method attempts to find one Element with the specified Element ID
	 * that has a nickname whose full string value fully matches the LIKE query
	 * mask specified
	 *
	 * @param elementID
	 *            the elementID String to find
	 * @param nicknameMask
	 *            the matching mask for the nickname
	 * @return Element that matches the specified ID and nickname
	 */
	public Element checkElementNicknameMask(String elementID, String nicknameMask)
	{
		if (elementID == null)
		{
			throw new NullPointerException("Null parameter: elementID" + elementID
					+ ", nicknameMask" + nicknameMask);
		}

		// elementID is compared with =, not LIKE, so no wildcard escaping is needed. A null
		// nicknameMask leaves the nickname unconstrained.
		StringBuffer qStr = new StringBuffer()

				.append("SELECT ").append(TABLE_ELEMENTS).append(".*, ")
				.append(QUERY_ELEMENT_SITE_NAME)

				.append(" FROM ").append(TABLE_ELEMENTS).append(" WHERE ")
				.append("elementID").append(" = '").append(escapeSingleQuotes(elementID))
				.append("'")
		;

		// handle case where nicknameMask is null
		if (nicknameMask != null)
		{
			// case-insensitive match
			qStr.append(" AND LOWER(").append("NICKNAME").append(") LIKE LOWER('").append(escapeSingleQuotes(nicknameMask))
					.append("')");
		}

		ResultSet rs = null;

		try
		{
			rs = query(qStr.toString());
			if (rs != null)
			{
				// get the first record to check for existence of an element
				if (rs.next())
				{
					return buildElementObj(rs);
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findElementByElementID", sqle);
				}
			}
		}

		// Element not found.
		return null;
	}

	/**
	 * Returns the SESSIONID of the first REPMGR.POINT row whose POINTID equals elementID. Returns
	 * null when there is no such row or the query fails.
	 */
	public String checkElementInSession(String elementID)
	{
		if (elementID == null)
		{
			throw new NullPointerException("Null parameter: elementID" + elementID);
		}

		StringBuffer qStr = new StringBuffer()

				.append("SELECT REPMGR.POINT.SESSIONID")

				.append(" FROM REPMGR.POINT")

				.append(" WHERE REPMGR.POINT.POINTID = '").append(escapeSingleQuotes(elementID))
				.append("'")
				;

		ResultSet rs = null;

		try
		{
			rs = query(qStr.toString());
			if (rs != null)
			{
				// get the first record to check for existence of an element
				if (rs.next())
				{
					return rs.getString("SESSIONID");
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "checkElementInSession:sqlex", sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", "checkElementInSession:csmdbex", dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "checkElementInSession:close()", sqle);
				}
			}
		}

		// Element not found.
		return null;
	}

	/**
	 * To retrieve all elements as a map
	 *
	 * @param ecdb
	 *            the db command handler to query against
	 * @param internalNameKey
	 *            if to key on internal name, otherwise, keys on element ID
	 * @return a map of elements keyed by internal name or element ID
	 */
	public static Map<String, Element> findAllElementsAsMap(DBCmdHandler ecdb, boolean internalNameKey)
	{
		ECLog.log.entry("ECDBCmdHandler", "findAllElementsAsMap()");
		// Hashtable accepts no null keys or values, so every row needs a non-null key column. Rows
		// sharing a key overwrite each other, and the last row read wins.
		Map<String, Element> elementMap = new Hashtable<String, Element>();

		// Pages are inclusive row_number ranges: rows 1-512 first, then 513-1025, then 1026-1538,
		// and so on. The first page holds 512 rows and every later page holds 513.
		int startRow = 1;
		int endRow = 512;
		boolean invokeQuery = true;
		ResultSet rs = null;

		try
		{
			// Paging is used only when DBService reports DB2 and not z/OS. Every other case reads
			// the whole table in one query.
			if (DBService.isDB2() && !DBService.isZOS())
			{
				String query;
				while (invokeQuery)
				{

					query = new StringBuffer()
							.append("with elems as (")
							.append("select ").append(TABLE_ELEMENTS).append(".*, ")
							.append(QUERY_ELEMENT_SITE_NAME).append(", row_number() over (order by ")
							.append(TABLE_ELEMENTS)
							.append(".").append(FIELD_ELEMENTS_ELEMENTID).append(") as rn from ")
							.append(TABLE_ELEMENTS).append(") ")
							.append("select * from elems where rn between ").append(startRow).append(" and ").append(endRow)
							.append(" order by rn")
							.toString();

					rs = ecdb.query(query);

					// Cleared before reading so that a page with no rows ends the outer loop. Any
					// row read sets it again, so one extra empty query always closes the paging.
					invokeQuery = false;

					/*
					 * if the result set is null, then the query might
					 * have failed
					 */
					if (rs == null) {
						// A null result ends paging early and returns what earlier pages already
						// added. The finally block still runs, but the exit trace is skipped.
						return elementMap;
					}

					while (rs.next())
					{
						invokeQuery = true;
						Element e = buildElementObj(rs);
						if (internalNameKey)
						{
							elementMap.put(e.getInternalName(), e);
						}
						else
						{
							elementMap.put(e.getElementID(), e);
						}
					}

					// advance to the next page of rows
					startRow = endRow + 1;
					endRow += 513;

					try
					{
						// Closed for each page because the next query replaces rs. Closing an
						// already closed ResultSet again below has no effect under JDBC.
						rs.close();
					}
					catch (SQLException sqle)
					{
						ECLog.log.exception("ECDBCmdHandler", "findAllElementsAsMap", sqle);
					}
				}
			}
			else
			{
				String query = new StringBuffer().append("select ").append(TABLE_ELEMENTS)
						.append(".*, ").append(QUERY_ELEMENT_SITE_NAME).append(" from ")
						.append(TABLE_ELEMENTS).append(" ").toString();

				rs = ecdb.query(query);

				// If rs is null, the query may have failed
				if (rs != null)
				{
					while (rs.next())
					{
						Element e = buildElementObj(rs);
						if (internalNameKey)
						{
							elementMap.put(e.getInternalName(), e);
						}
						else
						{
							elementMap.put(e.getElementID(), e);
						}
					}
				}
			}

			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findAllElementsAsMap", sqle);
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findAllElementsAsMap - SQLException", sqle);
		}
		catch (CSMDBException dbe)
		{
			ECLog.log.exception("ECDBCmdHandler", "findAllElementsAsMap - CSMDBException", dbe);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findAllElementsAsMap", sqle);
				}
			}
		}

		ECLog.log.exit("ECDBCmdHandler", "findAllElementsAsMap()",
				"Exiting with " + elementMap.size() + " elements");
		return elementMap;
	}

	/**
	 * This method will be called when all the element objects need to be created
	 * from the result set It needs to be edited to include any changes to the schema
	 * or to the element objects. An element object is produced in this method.
	 *
	 * @param rs
	 *            the result set as a result of a select query on the elements table
	 * @return an element object
	 */
	protected static Element buildElementObj(ResultSet rs) throws SQLException
	{

		String eID = rs.getString(FIELD_ELEMENTS_ELEMENTID); // elementID
		String pID = rs.getString(FIELD_ELEMENTS_PARENTID); // parentID
		String nick = rs.getString("NICKNAME"); // nickname
		String baseType = rs.getString("BASETYPE"); // baseType
		String specType = rs.getString("SPECIFICTYPE1"); // specificType
		// CAPACITY is stored as text. Parsing needs a decimal integer, which the Element-based
		// writers produce with Long.toString. Any other text throws NumberFormatException, which
		// is not an SQLException.
		long capacity = Long.parseLong(rs.getString("CAPACITY")); // capacity
		String capType = rs.getString("CAPACITYTYPE"); // capacityType
		// Only a stored 1 reads as true; any other value reads as false. The same holds for
		// ISPROTECTED and ISZATTACHED.
		boolean isAlive = rs.getInt("ISALIVE") == INT_TRUE.intValue(); // isAlive
		String superPID = rs.getString(FIELD_ELEMENTS_SUPERPARENTID); // superParentID
		String eType = rs.getString("ELEMENTTYPE");// elementType
		String eKey = rs.getString(FIELD_ELEMENTS_INTERNALNAME); // internal name
		boolean isProtected = rs.getInt(FIELD_ELEMENTS_ISPROTECTED) == INT_TRUE.intValue(); // isProtected
		String protectionBy = rs.getString(FIELD_ELEMENTS_PROTECTIONBY); // protectionby
		int siteLocationID = rs.getInt(FIELD_SITE_LOCATION_ID);
		SpaceEfficientType spaceEfficient = SpaceEfficientType.lookup(
				rs.getInt(FIELD_ELEMENTS_ISSPACEEFFICIENT));
		int grainSize = rs.getInt(FIELD_ELEMENTS_GRAINSIZE);
		boolean isZAttached = rs.getInt(FIELD_ELEMENTS_IS_ZATTACHED) == INT_TRUE.intValue();
		String manufacturer = rs.getString(FIELD_ELEMENTS_MANFUACTURER);
		String siteName = null;
		// need this in a try catch block in case the site name field does
		// not exist in the result set
		try {
			siteName = rs.getString(FIELD_SITE_NAME);
		} catch (Throwable ex) {
			ECLog.log.exception("ECDBCmdHandler", "buildElementObj:sitename", ex);
		}
		Element e = new Element(eID, pID, nick, baseType, specType, isAlive, capacity, capType,
				null, // no children
				superPID, eType, eKey,
				isProtected, protectionBy, siteLocationID, siteName, spaceEfficient, grainSize, isZAttached, manufacturer);

		// Adds the list of session names and associated child
		// elements.
		if (getIncludedSessions && baseType.equals(ECConstants.volumeConstant())) {
			// Only volume rows trigger a session lookup, once per row, and only while the
			// configuration flag is on. BASETYPE must be non-null to reach this check.
			e.setIncludedSessions(Repository.pair.getListOfSessionsForVolume(eID));
		}

		// build element from passed/created object
		return ElementBuilder.buildElement(e);
	}

	/**
	 * This method will be called when all the element objects need to be created
	 * from the result set It needs to be edited to include any changes to the schema
	 * or to the element objects. An element object is produced in this method.
	 *
	 * @param rs
	 *            the result set as a result of a select query on the elements table
	 * @return an element object
	 */
	protected static Element buildElementObjWithoutSiteLocation(ResultSet rs) throws SQLException
	{

		// Fills the element through setters instead of the full constructor. SITENAME is never
		// read, so this works with queries that select only ELEMENTS.*.
		String eID = rs.getString(FIELD_ELEMENTS_ELEMENTID); // elementID
		String pID = rs.getString(FIELD_ELEMENTS_PARENTID); // parentID
		String nick = rs.getString("NICKNAME"); // nickname
		String baseType = rs.getString("BASETYPE"); // baseType
		String specType = rs.getString("SPECIFICTYPE1"); // specificType
		long capacity = Long.parseLong(rs.getString("CAPACITY")); // capacity
		String capType = rs.getString("CAPACITYTYPE"); // capacityType
		boolean isAlive = rs.getInt("ISALIVE") == INT_TRUE.intValue(); // isAlive
		String superPID = rs.getString(FIELD_ELEMENTS_SUPERPARENTID); // superParentID
		String eType = rs.getString("ELEMENTTYPE");// elementType
		String eKey = rs.getString(FIELD_ELEMENTS_INTERNALNAME); // internal name
		boolean isProtected = rs.getInt(FIELD_ELEMENTS_ISPROTECTED) == INT_TRUE.intValue(); // isProtected
		String protectionBy = rs.getString(FIELD_ELEMENTS_PROTECTIONBY); // protectionby
		int siteLocationID = rs.getInt(FIELD_SITE_LOCATION_ID);
		SpaceEfficientType spaceEfficient = SpaceEfficientType.lookup(
				rs.getInt(FIELD_ELEMENTS_ISSPACEEFFICIENT));
		int grainSize = rs.getInt(FIELD_ELEMENTS_GRAINSIZE);
		boolean isZAttached = rs.getInt(FIELD_ELEMENTS_IS_ZATTACHED) == INT_TRUE.intValue();
		String manufacturer = rs.getString(FIELD_ELEMENTS_MANFUACTURER);

		Element e = new Element(eID);
		e.setParentID(pID);
		e.setNickname(nick);
		e.setBaseType(baseType);
		e.setSpecificType(specType);
		e.setIsAlive(isAlive);
		e.setCapacity(capacity);
		e.setCapacityType(capType);
		e.setChildren(null);
		e.setSuperParentID(superPID);
		e.setElementType(eType);
		e.setInternalName(eKey);
		e.setProtected(isProtected);
		e.setProtectionBy(protectionBy);
		e.setSiteLocationID(siteLocationID);
		e.setSpaceEfficient(spaceEfficient);
		e.setGrainsize(grainSize);
		e.setZAttached(isZAttached);
		e.setManufacturer(manufacturer);

		// Adds the list of session names and associated child
		// elements.
		if (getIncludedSessions && baseType.equals(ECConstants.volumeConstant())) {
			e.setIncludedSessions(Repository.pair.getListOfSessionsForVolume(eID));
		}

		// build element from passed/created object
		return ElementBuilder.buildElement(e);
	}

	public static Collection<SiteLocation> findLocationsByName(String[] locationNames)
	{
		Collection<SiteLocation> locations = new ArrayList<SiteLocation>();

		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "findLocationsByName - error changing isolation level", e1);
		}

		ResultSet rs = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(TABLE_SITE_LOCATION).append( " WHERE " );
			int numNames = 0;
			for ( int i = 0 ; i < locationNames.length ; i++ )
			{
				if ( numNames > 0 )
				{
					sb.append( " OR " );
				}
				// Adds one SITENAME = ? term per name, joined by OR; three names give SITENAME = ?
				// OR SITENAME = ? OR SITENAME = ?. The WHERE clause is built only from these
				// terms, so at least one name is expected.
				sb.append(FIELD_SITE_NAME).append("") .append( " =  ?" );
				numNames++;
			}

			String str = sb.toString();
			ECLog.log.trace("ECDBCmdHandler", "findLocationsByName", str);

			// Binds one name per marker, in array order.
			rs = db.query(str, locationNames );
			while (rs.next())
			{
				SiteLocation sl = buildLocation(rs);
				if (sl != null)
				{
					locations.add(sl);
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findLocationsByName:SQLException", sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "findLocationsByName:CSMDBException", e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findLocationsByName:rs.close()", sqle);
				}
			}

			try
			{
				db.close();
			}
			catch (CSMDBException e)
			{
				ECLog.log.exception("ECDBCmdHandler", "findLocationsByName:db.close()", e);
			}
		}

		return locations;
	}

	/**
	 * Returns the client-side com.ibm.csm.common.SiteLocation, unlike the lookups by name and ID,
	 * which return the db.objects type.
	 */
	public static List<com.ibm.csm.common.SiteLocation> findAllSiteLocations()
	{
		List<com.ibm.csm.common.SiteLocation> locations = new ArrayList<com.ibm.csm.common.SiteLocation>();

		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "findAllSiteLocations:setTransactionIsolation", e1);
		}

		ResultSet rs = null;
		try
		{
			String query = new StringBuffer()
					.append("SELECT * FROM ").append(TABLE_SITE_LOCATION).toString();
			rs = db.query(query);
			while (rs.next())
			{
				com.ibm.csm.common.SiteLocation sl = buildSiteLocation(rs);
				if (sl != null)
				{
					locations.add(sl);
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "setTransactionIsolation:SQLException", sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "setTransactionIsolation:CSMDBException", e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "setTransactionIsolation:rs.close()", sqle);
				}
			}

			try
			{
				db.close();
			}
			catch (CSMDBException e)
			{
				ECLog.log.exception("ECDBCmdHandler", "setTransactionIsolation:db.close()", e);
			}
		}

		return locations;
	}

	/**
	 * Uses the caller's handler and leaves it open. Returns the first row with that name, or null.
	 */
	public static SiteLocation findSiteLocationByName(DBCmdHandler db, String locationName)
	{
		ResultSet rs = null;
		try
		{
			String str = new StringBuffer()
					.append("SELECT * FROM ")
					.append(TABLE_SITE_LOCATION).append(" WHERE ")
					.append(FIELD_SITE_NAME).append(" = ?").toString();

			rs = db.query(str, new Object[] { locationName });
			if (rs.next())
			{
				SiteLocation sl = buildLocation(rs);
				if (sl != null)
				{
					return sl;
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findLocationsByName:SQLException", sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "findLocationsByName:CSMDBException", e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findLocationsByName:rs.close()", sqle);
				}
			}
		}

		return null;
	}

	/**
	 * Uses the caller's handler and leaves it open. Returns the first row with that ID, or null.
	 */
	public static SiteLocation findSiteLocationByID(DBCmdHandler db, int siteLocationID)
	{
		ResultSet rs = null;
		try
		{
			String str = new StringBuffer()
					.append("SELECT * FROM ")
					.append(TABLE_SITE_LOCATION).append(" WHERE ")
					.append(FIELD_SITE_LOCATION_ID).append(" = ?").toString();

			rs = db.query(str, new Object[] { siteLocationID });
			if (rs.next())
			{
				SiteLocation sl = buildLocation(rs);
				if (sl != null)
				{
					return sl;
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findSiteLocationByID:SQLException", sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "findSiteLocationByID:CSMDBException", e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findSiteLocationByID:rs.close()", sqle);
				}
			}
		}

		return null;
	}

	/**
	 * Opens its own handler at read-uncommitted isolation and always closes it.
	 */
	public static com.ibm.csm.common.SiteLocation findClientSiteLocationByID(int siteLocationID)
	{
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "findClientSiteLocationByID:setTransactionIsolation", e1);
		}

		ResultSet rs = null;
		try
		{
			String str = new StringBuffer()
					.append("SELECT * FROM ")
					.append(TABLE_SITE_LOCATION).append(" WHERE ")
					.append(FIELD_SITE_LOCATION_ID).append(" = ?").toString();

			rs = db.query(str, new Object[] { siteLocationID });
			if (rs.next())
			{
				com.ibm.csm.common.SiteLocation sl = buildSiteLocation(rs);
				if (sl != null)
				{
					return sl;
				}
			}
		}
		catch (SQLException sqle)
		{
			ECLog.log.exception("ECDBCmdHandler", "findClientSiteLocationByID:SQLException", sqle);
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "findClientSiteLocationByID:CSMDBException", e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					ECLog.log.exception("ECDBCmdHandler", "findClientSiteLocationByID:rs.close()", sqle);
				}
			}

			try
			{
				db.close();
			}
			catch (CSMDBException csmdbe)
			{
				ECLog.log.exception("ECDBCmdHandler", "findClientSiteLocationByID:db.close()", csmdbe);
			}
		}

		return null;
	}

	/**
	 * Switches the caller's handler to read-uncommitted isolation and leaves it open. A failure to
	 * change the level is only logged.
	 */
	public static int insertSiteLocation(ECDBCmdHandler db, String siteLocationName)
	{
		// set isolation level
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "insertSiteLocation - error changing isolation level", e1);
		}

		String insert = new StringBuffer()
				.append("INSERT INTO ")
				.append(TABLE_SITE_LOCATION).append(" (")
				.append(FIELD_SITE_LOCATION_ID).append(", ")
				.append(FIELD_SITE_NAME).append(") VALUES (?, ?)")
				.toString();

		// Finding the ID and inserting it happen under one lock, so two calls of this method in
		// the same JVM cannot both pick the same free ID. The lock does not reach other processes
		// writing the same table.
		synchronized (LOCK_SITE_LOCATION)
		{
			try
			{
				int siteLocationID = db.findNextSiteLocationID();
				db.update(insert, new Object[] { siteLocationID, siteLocationName });
				return siteLocationID;
			}
			catch (CSMDBException e)
			{
				RMLog.log.exception("ECDBCmdHandler", "insertSiteLocation - CSMDBException", e);
			}
			finally {}
		}

		ECLog.log.error("ECDBCmdHandler", "insertSiteLocation:no_id",
				"Error inserting new site location for " + siteLocationName);
		// -1 signals failure; IDs handed out start at 1.
		return -1;
	}

	/**
	 * true means the statement ran without error, even if no row had that ID.
	 */
	public static boolean updateSiteLocationName(ECDBCmdHandler db, int siteLocationID, String newSiteLocationName)
	{
		// set isolation level
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "updateSiteLocationName - error changing isolation level", e1);
		}

		String insert = new StringBuffer()
			.append("UPDATE ").append(TABLE_SITE_LOCATION)
			.append(" SET ").append(FIELD_SITE_NAME).append(" = ?")
			.append(" WHERE ").append(FIELD_SITE_LOCATION_ID).append(" = ?")
			.toString();

		synchronized (LOCK_SITE_LOCATION)
		{
			try
			{
				db.update(insert, new Object[] { newSiteLocationName, siteLocationID });
				return true;
			}
			catch (CSMDBException e)
			{
				RMLog.log.exception("ECDBCmdHandler", "updateSiteLocationName - CSMDBException", e);
			}
		}

		ECLog.log.error("ECDBCmdHandler", "updateSiteLocationName:no_id",
				new StringBuffer()
				.append("Error updating site location name to ").append(newSiteLocationName)
				.append(" for ID ").append(siteLocationID)
				.toString()
		);

		return false;
	}

	public static boolean removeSiteLocation(ECDBCmdHandler db, int siteLocationID)
	{
		// set isolation level
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "removeSiteLocation - error changing isolation level", e1);
		}

		String delete = new StringBuffer()
				.append("DELETE FROM ")
				.append(TABLE_SITE_LOCATION).append(" WHERE ")
				.append(FIELD_SITE_LOCATION_ID).append(" = ?")
				.toString();

		synchronized (LOCK_SITE_LOCATION)
		{
			try
			{
				// Element rows keep their SITELOCATIONID. The removed ID becomes a gap, and
				// findNextSiteLocationID hands it to the next insert. true means the statement
				// ran, even if no row had that ID.
				db.update(delete, new Object[] { siteLocationID });
				return true;
			}
			catch (CSMDBException e)
			{
				RMLog.log.exception("ECDBCmdHandler", "removeSiteLocation - CSMDBException", e);
			}
			finally {}
		}

		ECLog.log.error("ECDBCmdHandler", "removeSiteLocation:no_id",
				new StringBuffer().append("Error deleting site location with the ID ").append(siteLocationID).toString());
		return false;
	}

	/**
	 * Moves the super element and every element under it to newSiteLocationID in one statement.
	 * true is returned even when no row matched, because rowsUpdated is only logged.
	 */
	public static boolean updateSiteLocationForSuperElement(String superElementID, int newSiteLocationID)
	{
		ECDBCmdHandler db = new ECDBCmdHandler();
		try
		{
			db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (CSMDBException e1)
		{
			ECLog.log.exception("ECDBCmdHandler", "updateSiteLocationForSuperElement:setTransactionIsolation", e1);
		}

		String insert = new StringBuffer()
			.append("UPDATE ").append(TABLE_ELEMENTS)
			.append(" SET ").append(FIELD_SITE_LOCATION_ID).append(" = ?")
			.append(" WHERE ").append(FIELD_ELEMENTS_ELEMENTID).append(" = ? OR ")
			.append(FIELD_ELEMENTS_SUPERPARENTID).append(" = ?")
			.toString();

		ECLog.log.debug("ECDBCmdHandler", "updateSiteLocationForSuperElement",
				new StringBuffer().append("SQL: ").append(insert)
				.append("; superElementID=").append(superElementID)
				.append(", newSiteLocationID=").append(newSiteLocationID).toString());

		try
		{
			int rowsUpdated = db.update(insert, new Object[] { Integer.valueOf(newSiteLocationID), superElementID, superElementID });
			ECLog.log.debug("ECDBCmdHandler", "updateSiteLocationForSuperElement",
					new StringBuffer()
					.append("Completed updating elements: rowsUpdated=").append(rowsUpdated)
					.append(", superElementID=").append(superElementID)
					.append(", newSiteLocationID=").append(newSiteLocationID)
					.toString()
			);
			return true;
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception("ECDBCmdHandler", "updateSiteLocationForSuperElement:CSMDBException", e);
		}
		finally
		{
			try
			{
				db.close();
			}
			catch (CSMDBException e)
			{
				ECLog.log.exception("ECDBCmdHandler", "updateSiteLocationForSuperElement:db.close()", e);
			}
		}

		ECLog.log.error("ECDBCmdHandler", "updateSiteLocationForSuperElement:error",
				new StringBuffer().append("Error updating site location ID to ").append(newSiteLocationID)
						.append(" for the super element ").append(superElementID).toString());

		return false;
	}

	private final int findNextSiteLocationID() throws CSMDBException
	{
		String query = new StringBuffer()
				.append("SELECT ").append(FIELD_SITE_LOCATION_ID)
				.append(" FROM ").append(TABLE_SITE_LOCATION)
				.append(" ORDER BY ").append(FIELD_SITE_LOCATION_ID)
				.toString();

		// This is the same monitor insertSiteLocation holds. Java monitors are reentrant, so
		// calling this from inside that block does not block.
		synchronized (LOCK_SITE_LOCATION)
		{
			ResultSet rs = null;
			try
			{
				rs = query(query);

				// Returns the lowest positive ID not yet used. Stored IDs 1, 2, 4 give 3; IDs 1,
				// 2, 3 give 4; an empty table gives 1. The ORDER BY is what makes the first
				// mismatch the lowest gap.
				int freeSiteLocationID = 1;

				// return the first gap in the ordered IDs, or the next ID after the last
				while (rs.next())
				{
					int siteLocationID = rs.getInt(FIELD_SITE_LOCATION_ID);
					if (siteLocationID != freeSiteLocationID)
					{
						return freeSiteLocationID;
					}

					freeSiteLocationID++;
				}

				return freeSiteLocationID;
			}
			catch (SQLException sqle)
			{
				handleSQLException(sqle);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (SQLException sqle)
					{
						ECLog.log.exception("ECDBCmdHandler", "findNextSiteLocationID:rs.close()", sqle);
					}
				}
			}
		}

		// Reached only when handleSQLException returns instead of throwing.
		return -1;
	}

	/**
	 * Inner join: an unknown element ID, or an element whose SITELOCATIONID has no SITELOCATION
	 * row, gives null.
	 */
	public SiteLocation findSiteLocation(String elementID) throws CSMDBException
	{
		String query = new StringBuffer().append("SELECT elmts.")
				.append(FIELD_SITE_LOCATION_ID).append(", locs.")
				.append(FIELD_SITE_NAME).append(" from ").append(TABLE_ELEMENTS)
				.append(" as elmts, ").append(TABLE_SITE_LOCATION).append(" as locs where elmts.")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" = ? AND elmts.")
				.append(FIELD_SITE_LOCATION_ID).append(" = locs.").append(FIELD_SITE_LOCATION_ID).toString();

		ResultSet rs = null;
		SiteLocation sloc = null;

		try
		{
			rs = query(query, new java.lang.Object[] { elementID });
			if (rs.next())
			{
				sloc = buildLocation(rs);
			}
		}
		catch (SQLException sqle)
		{
			handleSQLException(sqle);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					handleSQLException(sqle);
				}
			}
		}

		return sloc;
	}

	public SiteLocation findSiteLocationByBoxName(String boxname) throws CSMDBException
	{
		String query = new StringBuffer().append("SELECT elmts.")
				.append(FIELD_SITE_LOCATION_ID).append(", locs.")
				.append(FIELD_SITE_NAME).append(" from ").append(TABLE_ELEMENTS)
				.append(" as elmts, ").append(TABLE_SITE_LOCATION).append(" as locs where elmts.")
				.append(FIELD_ELEMENTS_ELEMENTID).append(" LIKE ? AND elmts.")
				.append(FIELD_SITE_LOCATION_ID).append(" = locs.").append(FIELD_SITE_LOCATION_ID).toString();

		ResultSet rs = null;
		SiteLocation sloc = null;

		try
		{
			// Substring match on the element ID. Wildcards inside boxname are not escaped, and
			// only the first row is used. The value is bound, so quotes need no doubling.
			rs = query(query, new java.lang.Object[] { "%" + boxname + "%" });
			if (rs.next())
			{
				sloc = buildLocation(rs);
			}
		}
		catch (SQLException sqle)
		{
			handleSQLException(sqle);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					handleSQLException(sqle);
				}
			}
		}

		return sloc;
	}

	public SiteLocation findSiteLocation(Element e) throws CSMDBException
	{
		if (e == null)
		{
			throw new IllegalArgumentException("Element cannot be null");
		}

		String eIDtoSearch = null;
		String baseType = e.getBaseType();
		// A device box carries its own location; every other element takes the location of its
		// super parent.
		if (baseType.equals(ECConstants.deviceBoxConstant()))
		{
			// we look up each box for its location
			eIDtoSearch = e.getElementID();
		}
		else
		{
			// we look up the super parent ID for location
			eIDtoSearch = e.getSuperParentID();
		}

		return findSiteLocation(eIDtoSearch);
	}

	/**
	 * Builds the db.objects SiteLocation; buildSiteLocation below builds the com.ibm.csm.common
	 * type from the same two columns.
	 */
	private static SiteLocation buildLocation(ResultSet rs) throws SQLException
	{
		String siteName = rs.getString(FIELD_SITE_NAME);
		int siteLocationID = rs.getInt(FIELD_SITE_LOCATION_ID);

		return new SiteLocation(siteLocationID, siteName);
	}

	private static com.ibm.csm.common.SiteLocation buildSiteLocation(ResultSet rs) throws SQLException
	{
		String siteName = rs.getString(FIELD_SITE_NAME);
		int siteLocationID = rs.getInt(FIELD_SITE_LOCATION_ID);

		return new com.ibm.csm.common.SiteLocation(siteLocationID, siteName);
	}

	/**
	 * Doubles single quotes so the value can be embedded in an SQL string literal
	 *
	 * @param str
	 *            the value to escape, may be null
	 * @return the escaped value, or null if str is null
	 */
	private static String escapeSingleQuotes(String str)
	{
		// For example, it's becomes it''s. A null result is appended by StringBuffer as the text
		// null, so the SQL built in this class stores or compares it as the string 'null'.
		return str == null ? null : str.replace("'", "''");
	}

	/**
	 * Replaces all occurrences of the SQL single character wildcard within the
	 * provided string with an escaped version, so it matches literally in LIKE
	 * queries using SQL_QUERY_ESCAPE_CLAUSE
	 *
	 * @param str
	 *            the string to escape
	 * @return the escaped string
	 */
	public static String buildStringWithWildcardEscapes(String str)
	{
		// For example, a_b becomes a\_b. Only '_' is rewritten, so '%' keeps its wildcard meaning.
		// A null str throws NullPointerException.
		return str.replace(SQL_SINGLE_CHAR_WILDCARD, SQL_SINGLE_CHAR_WILDCARD_ESCAPED );
	}
}
