/*
 * Rewrites SVC element identifiers in the EC.ELEMENTS catalog and in the REPMGR point, pair and
 * copyset tables, so that references across these tables still match. migrate selects SVC volume
 * rows whose colon-separated ID has more than four segments, rebuilds the ID and internal name
 * through ElementInfo.newFormat, and applies the new ID to every REPMGR column that can hold it.
 * updateClusterID renames a cluster: it collects the volumes and I/O groups under the old cluster,
 * swaps segment 2 of their IDs through buildNewElementNameFromNewClusterName, updates the parents,
 * then reloads the pair repository. Each method runs its updates on one connection with autocommit
 * off and commits once at the end.
 */
package com.ibm.csm.server.db.migrate;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class SVCVolIDChange {
	
	/**
	 * Only type filters are applied here; the segment-count check on ELEMENTID happens in Java.
	 */
	private static final String sql = "SELECT ELEMENTID, INTERNALNAME FROM EC.ELEMENTS WHERE BASETYPE = 'VOL' AND SPECIFICTYPE1 = 'SVC'";
	private static final String sqlUpdateEC = "UPDATE EC.ELEMENTS SET ELEMENTID = ?, INTERNALNAME = ? WHERE ELEMENTID = ? ";
	/**
	 * Every statement takes the new ID as its first parameter and the old ID as its second,
	 * matching how updateID binds them. One volume ID can appear as a point, copyset, source or
	 * target, so each column gets its own update.
	 */
	private static final String[] sqls = new String[]{
		"UPDATE REPMGR.POINT SET POINTID = ? WHERE POINTID = ?"		,
		"UPDATE REPMGR.POINT SET COPYSETID = ? WHERE COPYSETID = ?"		,
		"UPDATE REPMGR.PAIR SET SOURCEID = ? WHERE SOURCEID = ?"	,
		"UPDATE REPMGR.PAIR SET TARGETID = ? WHERE TARGETID = ?"	,		
		"UPDATE REPMGR.PAIR SET COPYSETID = ? WHERE COPYSETID = ?",
		"UPDATE REPMGR.COPYSET SET COPYSETID = ? WHERE COPYSETID = ?",

	};
	//Cluster name sql statements
	private static final String sqlUpdateClusterNameEC =  "UPDATE EC.ELEMENTS SET ELEMENTID = ? WHERE ELEMENTID = ? ";
	/**
	 * Shared by the I/O group and volume updates; SUPERPARENTID is always set to the new cluster
	 * name.
	 */
	private static final String sqlUpdateClusterNameinElementEC = "UPDATE EC.ELEMENTS SET ELEMENTID = ?, PARENTID = ?, SUPERPARENTID = ? WHERE ELEMENTID = ?";

	/**
	 * SUPERPARENTID holds the cluster's element ID, so binding the old cluster name finds every
	 * I/O group under it.
	 */
	private static final String sqlSelectIOGroupIDsForClusterNameChange = "SELECT ELEMENTID, INTERNALNAME, PARENTID FROM EC.ELEMENTS WHERE BASETYPE = 'IOGROUP' AND SPECIFICTYPE1 = 'SVC' AND SUPERPARENTID = ?";

	private static final String sqlSelectVolsForClusterNameChange = "SELECT ELEMENTID, INTERNALNAME, PARENTID FROM EC.ELEMENTS WHERE BASETYPE = 'VOL' AND SPECIFICTYPE1 = 'SVC' AND SUPERPARENTID = ?";



	public void migrate(final DataSource ds) {

		final String METHOD = "migrate"; Log.entry(this, METHOD);
		Connection conn = null;
		List<ElementInfo> idsToChange =  new ArrayList<ElementInfo>();
		try {
			conn = ds.getConnection();
			// With autocommit off, all EC and REPMGR changes commit together in the single commit
			// below or are rolled back on SQLException.
			conn.setAutoCommit(false);			
			
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();			
			while (rs.next()){
				String id = rs.getString("ELEMENTID");
				String[] parts = id.split(":");
				// IDs with four or fewer segments are left alone; newFormat reads parts[4], so
				// only IDs with at least five segments can be converted.
				if (parts.length > 4){
					String internalName = rs.getString("INTERNALNAME");
					ElementInfo info = new ElementInfo(id, internalName);
					idsToChange.add(info);						
				}					
			}
			
			// All candidates are read and the result set is closed before any row is changed.
			rs.close();
			stmt.close();
			Log.debug(this, METHOD, "Going to convert " +idsToChange.size()+" SVC ids");
			// Counts statements executed, not rows changed: two volumes give 2 × 6 = 12, even if
			// some statements match no rows.
			int count = 0;
			for (ElementInfo info : idsToChange) {
				final String newID = info.getNewID();				
				final String oldID  = info.id;

				final String newInternalName = info.getNewInternalName();
				PreparedStatement updateStmt = conn.prepareStatement(sqlUpdateEC); 
				updateStmt.setString(1, newID);
				updateStmt.setString(2, newInternalName);
				updateStmt.setString(3, oldID);
				updateStmt.execute();
				updateStmt.close();
				
				// Each statement only matches rows still holding the old ID, so the order of sqls
				// does not change the result.
				for (String theSQL : sqls) {
					updateID(conn, theSQL, oldID, newID);
					count++;
				}
			}		
			conn.commit();
			Log.debug(this, METHOD, "Updated "+count+" SVC volume ID instances.");
		}
		catch( NullPointerException npe) {
			Log.exception(this, METHOD, npe);
		}
		catch (SQLException sqle){
			Log.exception(this, METHOD, sqle);
			if (conn != null)
				try {
					conn.rollback();					
				} catch (SQLException e) {
					Log.exception(this, METHOD, e);
				}
		}
		finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {				
					Log.exception(this, METHOD, e);
				}
			}
		}
		Log.exit(this, METHOD);
	}

	/**
	 * Method to update the cluster ID and all associated svc elements to match the new cluster name
	 * @param newClusterName the new name of the cluster 
	 * @param oldClusterName the old name of the cluster so we can lookup all associated elements
	 */
	public static void updateClusterID(String newClusterName, String oldClusterName) {

		// Static, and takes its connection from DBService instead of a passed DataSource.
		final String METHOD = "updateClusterID"; Log.entry("SVCVolIDChange", METHOD);
		Connection conn = null;
		List<ElementInfo> volIDsToChangeInSessions =  new ArrayList<ElementInfo>();
		List<ElementInfo> ioGroupsToChange = new ArrayList<ElementInfo>();

		try {
			conn = DBService.getConnection();
			conn.setAutoCommit(false);			
									
			Log.debug("SVCVolIDChange", METHOD, "Going to find volumes that need to change ");
			// Both selects run before any update, because the updates rewrite SUPERPARENTID, which
			// these queries filter on.
			PreparedStatement stmt = conn.prepareStatement(sqlSelectVolsForClusterNameChange);
			stmt.setString(1, oldClusterName);
			ResultSet rs = stmt.executeQuery();			
			while (rs.next()) {
				String id = rs.getString("ELEMENTID");
				String internalName = rs.getString("INTERNALNAME");
				String parentName = rs.getString("PARENTID");
				ElementInfo info = new ElementInfo(id, internalName, parentName);
				volIDsToChangeInSessions.add(info);
			}

			rs.close();
			stmt.close();
			Log.debug("SVCVolIDChange", METHOD, "Found "+volIDsToChangeInSessions.size()+" volumes that will need to be updated");

			Log.debug("SVCVolIDChange", METHOD, "Going to find iogroups that need to change ");
			PreparedStatement ioGroupSelectStmt = conn.prepareStatement(sqlSelectIOGroupIDsForClusterNameChange);
			ioGroupSelectStmt.setString(1, oldClusterName);
			ResultSet rsIOGGroup = ioGroupSelectStmt.executeQuery();			
			while (rsIOGGroup.next()){
				String id = rsIOGGroup.getString("ELEMENTID");					
				String internalName = rsIOGGroup.getString("INTERNALNAME");
				String parentName = rsIOGGroup.getString("PARENTID");
				ElementInfo info = new ElementInfo(id, internalName, parentName);					
				ioGroupsToChange.add(info);						
			}

			rsIOGGroup.close();
			ioGroupSelectStmt.close();
			Log.debug("SVCVolIDChange", METHOD, "Found "+ioGroupsToChange.size()+" iogroups that will need to be updated");

			//Update cluster name ID
			Log.debug("SVCVolIDChange", METHOD, "Update element catalog cluster name");
			// Renames the cluster's own element row; the logged update count shows whether the old
			// name was found.
			PreparedStatement udpateClusterNameStmt = conn.prepareStatement(sqlUpdateClusterNameEC); 
			udpateClusterNameStmt.setString(1, newClusterName);
			udpateClusterNameStmt.setString(2, oldClusterName);
			udpateClusterNameStmt.execute();
			Log.debug("SVCVolIDChange", METHOD, "Updated "+udpateClusterNameStmt.getUpdateCount()+" elements");
			udpateClusterNameStmt.close();

			//Update IOgroups Names			
			for (ElementInfo ioGroup : ioGroupsToChange){
				Log.debug("SVCVolIDChange", METHOD, "Update element catalog iogroup name "+ ioGroup.getOldID());
				PreparedStatement udpateIOGroupNameStmt = conn.prepareStatement(sqlUpdateClusterNameinElementEC);
				// An I/O group's parent and super parent are both the cluster, so both get the new
				// cluster name.
				udpateIOGroupNameStmt.setString(1, buildNewElementNameFromNewClusterName(newClusterName, ioGroup.getOldID())); //Modified ElementID
				udpateIOGroupNameStmt.setString(2, newClusterName); //Modified PARENTID
				udpateIOGroupNameStmt.setString(3, newClusterName);//Modified SUPERPARENT
				udpateIOGroupNameStmt.setString(4, ioGroup.getOldID()); //WHERE ELEMENTID
				udpateIOGroupNameStmt.execute();
				Log.debug("SVCVolIDChange", METHOD, "Updated "+udpateIOGroupNameStmt.getUpdateCount()+" elements");
				udpateIOGroupNameStmt.close();

			}

			//Update all volume names
			for (ElementInfo info : volIDsToChangeInSessions) {
				String oldVolID  = info.getOldID();
				final String newVolID = buildNewElementNameFromNewClusterName(newClusterName, oldVolID);
				// The volume's parent ID gets the same segment-2 replacement, so it matches the
				// renamed I/O group ID written above.
				String newParentID = buildNewElementNameFromNewClusterName(newClusterName, info.getParentName());

				//Update EC first
				Log.debug("SVCVolIDChange", METHOD, "Update element catalog volume name "+ oldVolID);
				PreparedStatement udpateVolumeStmt = conn.prepareStatement(sqlUpdateClusterNameinElementEC); 
				udpateVolumeStmt.setString(1, newVolID); //Modified ElementID
				udpateVolumeStmt.setString(2, newParentID); //Modified PARENTID
				udpateVolumeStmt.setString(3, newClusterName);//Modified SUPERPARENT
				udpateVolumeStmt.setString(4, oldVolID); //WHERE ELEMENTID
				udpateVolumeStmt.execute();
				Log.debug("SVCVolIDChange", METHOD, "Updated "+udpateVolumeStmt.getUpdateCount()+" elements");
				udpateVolumeStmt.close();

				//Update REPMGR
				Log.trace("SVCVolIDChange", METHOD, "Update volume in REPMGR tables ");
				// Only volume IDs are pushed into REPMGR; I/O group IDs are changed in EC.ELEMENTS
				// only.
				for (String theSQL : sqls) {
					updateID(conn, theSQL, oldVolID, newVolID);
				}
			}

			conn.commit();

			//Reload the pair repository so it picks up the new volume names
			Log.trace("SVCVolIDChange", METHOD, "Initializing pair repository...");
			// Runs only after the commit succeeds, so the reload follows the committed renames.
			Repository.pair.initialize();

		}		
		catch (Exception sqle){
			Log.exception("SVCVolIDChange", METHOD, sqle);
			if (conn != null) {
				try {
					conn.rollback();					
				} catch (SQLException e) {
					Log.exception("SVCVolIDChange", METHOD, e);
				}
			}
		}
		finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {				
					Log.exception("SVCVolIDChange", METHOD, e);
				}
			}
		}
		Log.exit("SVCVolIDChange", METHOD);
	}

	/**
	 * Takes segment 2 of the new cluster name and puts it at position 2 of the old element name,
	 * rejoining with ':'. Example: new cluster "x:y:NEW" and element "p:q:OLD:r" give "p:q:NEW:r".
	 * If the cluster name is null or has fewer than three segments, the exception is logged and
	 * the old name is returned unchanged. An element name with fewer than three segments comes
	 * back without any substitution.
	 */
	public static String buildNewElementNameFromNewClusterName(String newClusterName, String oldElementName){

		final String METHOD = "buildNewElementNameFromNewClusterName"; 
		Log.entry("SVCVolIDChange", METHOD, "newClusterName: "+newClusterName+" oldElementName: "+oldElementName );

		String newElementName = oldElementName;

		try {
			String[] clusterStr = newClusterName.split(":");				
			String newClusterNameShort = clusterStr[2];

			//Create new element name from the passed in element with the cluster name replaced
			String[] splitStr  = oldElementName.split(":");

			StringBuilder strBldr = new StringBuilder();
			int i = 0;
			for(String grpPart : splitStr) {
				if (i==2) { strBldr.append(newClusterNameShort); } //position 2= clustername
				else strBldr.append(grpPart);

				i++;
				// Separators go only between parts, so no ':' trails the last segment.
				if (i < splitStr.length) { 
					strBldr.append(":");
				}					
			}

			newElementName = strBldr.toString();

		}
		catch (Exception e){
			Log.exception("SVCVolIDChange", METHOD, e);				
		}

		Log.exit("SVCVolIDChange", METHOD, newElementName);
		return newElementName;

	}
	
	/**
	 * Binds newID to the first placeholder and oldID to the second, as every REPMGR statement
	 * expects. A SQLException propagates to the caller, which rolls back.
	 */
	private static void updateID(Connection conn, String sql, String oldID, String newID) throws SQLException {
		PreparedStatement updateStmt = conn.prepareStatement(sql);
		updateStmt.setString(1, newID);
		updateStmt.setString(2, oldID);
		updateStmt.execute();
		updateStmt.close();
	}

	/**
	 * Holds one EC.ELEMENTS row's ID, internal name and, for cluster renames, its parent ID.
	 */
	private static class ElementInfo {
		final String id;
		final String internalName;
		final String parentName;
		
		public ElementInfo(String id, String internalName){
			this.id = id;
			this.internalName = internalName;
			// Used by migrate, which never reads the parent.
			this.parentName = null;
		}

		//This used for elements that can change when cluster name updated: see volumes and iogroups
		public ElementInfo(String id, String internalName, String parentName){
			this.id = id;
			this.internalName = internalName;
			this.parentName = parentName;
		}

		public String getNewID(){
			return  newFormat(this.id);
		}
		
		public String getNewInternalName(){
			return  newFormat(this.internalName);
		}
		
		/**
		 * Needs at least five segments, or parts[4] throws ArrayIndexOutOfBoundsException.
		 * Segments after index 4 are also dropped: "a:b:c:d:e:f" becomes "a:b:c:e".
		 */
		private String newFormat(String oldFormat){
			String[] parts = oldFormat.split(":");
			
			//Drop the fourth segment and keep the fifth
			return parts[0] + ":" + parts[1] + ":" + parts[2] + ":" + parts[4];			
		}

		public String getParentName(){  return this.parentName; }


		public String getOldID() {  return this.id; }
	}

}
