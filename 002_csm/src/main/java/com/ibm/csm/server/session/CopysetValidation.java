package com.ibm.csm.server.session;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.security.CSMAccessController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CopysetValidation
{
	protected static String className = "CopysetValidation";

	
	public static String NO_SESSION_SPECIFIED = "NO_SESSION_SPECIFIED";
	
	public CopysetValidation()
	{
	}

	
	/***************************************************************************
	 * getESSBoxString 
	 * 
	 * algorithm to extract the two ess box components from a standard uid
	 * and return them as a string that can be tested for equality.  This can
	 * be used by high level validation routines and or lower level percolation
	 * logic that wants to triangulate using the box.  uids are expected to be:
	 * <type>:<obox>:<socn>:<serial>.
	 * 
	 * @param id - string representation of unique identifier
	 * 
	 * @return string in a canonical form for "box" essbox.  null if id not
	 *         parsable as unique identifier.
	 **************************************************************************/
	public String getESSBoxString(String id)
	{
		// Returns the text between the first and second colon, e.g. "T:B:S:N" gives "B". An id
		// with fewer than two colons gives null.
		int s = id.indexOf(':');
		if (s == -1)
			return null;
		int e = id.indexOf(':', s+1);
		if (e == -1)
			return null;
		return id.substring(s+1, e);
	}
	

	//validation for MGM type
	
	
	/***************************************************************************
	 * validateMGM 
	 * 
	 * Validate that the source and target of the H1-H2 sequence are not on
	 * the same box.
	 * 
	 * @param cr - Copy Rules for the current sequence
	 * @param elements - List of potential list of elements making up the sequence.
	 *             
	 * @return true indicates valid, false is invalid setup.
	 **************************************************************************/
	public final boolean validateMGM(CopyRules cr, List<Element> elements)
	{
		boolean ret = true;

		if (cr.getType().equals("MGM"))
		{			
			String [] ids = new String[elements.size()];
			for (int i = 0; i < elements.size(); i++)
			{
				Element e = elements.get(i);
				ids[i] = e.getElementID();
			}
			ret = validateMGM(cr, ids);						
		}
		
		return ret;
	}
	
	/***************************************************************************
	 * validateMGM 
	 *
	 * Main validation routine.
	 *   
	 * @param cr - Copy Rules for the current sequence
	 * @param ids - List of potential list of element ids making up the sequence.
	 *             
	 * @return true indicates valid, false is invalid setup.
	 **************************************************************************/
	public final boolean validateMGM(CopyRules cr, String [] ids)
	{
		boolean ret = true;

		if (cr.getType().equals("MGM"))
		{
			// The box check runs only when this setting is false. If the setting is absent, the
			// default true accepts any placement.
			if (CSMConfiguration.get("hw.ess.mgm.ignoreH1H2Restriction", true))
			{
				return true;
			}
			
			Sequence seqh1h2 = cr.getSequence("H1-H2");
			// Source and target are positions into ids, so ids must follow the order of the copy
			// rules' roles. Equal box strings mean both volumes sit on one box, which is rejected.
			if (getESSBoxString(ids[seqh1h2.getSource()]).equals(getESSBoxString(ids[seqh1h2.getTarget()])))
				ret = false;
		}
		
		return ret;			
		
		
	}


	/***************************************************************************
	 * validateSessionsAndPermissions Method
	 *    Checks the session names and permissions.
	 *    
	 *    The valid combinations are:
	 *       Not already in any session.
	 *       Already in another session and the user has the addCopySet
	 *             permission for that session.
	 * 
	 * @param cs              - the CopySet containing elements that need validated.
	 * @param elementSessionMap - Map of the elements IDs mapped to associated session names.
	 *                    For each elementID in the copyset, the map should have the list of
	 *                    sessions that the element is already in.
	 * @param sessionName - the session to which this CopySet will be added.
	 * 
	 * @return AddResults - a collection of results and the isError value
	 */
	public AddResults validateSessionsAndPermissions ( CopySet cs, Map<String,ArrayList<String>> elementSessionMap, String sessionName )
	{
		ECLog.log.entry(className, "validateSessionsAndPermissions");
		ArrayList<CmdResult> results 	= new ArrayList<CmdResult>();
		CmdResult res = null;
		boolean isError = false;

		List<Element> csVols = cs.getElements ();
		ArrayList<String> sessionsChecked = new ArrayList<String>();
		
		for ( int i = 0; i < csVols.size(); i++ )
		{
			Element elem = csVols.get(i);
			String eid = elem.getElementID();			
			// Every element id in the copy set needs an entry in the map, even an empty list. An
			// element in no session adds no results.
			ArrayList<String> sessions = elementSessionMap.get(eid);	
			
			for(int j = 0; j < sessions.size(); j++)
			{
				String s = sessions.get(j);
				
				// Being already in the target session is always an error, whatever the
				// permissions, and no permission check is made for it.
				if(sessionName.equals(s))
					{
					//already in this session
					ECLog.log.trace(className, "validateSessionsAndPermissions", "Already in this session: "+ eid);
					
					res = new CmdResult ("IWNE9407E", new String [] { eid });
					isError = true;
					results.add ( res );
					}
				else
					{
					//already in a different session, must have permission
					res = new CmdResult ("IWNE9429W", new String [] { eid, s });
					results.add ( res );
					ECLog.log.trace(className, "validateSessionsAndPermissions", "warn: " + eid + " is already in " + s);

					//ensure we only do ONE permission check per session
					if(!sessionsChecked.contains(s))
					{											
					    try 
					    {
					    	// Recorded before the check so that a denied session is neither
					    	// checked nor reported again.
					    	sessionsChecked.add(s);
							CSMAccessController.checkPermission ( new SessionPermission ( s, "addCopySet" ) );
					    }
					    catch ( CSMSecurityException e ) 
					    {
					    	res = new CmdResult ("IWNE9430E", new String [] { s, eid });
							isError = true;
							results.add ( res );
							ECLog.log.trace(className, "validateSessionsAndPermissions", "error: " + eid + "is already in " + s+"-User permission error");
					    }
					}
				}
			}
		}

		ECLog.log.exit(className, "validateSessionsAndPermissions", "isError="+isError);
		
		return new AddResults ( results, isError );
	}

	
	/***************************************************************************
	 * validateSiteLocations Method
	 *   
	 *   Uses the array of integer Collections to validate site+location matches
	 *   in this CopySet.
	 *   
	 *   For each Collection, in the array, match the location to the site location for
	 *   each element.  Report an error if no match is found.
	 *   
	 * @param cs                 - the CopySet containing Elements to check
	 * @param siteLocations[]    - array of collections of location ID numbers, one array element for each site
	 * @return AddResults - a collection of results and the isError value
	 */
	public AddResults validateSiteLocations ( CopySet cs, Collection [] siteLocations )
	{
		ECLog.log.entry(className, "validateSiteLocations");
		ArrayList<CmdResult> results 	= new ArrayList<CmdResult>();
		CmdResult   res      = null;
		boolean isError               = false;

		List<Element> elems = cs.getElements ();
		
		boolean locationMatch = false;
		
		for ( int i = 0; i < elems.size(); i++ )
		{
			// siteLocations is indexed by element position. A null entry skips the element
			// entirely, while a non-null entry, even an empty one, still costs a database lookup.
			if ( siteLocations [ i ] != null )
			{
				Element elem = elems.get(i);			
				
				// Look up the element's site location, this is the only place in CopysetValidation that uses the location info
				SiteLocation elementLocation = findSiteLocationForElement ( elem );
				int elemSiteLocationID = elementLocation.getSitelocationID ();
				String elemSiteLocationName = elementLocation.getSiteName ();
				
				ECLog.log.trace(className, "validateSiteLocations", ""+elem.toString()+" => "+elemSiteLocationID);

				locationMatch = false;
				Iterator<Integer> iter = siteLocations[i].iterator();
				
				  while(iter.hasNext())
				  {
					  Integer lnum = iter.next();
					ECLog.log.trace(className, "validateSiteLocations", "Checking "+elemSiteLocationID+"="+lnum.intValue()+"?");
					if(elemSiteLocationID == lnum.intValue())
					{
						locationMatch = true;
						break;
					}
				  }
				  
				  // Check if allowed locations are configured for this site, if not then we can assume successful
				  // i.e only do validation if there is at least one allowed location.
				  if(siteLocations[i].size() > 0)
				  {
					  // location specified for site
					  
					  if(elemSiteLocationID == 0)
					  {
						  	// Id 0 is the "None" location, which is also what a failed lookup
						  	// produces. It only raises a warning, and the mismatch check is
						  	// skipped for that element.
						  	res = new CmdResult ("IWNE9427W", new String [] { elem.getElementID() , Integer.toString(i) });
							results.add ( res );
							ECLog.log.trace(className, "validateSiteLocations", "WARNING: location specified for site but no location specified for "+elem.getElementID());
						  continue;
					  }
					  
					  if(!locationMatch)
					  {
						res = new CmdResult ("IWNE9428E", new String [] { elemSiteLocationName , elem.getElementID(), Integer.toString(i) });
						// The loop carries on after a mismatch, so every element is reported in
						// one pass.
						isError = true;
						results.add ( res );
						ECLog.log.exit(className, "validateSiteLocations", "ERROR: site location mismatch: "+elem.getElementID() + " location = "+elemSiteLocationID+" not valid for site");
					  }
				  }
				  
					
			}
		}

		ECLog.log.exit(className, "validateSiteLocations", "Normal exit");
		return new AddResults ( results, isError );
	}
	
	
	/***************************************************************************
	 * findSiteLocationForElement Method
	 *   
	 *   Get SiteLocation from the database.  Returns a "None" location (id 0)
	 *   if no location is found.
	 *
	 * @param e
	 *
	 * @return SiteLocation for element e
	 **************************************************************************/
	protected SiteLocation findSiteLocationForElement ( Element e )
	{
		ECDBCmdHandler db = new ECDBCmdHandler ();
		
		SiteLocation sl = null;
		
		try 
		{
			// A database failure is treated like a missing location, so the caller sees id 0 and
			// only a warning.
			sl = db.findSiteLocation ( e );
		}
		catch ( CSMDBException sme ) 
		{
		}
		finally 
		{
			try {
				// Closed in finally so the handler is released on both paths. A failure to close
				// is ignored.
				db.close ();
			} 
			catch ( CSMDBException e1 ) 
			{
			}
		}
		
		if ( sl == null )
		{
			sl = new SiteLocation ( 0, "None" );
		}
		
		return sl;
	}

	/***************************************************************************
	 * validateHardware method
	 *     Checks the hardware types for the sequences.
	 * 
	 *      This validation is to ensure that hardware is supported:
	 *        
	 *        IF (hwtype is NULL?) THEN (ERROR)
	 *        END
	 *        
	 *        IF (hwtype is valid for its role? no => error)
	 *        END
	 *        
	 *        IF (hyperswap session AND any hwtype is SVC) THEN
	 *          ERROR
	 *        END
	 *            
	 *      The hw - role matching map is calculated at initialization time. It is valid
	 *      for a particular set of copy rules type.  
	 *        
	 * @param cr     - the copy rules of the session which hardware types are
	 *                 validated against.
	 *                 
	 * @param hwType - the hw type of the copyset.  This is a positional array
	 *                 of hw types.  The hw type name must match the postional
	 *                 name required by the sessions copy rules.
	 *                 
	 * @return a command result object that represents OK and a string explanation
	 *         for error conditions.
	 */
	public CmdResult validateHardware ( CopyRules cr, String [] hwType )
	{	
		// hwType is positional: entry i is checked against the supported set for role i. It must
		// therefore have at least as many entries as there are roles.
		if(hwType == null || cr == null )
			{
			return new CmdResult("IWNE9419E", new String[] {});
			}
		
		HashMap<String,HashSet<String>> hwMaps = cr.getSupportedHWMaps();
		String [] r = cr.getRoles();
		
		if(hwMaps == null || r == null || r.length == 0)
			{
			return new CmdResult("IWNE9405E", new String[] {});
			}

		// Returns on the first failing role, so later roles are not reported.
		for(int i=0;i<r.length;i++)
		{			
			//no hardcopy type specified. this is invalid.
			if(hwType[i] == null)
			{
				return new CmdResult("IWNE9419E", new String[] {});
			}
			
			// A role missing from the map rejects any type for that role. Names are compared
			// exactly, so the map must hold the normalised names that getHWTypeOfElement produces.
			HashSet<String> hs = hwMaps.get(r[i]);
			
			//element i does not have allowed hw type for its role
			if(hs == null || hs.contains(hwType[i]) == false)
				return new CmdResult("IWNE9417E", new String[] { hwType[i], r[i] });		
		}
		
		//SVC hardware is rejected in a HyperSwap session
		if ( isHyperswapSession ( cr ) )
		{
			// Runs only after every role has passed. It scans every entry of hwType, not just
			// those covered by roles.
			for(int i = 0; i<hwType.length; i++)
			{
				if(SVCUtils.isSVCDeviceType(hwType[i]))
				{
					return new CmdResult("IWNE9444E", new String[] {});
				}
			}
		}
		
		return new CmdResult("IWNE9440I", new String[] {});
	}

	/***************************************************************************
	 * isHyperswapSession method
	 *     If cr is MT_MM_MM, check its three pair hyperswap options.  In all
	 *     cases check the general hyperswap option.  If return true, this is
	 *     hyperswap.
	 *        
	 *********************************************************/
	protected boolean isHyperswapSession(CopyRules cr)
	{
		Hashtable<String, Options> optionsHash = cr.getOptions();
		
		// Only MT_MM_MM rules carry the per-pair options. The general "HYPERSWAP" option is
		// checked for every rule type, and any one option being set is enough.
		if ( cr instanceof MT_MM_MMRules )
		{
			HyperswapOptions oH1H2 =  (HyperswapOptions) optionsHash.get("HYPERSWAPH1-H2");
			
			if ( oH1H2 != null && oH1H2.isSet() )
			{
				return true;
			}
			
			HyperswapOptions oH1H3 =  (HyperswapOptions) optionsHash.get("HYPERSWAPH1-H3");
			
			if ( oH1H3 != null && oH1H3.isSet() )
			{
				return true;
			}
			
			HyperswapOptions oH2H3 =  (HyperswapOptions) optionsHash.get("HYPERSWAPH2-H3");
				
			if ( oH2H3 != null && oH2H3.isSet() )
			{
				return true;
			}
		}

		HyperswapOptions o =  (HyperswapOptions) optionsHash.get("HYPERSWAP");
		
		if ( o != null && o.isSet() )
		{
			return true;
		}

		return false;
	}
	
	public CmdResult validateHardware ( CopyRules cr, CopySet cs ) 
	{
		// The placeholder session name only shows up in the count-mismatch message.
		return validateHardware ( cr, cs, NO_SESSION_SPECIFIED );
	}

	public CmdResult validateHardware ( CopyRules cr, CopySet cs, String sessionName )
	{
		ECLog.log.entry(className, "validateHardware");

		if ( cs == null || cr == null  )
		{
			/*
			 * But how did we get here?
			 */
			return new CmdResult("IWNE9419E", new String[] {});
		}
		
		List<Element> elems = cs.getElements();

		if ( elems == null )
		{
			return new CmdResult("IWNE9419E", new String[] {});
		}

		// Counted first so that the positional type array lines up with the roles before any types
		// are derived.
		if ( elems.size () != cr.getNumVolumes() )
			return new CmdResult("IWNR1073E", new String[] { 
					cs.getCopySetID(),
					sessionName,
					Integer.toString ( elems.size () ),
					Integer.toString ( cr.getNumVolumes () ) });

		/*
		 *  
		 *   IF (hwtype is NULL?) THEN (ERROR)
		 *   
		 *   
		 *   FOR (role2-role1)  
		 *     IF (hw[role1] not  in supported map for role2) THEN
		 *       ERROR
		 *     END
		 *   END
		 *   return OK
		 */ 

		String [] hwType = new String [ elems.size () ];
		
		Iterator<Element> iter = elems.iterator();

		int ind = 0;
		
		while(iter.hasNext())
		{
			Element e =iter.next();
			
			ECLog.log.trace(className, "validateHardware", "hardware role " + ind + " is " + e.getElementID());
			
			// Stops at the first element whose type cannot be derived instead of checking the
			// rest.
			hwType [ ind ]  = getHWTypeOfElement ( e.getElementID() );

			

			// If translation fails, then no storage-type found.  So, reject. 
			// An alternate solution would be to ignore (continue, and keep going on the processing).
			// This seemed more robust, plus easier to fix.
			if(hwType[ind] == null)
			{
				return new CmdResult("IWNE9419E", new String[] {});
			}
			else
			{
				ECLog.log.trace(className, "validateHardware", "hardware type " + ind + " is " + hwType[ind]);
			}
			
			ind++;
		}
		
		return validateHardware(cr, hwType);
		
	}

	/*****************************************************
	 * getHWTypeOfElement 
	 * 
	 * Returns null if type can't be discerned.  
	 * 
	 */
	protected String getHWTypeOfElement(String id)
	{ 
		try{
			//trouble if not of form xxxx: ...
			String hw =  id.substring(0, id.indexOf(':'));
			
			// All SVC variants collapse to the default SVC type, and XIV system types collapse to
			// one constant. The supported maps therefore need one entry for each family.
			if(SVCUtils.isSVCDeviceType(hw))
				hw = SVCUtils.getDefaultSVCType();
			
			if ( XIVUtils.isXIVStorageSystemType ( hw ) ) 
				hw = XIVECConstants.deviceTypeConstant(); 
				
			return hw;
		}
		catch(Throwable t)
		{
		    // If the hardware type can't be getting, flag this
			// as the exception.
			return null;
		}
	}
	

	
	
}
