/*
 * Serves grid rows of performance objects. It parses a JSON config from the request, fetches
 * objects for its category, metrics, time domain and session, and keeps only the requested object
 * ids. The list can then be narrowed either by a simple pattern filter on one field or by an
 * advanced filter expression. The whole filtered list gives the total count and the id list, while
 * snipResults picks the subset that is sent back with them.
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
 * This is the server side handler that is called to get the Perf Objects data that is needed by the grid.
 */
public class PerfObjectsGridDataHandler extends BaseGridDataHandler {

	private static final long serialVersionUID = 1L;
	protected static String DEFAULT_SORT_FIELD = "name";

	private static final String OBJECT_IDENTIFIER = "id";


	protected void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		Map params = request.getParameterMap();

		//get our object info here
		List<Map<String, Object>> filtered = new ArrayList<Map<String, Object>>();
		// Without a config parameter no objects are fetched, and the response reports zero rows
		// and no ids.
		if (params.containsKey("config")) {

			JSONObject config = JSONObject.parse(request.getParameter("config"));
			//filter
			List<Map<String, Object>> mds = getPerfObjects(config);

			// if no filter, set result to all
			if (!(params.containsKey("filter") ||
					(params.containsKey("advFilter") && (mds != null)))) {
				// Taken when there is no filter parameter, and either no advFilter parameter or no
				// fetched list.
				filtered = mds;
			} else {
				String filterJsonString = request.getParameter("filter");
				JSONObject filter = null;
				Method method = null;
				Pattern p = null;
				JSONArray array = null;

				// A simple filter wins when both filter and advFilter are given; advFilter is read
				// only when filter is absent.
				if (filterJsonString != null) {
					filter = JSONObject.parse(filterJsonString);
					p = getPattern(filter);
					method = getCustomFieldGetter((String) filter.get("fieldName"));
				} else {
					String advFilterJsonString = request.getParameter("advFilter");
					if (advFilterJsonString != null) {
						array = JSONArray.parse(advFilterJsonString);
					}
				}

				//Filter out the mdisks
				filtered = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> mdisk : mds) {
					boolean matches = true;
					//Check this individual mdisk for this filter data
					if (p != null) {
						// With no custom getter for the filter's field name, the pattern is
						// matched against the object's name.
						if (method == null) {
							matches = p.matcher((String) mdisk.get("name")).matches();
						} else {
							matches = isMatching(method, mdisk, p);
						}
					} else if (array != null) {
						matches = evalAdvExpr((ArrayList<Object>) array, mdisk);
					}
					//If it is matching one of the filters, add it
					if (matches) {
						filtered.add(mdisk);
					}
				}
			}
		}

		// Ids come from the full filtered list, not from the returned subset, so they include rows
		// outside the current subset.
		Object[] ids = getPerfObjectIds(filtered);

		List subset = snipResults(request, filtered);

		//Send the results back
		sendResults(request, response, filtered.size(), subset, ids);
	}

	private Object[] getPerfObjectIds(List<Map<String, Object>> mdisks) {
		List<Object> ids = new ArrayList<Object>();

		// Any exception ends the loop, and the ids collected up to that point are still returned.
		try {
			for (Map<String, Object> mdisk : mdisks) {
				ids.add(mdisk.get(OBJECT_IDENTIFIER));
			}
		}
		catch (Exception e) {
		}

		return ids.toArray();
	}

	private List<Map<String, Object>> getPerfObjects(JSONObject config) {

		// get info
		String category = (String) config.get("category");
		JSONArray metrics = (JSONArray) config.get("metrics");
		JSONArray objects = (JSONArray) config.get("objects");

		long[] domain = null;
		 
        Object tmpDomain = config.get("domain");
        String session = (String) config.get("session");

       	// When config has no domain, null is passed on as the domain.
       	if(tmpDomain != null) {
        	
	        	domain = new long[2];
	        	
	        	if(tmpDomain instanceof JSONArray) {
	        		Object value0 = ((JSONArray)tmpDomain).get(0);
	        		// A one-element domain uses the current time as its end, so [1000] becomes
	        		// {1000, now}.
	        		Object value1 = ((JSONArray)tmpDomain).size() == 2 ? ((JSONArray)tmpDomain).get(1) : Long.valueOf(Calendar.getInstance().getTimeInMillis());
	        		if(value0 instanceof Long) {
	        			domain[0] = (Long)value0;
	            		domain[1] = (Long)value1;
	        		} 
	        		else if(value0 instanceof Double) {
	            		Double tmp = (Double)value0;
	            		// Fractional values are rounded to the nearest millisecond, so [1000.6,
	            		// 2000.4] becomes {1001, 2000}.
	            		domain[0] = Math.round(tmp);
	            		tmp = ((Number)value1).doubleValue();
	            		domain[1] = Math.round(tmp);
	        		}
	        		else {
	        			// If the first value is neither Long nor Double, or the domain is not a
	        			// JSONArray, both bounds stay 0.
	        			System.out.println("Class of domain[0] from front-end: " + value0.getClass());
	        			System.out.println("Class of domain[1] from front-end: " + value1.getClass());	        			
	        		}
	        		
	        	}

        }

		// convert objects array to Collection for later filtering
		HashSet<String> objectIDs = new HashSet<String>();

		if (objects != null) {
			for (Object o : objects) {
				String id = (String) o;
				objectIDs.add(id);
			}
		}

		//get objects
		List<Map<String, Object>> perfObjects = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> obj : D3_Performance_RPC.getPerfObjectsForCategory(category, metrics.toArray(), domain, session)) {
			// An empty or missing objects list keeps every object of the category; ["a", "b"]
			// keeps only objects whose id is "a" or "b".
			if (objectIDs.size() == 0 || objectIDs.contains(obj.get("id"))) {
				perfObjects.add(obj);
			}
		}

		return perfObjects;

	}
}
