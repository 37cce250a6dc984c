/*
 * Builds the input for the zHyperLink statistics query action, and turns that action's RSCT
 * response into an NI statistic result. The input comes from
 * toQueryZHyperLinkLinkStatisticsAction. The response goes to convertQueryAction, which acts only
 * when the action name matches and then hands the responses to the private parser. The parser
 * reads the fields by position from the first structured data of the first response.
 * toSelectStringWithLocationCode builds a filter on the location code attribute. The two remaining
 * interface methods return null, and the only shared state is the static logger.
 */
package com.ibm.storage.ess.ni.agent.common.convert.physical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIZHyperLinkPortLinkStatisticResultImpl;

/**
 * The NIZHyperLinkPortLinkStatisticConverter class provides conversion methods
 * for objects that are part of the 'queryZHyperLinkStatistics' Resource Query Action.
 * 
 */
public class NIZHyperLinkPortLinkStatisticConverter 
	implements NIResourceQueryActionConverter {		

	/** The NILogger instance for the NIZHyperLinkPortLinkStatisticConverter class. */
	private static final Logger logger = NILoggerFactory.getLogger(NIZHyperLinkPortLinkStatisticConverter.class);	 

	/**
	 * Returns a select string to query zHyperLink statistic information identified by location code.
	 * @param locationCode
	 * @return select string
	 */
	public String toSelectStringWithLocationCode(String locationCode) {
		// The quotes are added around the caller's value unchanged, so a location code of U1-P1
		// yields the select string locationCode=="U1-P1".
		StringBuffer strBuff = new StringBuffer();
	
		strBuff.append(Constants.Attr.Z_HYPER_LINK_LOCATION_CODE);
		strBuff.append("==\"");
		strBuff.append(locationCode);
		strBuff.append("\"");
		
		return strBuff.toString();
	}

	/**
	 * @see com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter
	 */
	public String toSelectString(NIResourceID resourceID) throws NIServerException {
		// Always returns null, so no select string can be built from a resource ID; callers must
		// filter by location code instead.
		return null;
	}

	/**
	 * @see com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter
	 */
	public NIResult convertQueryAction(String actionName, McActionRsp[] actRsps, NIESSID id) throws NIServerException
	{
		// Stays null unless the action name matches, so any other action name makes this method
		// return null rather than throw.
		NIZHyperLinkPortLinkStatisticResult qryResult = null;
		
		// Convert the RSCT McActionRsp[] data to NI results
		if (actionName.equals(Constants.RsrcAct.QUERY_Z_HYPER_LINK_STATISTICS)) {
			qryResult = fromQueryZHyperLinkLinkStatisticsAction(actRsps, id);
		}
		
		return qryResult;		
	}
	
	/**
	 * Creates a CtStructuredData object that can be used as the action parameter input
	 * to the "queryZHyperLinkStatistics" query action.
	 * 
	 * @return CtStructuredData object formatted for the input to the action.
	 */
	public CtStructuredData toQueryZHyperLinkLinkStatisticsAction() {
		// A one-element structured data whose only value is the caller type string; this is the
		// whole parameter list sent with the action.
		CtStructuredData ctSD = new CtStructuredData(new CtDataType[] {
				new CtString(Constants.CallerType.CUSTOMER)
				});
		return ctSD;
	}

	/**
	 * Converts the McActionRsp[] parameter into a NIZHyperLinkPortLinkStatisticResult object, if possible 
	 * @param rsps
	 * @return NIZHyperLinkPortLinkStatisticResult 
	 * @throws NIServerException 
	 */
	private NIZHyperLinkPortLinkStatisticResult fromQueryZHyperLinkLinkStatisticsAction(McActionRsp[] rsps, NIESSID id) throws NIServerException
	{
		// Nothing below assigns nilev, so every result from this parser carries 0 here.
		long nilev = 0;
		
		// These defaults of 0 and null are what the result gets for any field whose position is at
		// or beyond the element count, for example every field from position 5 on when only five
		// elements arrive.
		int zHyperLinkSpeed = 0;
		int zHyperLinkWidth = 0;
		int zHyperLinkStatus = 0;
		int zHyperLinkBadTlpCount = 0;
		int zHyperLinkBadDlpCount = 0;
		int overSubscriptionStatus = 0;
		
		String locationCode = null;
		String[] zHyperLinkPortReceiveErrorCounts = null;
		String[] zHyperLinkreceiveOpticalPowers = null;		
		String statisticsTimestamp = null;
		String localLinkId = null;
		String remoteLinkId = null;
		String localLinkWwnn = null;
		String remoteLinkWwnn = null;		
		
		int[] laneIds = null;
		
		// Only the first response and its first structured data are read, and any others are
		// ignored; an empty response array fails here with an index exception.
		CtStructuredData ctSD = rsps[0].getData()[0];
		// Values are matched by position, not by attribute name, so the response must list its
		// fields in the order of the cases below.
		int iSDs = ctSD.getElementCount();

		// Each element position in the structured data maps to one statistic value.
		for (int i=0; i<iSDs; i++) 
		{
			CtDataType ctVal = null;
			
			// A failure reading one element is logged with its index and rethrown as
			// NIServerException code 1, so no partial result is returned.
			try {
				ctVal = ctSD.getData(i);
			} catch (Exception e) {
				logger.error("Caught exception from CtStructuredData.getData(int) on element "
							+ i + ".");
				logger.throwable(e);
				throw new NIServerException (1,
					"Caught exception from CtStructuredData.getData(int) on element "
						+ i + ".");
			}
			
			switch (i)
			{
				case 0: {						
					locationCode = NIfromMcConverter.toString(ctVal);	
					break;
				}
				case 1: {
					zHyperLinkSpeed = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 2: {
					zHyperLinkWidth = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 3: {
					zHyperLinkStatus = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 4: {
					zHyperLinkBadTlpCount = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 5: {
					zHyperLinkBadDlpCount = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 6: {
					// Positions 6, 7 and 9 are cast to CtArray, so a non-array value there raises
					// a ClassCastException that this method does not wrap.
					zHyperLinkreceiveOpticalPowers = NIfromMcConverter.toStringArray((CtArray)ctVal);
					break;
				}
				case 7: {
					zHyperLinkPortReceiveErrorCounts = NIfromMcConverter.toStringArray((CtArray)ctVal);					
					break;
				}				
				case 8: {						
					statisticsTimestamp = NIfromMcConverter.toString(ctVal);	
					break;
				}
				case 9: {						
					laneIds = NIfromMcConverter.toIntegerArray((CtArray)ctVal);	
					break;
				}	
				case 10: {
					overSubscriptionStatus = NIfromMcConverter.toInteger(ctVal);
					break;
				}
				case 11: {						
					localLinkId = NIfromMcConverter.toString(ctVal);	
					break;
				}
				case 12: {						
					remoteLinkId = NIfromMcConverter.toString(ctVal);	
					break;
				}
				case 13: {						
					localLinkWwnn = NIfromMcConverter.toString(ctVal);	
					break;
				}
				case 14: {						
					remoteLinkWwnn = NIfromMcConverter.toString(ctVal);	
					break;
				}								
			}
		}
		
		// The result is always marked true, and the error counts from position 7 are passed before
		// the optical powers from position 6, in the order the constructor takes them.
		return new NIZHyperLinkPortLinkStatisticResultImpl(true, nilev, locationCode,
				zHyperLinkSpeed, zHyperLinkWidth, zHyperLinkStatus, 
				zHyperLinkBadTlpCount, zHyperLinkBadDlpCount, 
				zHyperLinkPortReceiveErrorCounts, zHyperLinkreceiveOpticalPowers, statisticsTimestamp, 
				laneIds, overSubscriptionStatus, localLinkId, remoteLinkId, localLinkWwnn, remoteLinkWwnn);
	}

	/**
	 * @see com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter
	 */
	public NIResource toResource(McAttribute[] rsrcAttrs) throws NIServerException {
		// Always returns null; this converter builds no resource from attributes.
		return null;
	}
	
	/**
	 * The NIZHyperLinkPortLinkStatisticConverter.Constants interface provides the constants used
	 * within the NIZHyperLinkPortLinkStatisticConverter class. 
	 */
	public interface Constants	{
		
		String CLASS_NAME = "IBM.EssIOBaySlot";
		
		/**
		 * Contains constant values associated with resource query actions.
		 */
		interface RsrcAct {
			
			// queryAction names
			String QUERY_Z_HYPER_LINK_STATISTICS = "queryZHyperLinkStatistics";
	
		}
		
		/**
		 *  Contains attribute name constants.
		 */
		interface Attr	{
			
			// Attribute names		
			String Z_HYPER_LINK_LOCATION_CODE = "locationCode";
			String Z_HYPER_LINK_Speed = "zHyperLinkSpeed";
			String Z_HYPER_LINK_WIDTH = "zHyperLinkWidth";
			String Z_HYPER_LINK_STATUS = "zHyperLinkStatus";
			String Z_HYPER_LINK_BAD_TLP_COUNT = "zHyperLinkBadTLPCount";
			String Z_HYPER_LINK_BAD_DLP_COUNT = "zHyperLinkBadDLPCount";
			String Z_HYPER_LINK_PORT_RECEIVE_ERROR_COUNT = "zHyperLinkPortReceiveErrorCount";		
			String Z_HYPER_LINK_RECEIVE_OPTICAL_POWER = "zHyperLinkReceiverOpticalPower";
			String Z_HYPER_LINK_TRANSMITTER_OPTICAL_POWER = "zHyperLinkTransmitterOpticalPower";
			String Z_HYPER_LINK_STATISTICS_TIME_STAMP = "zHyperLinkStatisticsTimestamp";
			String Z_HYPER_LINK_LANE_ID = "zHyperLinkLaneId";
			String Z_HYPER_LINK_OVERSUBSCRIPTION_STATUS = "zHyperLinkOverSubscriptionStatus";	
			String Z_HYPER_LINK_LOCAL_LINK_ID = "localLinkId";
			String Z_HYPER_LINK_REMOTE_LINK_ID = "remoteLinkId";
			String Z_HYPER_LINK_LOCAL_LINK_Wwnn = "localLinkWwnn";	
			String Z_HYPER_LINK_REMOTE_LINK_Wwnn = "remoteLinkWwnn";	
		}
		
		/**
		 *  Contains constants associated with resource query actions parameter.
		 */
		interface CallerType	{
			
			/**
			 * Sent as the sole action parameter by toQueryZHyperLinkLinkStatisticsAction.
			 */
			String CUSTOMER = "customer";	
		}			
	}	
}
