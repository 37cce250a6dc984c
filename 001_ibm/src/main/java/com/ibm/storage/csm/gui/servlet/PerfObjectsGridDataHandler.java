/*
 * Serves a grid's POST request for performance objects. The "config" JSON gives a category,
 * metrics, optional object ids, a time domain and a session, and the matching rows are fetched
 * from D3_Performance_RPC. The rows can then be narrowed by a simple "filter" (a pattern on one
 * field) or by an "advFilter" expression; "filter" wins when both are sent. The ids of every
 * surviving row are collected before the list is cut to the requested page, and both are passed to
 * sendResults with the unpaged count.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.svc.gui.logic.D3_Performance_RPC;
import com.ibm.svc.gui.servlets.BaseGridDataHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A customized GetGridDataServet for PerfObjects
 *
 */
public class PerfObjectsGridDataHandler extends BaseGridDataHandler {
    private static final long serialVersionUID = 1L;
    
    protected static String DEFAULT_SORT_FIELD = "name";
    /**
     * Key read from each row, both to keep only the requested objects and to build the id list
     * returned with the results.
     */
    private static final String OBJECT_IDENTIFIER = "id";
    

    @Override
    protected void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Without a "config" parameter nothing is fetched, so an empty list with a total of 0 is
        // sent.
        Map params = request.getParameterMap();
        List<Map< String, Object>> filtered = new ArrayList<Map<String, Object>>();
        if (params.containsKey("config")) {  
            JSONObject config = JSONObject.parse(request.getParameter("config"));
            List<Map< String, Object>> mds = getPerfObjects(config);
            // Short cut if no filtering
            if (!(params.containsKey("filter")) && (!(params.containsKey("advFilter")) || mds == null)) {
                // Reached when no "filter" is sent and either no "advFilter" is sent or there are
                // no rows, so the fetched rows pass through unchanged.
                filtered = mds;
            } else {
                // Check for filter
                String filterJsonString = request.getParameter("filter");
                JSONObject filter = null;
                Method method = null;
                Pattern p = null;
                ArrayList<JSONObject> complexExpr = null;
                if (filterJsonString != null) {
                    filter = JSONObject.parse(filterJsonString);
                    p = getPattern(filter);
                    // A getter is looked up for the filter's field name. When none is returned,
                    // the pattern is matched against the row's "name" value instead.
                    method = getCustomFieldGetter((String) filter.get("fieldName"));
                } else {
                    String advFilterJsonString = request.getParameter("advFilter");
                    if (advFilterJsonString != null) {
                        complexExpr = JSONArray.parse(advFilterJsonString);
                    }
                }

                filtered = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> mdisk : mds) {
                    boolean matches = true;
                    if (p != null) {
                        if (method == null) {
                            matches = p.matcher((String) mdisk.get("name")).matches();
                        } else {
                            matches = isMatching(method, mdisk, p);
                        }
                    } else if (complexExpr != null) {
                        // Reached only when no "filter" parameter was sent, since a parsed
                        // "filter" always sets p first.
                        matches = evalAdvExpr(complexExpr, mdisk);
                    }
                    if (matches) {
                        filtered.add(mdisk);
                    }
                }
            }
        }
        // Ids are taken from the whole filtered list before snipResults, so they cover every match
        // and not only the returned page.
        Object[] ids = getPerfObjectIds(filtered);
        List subset = snipResults(request, filtered);
        sendResults(request, response, filtered.size(), subset, ids); 
    }
    
    private Object[] getPerfObjectIds(List<Map<String, Object>> mdisks){
        List<Object> ids = new ArrayList<Object>();
        // Any exception ends collection early and returns the ids gathered so far, with nothing
        // logged.
        try{
            for(Map<String, Object> mdisk : mdisks){
                ids.add(mdisk.get(OBJECT_IDENTIFIER));
            }
        }catch(Exception e){
            //Sorry, couldn't find objects
        }
        return ids.toArray();
    }

    private List<Map< String, Object>> getPerfObjects(JSONObject config){
        String category = (String) config.get("category");
        JSONArray metrics = (JSONArray) config.get("metrics");
        JSONArray objects = (JSONArray) config.get("objects");
        long[] domain = null;
        Object tmpDomain = config.get("domain");
        String session = (String)config.get("session");
        if(tmpDomain != null){
            // The array starts as {0, 0}. It keeps those values if the domain is not a JSONArray
            // or if its first value is neither Long nor Double.
            domain = new long[2];
            if(tmpDomain instanceof JSONArray){
                Object value0 = ((JSONArray)tmpDomain).get(0);
                // With a single value, the range ends at the current time, e.g. [5000] becomes
                // {5000, now in millis}.
                Object value1 = ((JSONArray)tmpDomain).size() == 2 ? ((JSONArray)tmpDomain).get(1) : Long.valueOf(Calendar.getInstance().getTimeInMillis());
                
                // The front-end may send the domain values as Long or as Double
                if(value0 instanceof Long){
                    domain[0] = (Long)value0;
                    domain[1] = (Long)value1;
                }else if(value0 instanceof Double){
                    Double tmp = (Double)value0;
                    // Double values are rounded to whole milliseconds, e.g. 1234.6 becomes 1235.
                    domain[0] = Math.round(tmp);
                    tmp = ((Number)value1).doubleValue();
                    domain[1] = Math.round(tmp);
                }else{
                    System.out.println("Class of domain[0] from front-end: " +value0.getClass());
                    System.out.println("Class of domain[1] from front-end: " +value1.getClass());
                }
            }
        }
        HashSet<String> objectIDs = new HashSet<String>();
        if (objects != null) {
            for (Object o : objects) {
                String id = (String) o;
                objectIDs.add(id);
            }
        }
        List<Map< String, Object>> perfObjects = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> obj : D3_Performance_RPC.getPerfObjectsForCategory(category, metrics.toArray(), domain, session)) {
            // An empty or absent "objects" list means no restriction. Otherwise, only rows whose
            // "id" is in the set are kept.
            if(objectIDs.size() == 0 || objectIDs.contains(obj.get(OBJECT_IDENTIFIER))){
                perfObjects.add(obj);
            }
        }
        return perfObjects;
    }
}
