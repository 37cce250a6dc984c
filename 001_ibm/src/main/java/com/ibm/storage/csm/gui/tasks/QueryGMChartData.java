/*
 * Wraps the session manager's Global Mirror history and export queries for chart requests. doWork
 * does nothing, so callers construct the object and call the query methods directly. Each query
 * uses the client from getClient(), prints the stack trace of any CSMException, and returns null
 * in that case. The result should therefore be checked for null before use.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;

import java.util.Map;

public class QueryGMChartData extends Query
{
    private final Map<String, String[]> parms;

    @Override
    public void doWork()
    {
        // nothing to do; the query methods are called directly
    }

    public QueryGMChartData(Map<String, String[]> parms)
    {
        this.parms = parms;
    }

    /**
     * Reads the session, sequence and date range from the request parameter map given to the
     * constructor, under the keys "session", "seq", "start" and "end". It then runs the same query
     * as the overload that takes explicit arguments.
     */
    public ExportHistoryCmdResult getRPOHistory()
    {
        String session       = getArg("session");
        String sequence      = getArg("seq");
        String startDate     = getArg("start");
        String endDate       = getArg("end");

        ExportHistoryCmdResult result = null;

        try
        {
            result = getClient().getSessionMgr().getRPOHistory(session, sequence, startDate, endDate);
        }

        catch (CSMException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public ExportHistoryCmdResult getRPOHistory(String session, String sequence, String startDate, String endDate)
    {
        ExportHistoryCmdResult result = null;

        try
        {
            result = getClient()
                .getSessionMgr()
                .getRPOHistory(session, sequence, startDate, endDate);
        }

        catch (CSMException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same pattern as getRPOHistory, but it fetches the LSS out-of-sync history for the given
     * range.
     */
    public ExportHistoryCmdResult getLSSOOSHistory(String session, String sequence, String startDate, String endDate)
    {
        ExportHistoryCmdResult result = null;

        try
        {
            result = getClient()
                .getSessionMgr()
                .getLSSOOSHistory(session, sequence, startDate, endDate);
        }

        catch (CSMException e)
        {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Fetches the overview list of all sessions; it takes no arguments and does not use the
     * parameter map.
     */
    public SessionList getSessionOverviews()
    {
        SessionList result = null;
        try
        {
            result = getClient()
                .getSessionMgr()
                .getSessionOverviews();
        }
        catch (CSMException e)
        {
            e.printStackTrace();
        }
        return result;
    
    }

    /**
     * Fetches the constraints that apply to exporting RPO data for the named session.
     */
    public CSVExportConstraints exportRPOConstraints(String session)
    {
        CSVExportConstraints result = null;
        try
        {
            result = getClient()
                .getSessionMgr()
                .exportRPOConstraints(session);
        }
        catch (CSMException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up one named value in the stored parameter map through the request handler's shared
     * helper.
     */
    private String getArg(String arg)
    {
        return AbstractRequestHandler.getArg(parms, arg);
    }
}
