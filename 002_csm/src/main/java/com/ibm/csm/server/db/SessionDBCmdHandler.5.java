package com.ibm.csm.server.db;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * This class handles OUTPUT and INPUT requests for the database.
 * 
 * @see com.ibm.csm.server.db.DBCmdHandler
 */
public class SessionDBCmdHandler extends DBCmdHandler {


	/**
	 * Update pairs which belong to a given Driver, Session and sequence and have a given
	 * isNew value, which have just changed state as a result of the command issued and
	 * must be given a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inNew only pairs with this isNew value are updated
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @param newIsNew
	 * @param newIsDirection
	 * @param newIsConsistent
	 * @param newIsShadowing
	 * @throws CSMDBException
	 */
	public void updateAllPairStates(String sessionName,
									String driverName,
			                        boolean inNew,
									String newState,
									String msgID,
									String[] msgInserts, 
									Date timestamp,
									String sequenceName,
									boolean newIsNew,
									boolean newIsDirection,
									boolean newIsConsistent,
									boolean newIsShadowing)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		int isNewWhere = (inNew)? 1 : 0;
		int isNew = (newIsNew)? 1 : 0;
		int isConsistent = (newIsConsistent)? 1 : 0;
		int isShadowing = (newIsShadowing)? 1 : 0;
		int direction = (newIsDirection)? 1 : 0;
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(isConsistent);
		update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
		update.append(", ").append("DIRECTION").append(" = ").append(direction);
		update.append(", ").append("ISNEW").append(" = ").append(isNew).append(", ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISNEW").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
				                         msgInserts,
				                         newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
				                         isNewWhere
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairStates", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver, Session and sequence and have a given
	 * hardware consistency group membership, which have just changed state as a result
	 * of the command issued and must be given a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inCG only pairs with this consistency group membership are updated
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @param newIsInCG
	 * @param newIsDirection
	 * @param newIsConsistent
	 * @param newIsShadowing
	 * @throws CSMDBException
	 */
	public void updateAllPairStatesInCG(String sessionName,
									String driverName,
			                        boolean inCG,
									String newState,
									String msgID,
									String[] msgInserts,
									Date timestamp,
									String sequenceName,
									boolean newIsInCG,
									boolean newIsDirection,
									boolean newIsConsistent,
									boolean newIsShadowing)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		int isInCGInt = (inCG)? 1 : 0;
		int newIsInCGInt = (newIsInCG)? 1 : 0;
		int isConsistent = (newIsConsistent)? 1 : 0;
		int isShadowing = (newIsShadowing)? 1 : 0;
		int direction = (newIsDirection)? 1 : 0;
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(isConsistent);
		update.append(", ").append("ISSHADOWING").append(" = ").append(isShadowing);
		update.append(", ").append("DIRECTION").append(" = ").append(direction);
		update.append(", ").append("ISINHWCONSISTENCYGROUP").append(" = ").append(newIsInCGInt).append(", ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
                                         msgInserts,
                                         newState,
                                         driverName,
                                         sessionName,
                                         sequenceName,
                                         isInCGInt
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairStates", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param newState
	 * @param msgID
	 * @param msgInserts
	 * @param timestamp
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairStatesInDriver(String sessionName,
									String driverName,
									String newState,
									String msgID,
									String[] msgInserts,
									Date timestamp,
									String sequenceName
									)
	throws CSMDBException
	{
		int msgType = CmdResult.parseResultType(msgID);
		String csmTimeString = RMUtil.getFormattedDate(timestamp);

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("TIMESTAMP1").append(" = ").append("'").append(csmTimeString).append("', ");
		update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(msgID).append("', ");
		update.append("LASTRESULTTIME").append(" = ?, ");
		update.append("LASTRESULTTYPE").append(" = ").append(msgType).append(", ");
		update.append("LASTRESULTINSERTS").append(" = ?, ");
		update.append("STATE1").append(" = ? ");
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {new Timestamp(timestamp.getTime()),
				                         msgInserts,
				                         newState,
				                         driverName,
                                         sessionName,
                                         sequenceName
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsInDriverAfterCmd", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	

	
	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * to a new state. Do not update the CmdResults because if we are just 
	 * gathering updates, then the updates were not the result of a specific
	 * command.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param isConsistent the value to set for the pair isConsistent
	 * @param isShadowing the value to set for the pair isShadowing
	 * @param direction the value to set for the pair direction
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                boolean isConsistent,
			                                boolean isShadowing,
			                                boolean direction,
									        String sequenceName)
	throws CSMDBException
	{
		int intConsistent = (isConsistent)? 1 : 0;
		int intShadowing = (isShadowing)? 1 : 0;
		int intDirection = (direction)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(intConsistent).append(", ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing).append(", ");
		update.append("DIRECTION").append(" = ").append(intDirection);
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
                                         inState
                                         };
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * to a new state. Do not update the CmdResults because if we are just 
	 * gathering updates, then the updates were not the result of a specific
	 * command.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param isShadowing the value to set for the pair isShadowing
	 * @param direction the value to set for the pair dircetion
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                boolean isShadowing,
			                                boolean direction,
									        String sequenceName)
	throws CSMDBException
	{
		int intShadowing = (isShadowing)? 1 : 0;
		int intDirection = (direction)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing).append(", ");
		update.append("DIRECTION").append(" = ").append(intDirection);
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");

		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
				                         driverName,
                                         sessionName,
                                         sequenceName,
                                         inState
                                         };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	
	
	/**
	 * Update pairs which belong to a given Driver and Session with a given
	 * isConsistent value so that they are in another state and, if a
	 * CmdResult is given, have a new CmdResults.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param state the state to set
	 * @param isConsistent only pairs with this isConsistent value are updated
	 * @param newIsConsistent the value to set for the pair isConsistent
	 * @param sequenceName
	 * @param lastResult the CmdResult describing the last command, or null
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String state,
			                                boolean isConsistent,
			                                boolean newIsConsistent,
									        String sequenceName,
			                                CmdResult lastResult)
	throws CSMDBException
	{
		int toConsistent = (newIsConsistent)? 1 : 0;
		int fromConsistent = (isConsistent)? 1 : 0;
		boolean updateLastResult = false;
		if (lastResult != null)
			updateLastResult = true;
		

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(toConsistent);
		if (updateLastResult)
		{
			update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
			update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(lastResult.getMsgKey()).append("', ");
			update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
			update.append("LASTRESULTTIME").append(" = ? ");
		}
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");
		update.append(" AND ").append("ISCONSISTENT").append(" = ").append(fromConsistent);
		
		String iStr = update.toString();

		Object[] inserts = null;
		if (updateLastResult)
			inserts = new Object[] {state,
		                            lastResult.getInserts(),
		                            new Timestamp(lastResult.getBaseDate().getTime()),
		                            driverName,
		                            sessionName,
		                            sequenceName
		                            };
		else
			inserts = new Object[] {state,
				                    driverName,
				                    sessionName,
				                    sequenceName
				                    };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	



	/**
	 * Update pairs which belong to a given Session, from a sequence.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param newState Change pairs to this state
	 * @param newIsConsistent the value to set for the pair isConsistent
	 * @param lastResult the CmdResult describing the last command, or null
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInSequence(String sessionName,
			                                String sequenceName,
									        String newState,
			                                boolean newIsConsistent,
			                                CmdResult lastResult)
	throws CSMDBException
	{
		int toConsistent = (newIsConsistent)? 1 : 0;
		boolean updateLastResult = false;
		if (lastResult != null)
			updateLastResult = true;
		

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ?, ");
		update.append("ISCONSISTENT").append(" = ").append(toConsistent);
		if (updateLastResult)
		{
			update.append(", ").append("LASTRESULTTYPE").append(" = ").append(lastResult.getResultType()).append(", ");
			update.append("LASTRESULTMSGKEY").append(" = ").append("'").append(lastResult.getMsgKey()).append("', ");
			update.append("LASTRESULTINSERTS").append(" = ? ").append(", ");
			update.append("LASTRESULTTIME").append(" = ? ");
		}
		
		update.append(" WHERE ");
		update.append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");		
		
		String iStr = update.toString();

		Object[] inserts = null;
		if (updateLastResult)
			inserts = new Object[] {newState,
		                            lastResult.getInserts(),
		                            new Timestamp(lastResult.getBaseDate().getTime()),
				                    sessionName,
                                    sequenceName
                                    };
		else
			inserts = new Object[] {newState,
				                    sessionName,
				                    sequenceName
	                                };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInSequence", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	
	
	/**
	 * Update pairs which belong to a given Driver and Session in a given state
	 * so that they are in another state.
	 *    
	 * @param sessionName
	 * @param driverName
	 * @param inState change pairs in this state
	 * @param newState to this new state
	 * @param sequenceName
	 * @throws CSMDBException
	 */
	public void updateAllPairsStateInDriver(String sessionName,
									        String driverName,
									        String inState,
									        String newState,
			                                String sequenceName
			                               )
	throws CSMDBException
	{
		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("STATE1").append(" = ? ");
		
		update.append(" WHERE ");
		update.append("DRIVERID").append(" = ? ");
		update.append(" AND ").append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("STATE1").append(" = ? ");
		update.append(" AND ").append("SEQUENCENAME").append(" = ? ");		
		
		String iStr = update.toString();

		Object[] inserts = new Object[] {newState,
		                                 driverName,
		                                 sessionName,
		                                 inState,
		                                 sequenceName
		                                 };
		
		int numUpdated = update(iStr, inserts);
		RMLog.log.debug(this, "updateAllPairsStateInDriver", "Number of pairs updated " + numUpdated + "; SQL="+iStr);
	}

	


	/**
	 * Set the isShadowing value of the pair with the given source and target
	 * in the given session.
	 *    
	 * @param sessionID
	 * @param source
	 * @param target
	 * @param isShadowing
	 * @throws CSMDBException
	 */
	public void updatePairIsShadowing(String sessionID,
									String source,
									String target,
									boolean isShadowing)
	throws CSMDBException
	{
		int intShadowing = (isShadowing)? 1 : 0;

		StringBuffer update = new StringBuffer();
		update.append("UPDATE REPMGR.PAIR SET ");
		update.append("ISSHADOWING").append(" = ").append(intShadowing);
		update.append(" WHERE ");
		update.append("SESSIONNAME").append(" = ? ");
		update.append(" AND ").append("SOURCEID").append(" = ? ");
		update.append(" AND ").append("TARGETID").append(" = ? ");
		
		String iStr = update.toString();
		Object[] inserts = new Object[] {sessionID, source, target};
		update(iStr, inserts);
	}

	
	/**
	 * delete table entries for the given session name in the session table
	 * 
	 * @param sessionName
	 * @throws CSMDBException
	 */
	public void deleteSession(String sessionName) 
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SESSION1 WHERE ");
		remove.append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[] {sessionName});
	}


	/**
	 * Delete the manager rows with a hostname.
	 *
	 * @param hostname
	 * @throws CSMDBException
	 */

	public void deleteSnmpManager(String hostname)
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SNMP_MGRS WHERE ");
		remove.append("MGRNAME")
		      .append(" = ?");
		
		update(remove.toString(), new Object[] {hostname}, true);
	}
	
	
	/**
	 * Delete the manager row with a given hostname and port number.
	 *
	 * @param hostname
	 * @param port
	 * @throws CSMDBException
	 */

	public void deleteSnmpManager(String hostname, int port)
	throws CSMDBException
	{
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SNMP_MGRS WHERE UCASE(");
		remove.append("MGRNAME").append(")").append(" = ?")
		      .append(" AND ");
		remove.append("PORT").append(" = ").append(Integer.toString(port));
		
		String upperHostname = (hostname == null) ? null : hostname.toUpperCase(Locale.ROOT);
		update(remove.toString(), new Object[] {upperHostname}, true);
	}
	

	
	/**
	 * Delete the property with a given name
	 * 
	 * @param propertyName the name of the property to delete
	 * @throws CSMDBException
	 */

	public void deleteProperty(String propertyName)
	throws CSMDBException
	{
		if (propertyName == null)
			return;
		
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.CSMPROPERTIES WHERE ");
		remove.append("PROP_NAME")
		      .append(" = ?");
		
		
		update(remove.toString(), new Object[] {propertyName}, false);
	}
	
	
	/**
	 * Add a new copy set to the database
	 * 
	 * @param copyLocal
	 * @throws CSMDBException
	 */

	public void insertCopySet(CopysetLocal copyLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.COPYSET ");

		// Add column names to string buffer
		insert.append("(").append("COPYSETID").append(", ");
		insert.append("CONSISTENCYLEVEL").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("INGAME").append(", ");
		insert.append("ISVALID").append(", ");
		insert.append("ISVERIFIED").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(copyLocal.getCopysetID()).append("', ");
		insert.append("'").append(copyLocal.getConsistencyLevel()).append("', ");
		insert.append(" ? ").append(", ");
		int inGame = (copyLocal.isInGame()) ? 1 : 0;
		insert.append(inGame).append(", ");
		int isValid = (copyLocal.isValid()) ? 1 : 0;
		insert.append(isValid).append(", ");
		int isVerified = (copyLocal.isVerified()) ? 1 : 0;
		insert.append(isVerified).append(")");


		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertCopySet", iStr);
		update(iStr, new Object[] {copyLocal.getSessionName()});
	}

	
	
	/**
	 * Add a new point to the database
	 * 
	 * @param pointLocal
	 * @throws CSMDBException
	 */

	public void insertPoint(PointLocal pointLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.POINT ");

		// Add column names to string buffer
		insert.append("(").append("POINTID").append(", ");
		insert.append("POINTNUMBER").append(", ");
		insert.append("SESSIONID").append(", ");
		insert.append("COPYSETID").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(pointLocal.getPointID()).append("', ");
		insert.append(pointLocal.getPointNumber()).append(", ");
		insert.append(" ? ").append(", '");
		insert.append(pointLocal.getCopysetID());  //save as string				
		insert.append("')");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertPoint", iStr);
		update(iStr, new Object[] {pointLocal.getSessionID()});
	}

	
	
	/**
	 * Add a new pair to the database
	 * 
	 * @param pairLocal
	 * @throws CSMDBException
	 */

	public void insertPair(PairLocal pairLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		
		CmdResult lastResult = pairLocal.getLastResult();
		Timestamp lastResultTime = new Timestamp(lastResult.getBaseDate().getTime());

		insert.append("INSERT INTO REPMGR.PAIR ");

		// Add column names to string buffer
		insert.append("(");
		insert.append("SOURCEID").append(", ");
		insert.append("TARGETID").append(", ");
		insert.append("STATE1").append(", ");
		insert.append("DRIVERID").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("SEQUENCENAME").append(", ");
		insert.append("ISNEW").append(", ");
		insert.append("TIMESTAMP1").append(", ");
		insert.append("ISSHADOWING").append(", ");		
		insert.append("ISCONSISTENT").append(", ");
		insert.append("LASTRESULTTYPE").append(", ");
		insert.append("LASTRESULTMSGKEY").append(", ");
		insert.append("LASTRESULTINSERTS").append(", ");
		insert.append("LASTRESULTTIME").append(", ");
		insert.append("PENDINGREASONCODE").append(", ");
		insert.append("ISINHWCONSISTENCYGROUP").append(", ");
		insert.append("DIRECTION").append(", ");
		insert.append("COPYSETID").append(") ");

		// Add column values to string buffer
		insert.append("values(");
		insert.append("'").append(pairLocal.getSourceID()).append("', ");
		insert.append("'").append(pairLocal.getTargetID()).append("', ");
		insert.append("'").append(pairLocal.getState()).append("', ");
		insert.append(" ?, ");
		insert.append(" ? ").append(", '");
		insert.append(pairLocal.getSequenceName()).append("', ");		
		int isNew = (pairLocal.getIsNew()) ? 1 : 0;
		insert.append(isNew).append(", '");
		insert.append(pairLocal.getTimestamp()).append("', ");
		int isShadowing = (pairLocal.getIsShadowing()) ? 1 : 0;
		insert.append(isShadowing).append(", ");
		int isConsistent = (pairLocal.getIsConsistent()) ? 1 : 0;
		insert.append(isConsistent).append(", ");
		insert.append(lastResult.getResultType()+", '");
		insert.append(lastResult.getMsgKey()+"', ");
		insert.append("?").append(", ");
		insert.append("?").append(", ");
		
		insert.append(pairLocal.getPendingReasonCode()).append(", ");
		
		int isInHWCG = (pairLocal.getIsInHWConsistencyGroup()) ? 1 : 0;
		insert.append(isInHWCG).append(", ");
		int direction = (pairLocal.getDirection()) ? 1 : 0;
		insert.append(direction).append(", '");
		insert.append(pairLocal.getCopysetID()).append("'");
		insert.append(")");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();
		
		RMLog.log.debug(this, "insertPair", iStr);
		update(iStr, new Object[] {pairLocal.getDriverID(), pairLocal.getSessionName(), lastResult.getInserts(), lastResultTime});
	}

	
	/**
	 * Add a new driver to the database
	 * 
	 * @param driverLocal
	 * @throws CSMDBException
	 */
	public void insertDriver(DriverLocal driverLocal)
	throws CSMDBException
	{
		// initialize a string buffer used to build INSERT statement
		StringBuffer insert = new StringBuffer();

		insert.append("INSERT INTO REPMGR.DRIVER ");

		// Add column names to string buffer
		insert.append("(");
		insert.append("DRIVERID").append(", ");
		insert.append("TYPE1").append(", ");
		insert.append("ISSHADOWING").append(", ");
		insert.append("CONTROLCLASS").append(", ");
		insert.append("NUMBEROFPAIRS").append(", ");
		insert.append("CGINFO").append(", ");
		insert.append("SEQUENCENAME").append(", ");
		insert.append("SESSIONNAME").append(", ");
		insert.append("ISDEFINED").append(", ");
		insert.append("TIMESTAMP1").append(", ");
		insert.append("INUSE").append(", ");
		insert.append("HWCONSISTENCYGROUPNAME").append(", ");
		insert.append("SECONDARYCGNAME").append(", ");
		insert.append("ISNEW").append(")");

		// Add column values to string buffer
		insert.append(" values(");
		insert.append(" ? , '");
		insert.append(driverLocal.getType()).append("', ");
		int isShadowing = (driverLocal.isShadowing()) ? 1 : 0;
		insert.append(isShadowing);
		insert.append(", '");
		insert.append(driverLocal.getControlClass()).append("', ");
		insert.append(driverLocal.getNumberOfPairs()).append(", ");
		insert.append("? , '");
		insert.append(driverLocal.getSequenceName()).append("', ");
		insert.append("? , ");
		int isDefined = (driverLocal.isDefined()) ? 1 : 0;
		insert.append(isDefined);
		insert.append(", '");
		insert.append(driverLocal.getTimestamp()).append("', ");
		int isInUse = (driverLocal.isInUse())? 1 : 0;
		insert.append(isInUse);
		if (driverLocal.getHwConsistencyGroupName() == null)
			insert.append(", NULL, ");
		else
		{
			insert.append(", '");
			insert.append(driverLocal.getHwConsistencyGroupName()).append("', ");
		}	
		if (driverLocal.getSecondaryCGName() == null)
			insert.append("NULL, ");
		else
		{
			// the previous value already ends with a separator
			insert.append("'");
			insert.append(driverLocal.getSecondaryCGName()).append("', ");
		}	
		int isNew = (driverLocal.isNew())? 1 : 0;
		insert.append(isNew);

		insert.append(")");

		// Generate the insert statement from the string buffer
		String iStr = insert.toString();

		
		RMLog.log.debug(this, "insertDriver", iStr);

		update(iStr, new Object[] {driverLocal.getDriverName(), driverLocal.getCgInfo(), driverLocal.getSessionName()});
	}
}
