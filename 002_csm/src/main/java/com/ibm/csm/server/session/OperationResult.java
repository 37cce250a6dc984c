package com.ibm.csm.server.session;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Use this helper class to hold multiple command results (CmdResult). You can use the helper methods to quickly determine
 * if any failures occurred, or to retreive error messages, etc.
 * 
 */
public class OperationResult {
	/**
	 * Results keep the order they were added in; null entries are not stored here.
	 */
	private Collection<CmdResult> results = new ArrayList<CmdResult>();	
	private Collection<String> sessionNames = new ArrayList<String>();
	private boolean manuallyForcedError=false;
	private enum ERR_TYPE {Success, Warning, Error};
	
	public OperationResult(String sessionName) {
		setSessionNames(sessionName);
	}
	
	public OperationResult(Collection<CmdResult> allResults, String[] sessionNames) {
		addResults(allResults);
		setSessionNames(sessionNames);
	}
	
	public Collection<CmdResult> getResults() {
		//TODO decide if this is actually a good idea to return unmodifiable collection
		return Collections.unmodifiableCollection(results);
	}
	
	public CmdResult[] getResultsAsArray() {
		return results.toArray(new CmdResult[0]);		
	}
	
	public boolean isError() {
		return findResultType() == ERR_TYPE.Error;
	}
	
	/**
	 * Sticky: nothing clears this flag, so isError stays true even if every result succeeded.
	 */
	public void setError(){
		manuallyForcedError=true;
	}
	
	public boolean isWarning() {
		return findResultType() == ERR_TYPE.Warning;
	}
	
	public boolean isSuccess() {
		// A warning still counts as success, so isSuccess and isWarning can both be true.
		return findResultType() == ERR_TYPE.Success || findResultType() == ERR_TYPE.Warning;
	}
	
	/**
	 * Ranking: a forced error wins, then any type-2 result gives Error, else any type-1 gives
	 * Warning. Other types are ignored, and no results gives Success.
	 */
	private ERR_TYPE findResultType() {
		ERR_TYPE rc = ERR_TYPE.Success;
		boolean warning = false;
		boolean error = false;
		if (manuallyForcedError)
			return ERR_TYPE.Error;
		
		for (CmdResult result : results) {
			switch (result.getResultType()) {
				case CmdResult.ERROR : error = true; break;
				case CmdResult.WARNING : warning = true; break;
			}
		}
		
		if (error) {
			rc = ERR_TYPE.Error;
		} else {
			if (warning) {
				rc = ERR_TYPE.Warning;
			}
		}
	
		return rc;
	}
	
	public void addResult(CmdResult result) {
		if (result != null) {
			results.add(result);
		}
	}
	
	public void addResults(Collection<CmdResult> newResults) {
		if (newResults == null) return;
		
		for (CmdResult r : newResults)
			addResult(r);
	}
	
	/**
	 * Add an array of non-null CmdResult to our collection of results.  Also return true if any of the new results were errors.	 
	 */
	public boolean addResults(CmdResult[] newResults) {
		boolean foundErrors = false;
		if (newResults == null) return foundErrors;  //nothing to add, so no errors found
		
		for (CmdResult r : newResults) {
			if (r == null)
				continue;
			// Judged by isSuccessful(), not getResultType(), so this flag may disagree with
			// isError().
			if (!r.isSuccessful())
				foundErrors = true;
			results.add(r);
		}
		
		return foundErrors;
	}
	
	public String getOverallResultTypeAsString() {
	  return findResultType().toString(); 
	}
	
	public String[] getSessionNamesAsArray() {
		return sessionNames.toArray(new String[0]);		
	}
	
	public Collection<String> getSessionNames() {
		return    Collections.unmodifiableCollection(sessionNames);
	}
	
	/**
	 * Appends to the existing names rather than replacing them; null elements inside the array are
	 * still added.
	 */
	public void setSessionNames(String... sessionNames) {
		if (sessionNames == null)
			return;
		
		for (String session : sessionNames)
			this.sessionNames.add(session);
	}
	
    public String getSessionNamesAsString(){
        // Gives null, not an empty string, when no names were set.
        if (sessionNames.isEmpty()) return null;
        
        StringBuilder str = new StringBuilder();
        boolean first=true;
        for (String session : sessionNames){ //concatinate all the session names into one comma-sep'd string
            if (!first)
                str.append(", ");
            else 
                first = false;
                
            str.append(session);
        }
        return str.toString();
    }
}
