/*
 * Serves a filtered, sorted list of generated MDiskBean rows to a grid. handlePost reads the
 * shared rows from getMDisks, keeps those that match a "filter" pattern or an "advFilter"
 * expression array, and sorts them by the "sort" parameter or by "name". It then passes the full
 * filtered count and the subset chosen by snipResults to sendResults. Row ids are gathered and
 * sent only when the request carries modified=true; otherwise null goes in their place. The row
 * list is created once, under the class lock, and shared by every request.
 */
package com.ibm.svc.gui.servlets;

import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sample.MDiskBean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerGridxDataHandler extends BaseGridDataHandler {

    private static final long serialVersionUID = 1L;
    /**
     * Rows shared by all instances. Every read and write goes through getMDisks while it holds the
     * class lock.
     */
    private static List<MDiskBean> mdisks = null;
    protected static String DEFAULT_SORT_FIELD = "name";
    private final static String OBJECT_IDENTIFIER = "id";

    public ServerGridxDataHandler() {
        super();
        dataClass = MDiskBean.class;
    }



    @Override
    protected void handlePost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        List<MDiskBean> mds = getMDisks();

        List<MDiskBean> filtered ;
        Map<String, String []> params = request.getParameterMap();
        // With neither "filter" nor "advFilter", the filter block is skipped and all rows are
        // copied unfiltered.
        if (params.containsKey("filter")
                || (params.containsKey("advFilter") && (mds != null))) {
            String filterJsonString = request.getParameter("filter");
            JSONObject filter = null;
            Method method = null;
            Pattern p  = null;
            ArrayList<JSONObject> complexExpr =  null;
            // When both parameters are sent, "filter" takes precedence. A null getter for its
            // fieldName makes the loop test name and description instead.
            if (filterJsonString != null) {
                filter = JSONObject.parse(filterJsonString);
                p = getPattern(filter);
                method = getCustomFieldGetter((String)filter.get("fieldName"));
            } else {
                String advFilterJsonString = request.getParameter("advFilter");
                if (advFilterJsonString != null) {
                   complexExpr = JSONArray.parse(advFilterJsonString);
                }
            }
            filtered = new ArrayList<MDiskBean>();
            for (MDiskBean  mdisk : mds) {
                // Stays true when neither a pattern nor an expression was parsed, so every row
                // then passes.
                boolean matches = true;
                //Some simple filter set filter pattern
                if (p != null) {
                    //perform global filter at first
                    if (method == null) {
                        // matches() needs a full-string match, so a row passes only if its whole
                        // name or whole description fits the pattern.
                        matches = p.matcher(mdisk.getName()).matches();
                        matches = matches || p.matcher(mdisk.getDescription()).matches();
                    } else {
                        matches = isMatching(method, mdisk, p);
                    }
                } else { // Advanced filter complex criteria
                    if (complexExpr != null) {
                         matches = evalAdvExpr(complexExpr, mdisk);
                    }
                }

                if (matches) {
                    filtered.add(mdisk);
                }
            }
        } else {
            // Copied so that sorting does not reorder the cached list.
            filtered = new ArrayList<MDiskBean>(mds);
        }
        String sortString = (params.containsKey("sort"))? request.getParameter("sort"): DEFAULT_SORT_FIELD;
        sortList (filtered, sortString);

        // Ids stay null unless "modified" is exactly "true"; any other value, or no value, sends
        // null.
        Object ids[] = null;
        String modified = request.getParameter("modified");
        if ("true".equals(modified))
        {
            // Built from all filtered rows, before snipResults narrows the list.
            ids = getMDiskIds(filtered);
        }
        List<?> subset = snipResults(request, filtered);
        sendResults (request, response, filtered.size(), subset, ids);
    }


    /**
     * Get the ids field for list of mdisks
     */
    private Object[] getMDiskIds (List<MDiskBean> mdisks) {
        List<Object> ids = new ArrayList<Object>();
        Method getIDMethod = BeanUtils.getPropertyGetter(dataClass, OBJECT_IDENTIFIER);
        try {
            for (MDiskBean mdisk: mdisks) {
                // Any exception stops collecting, and the partial list gathered so far is
                // returned.
                ids.add(getIDMethod.invoke(mdisk));
            }
        }
        catch ( Exception e){
            //ignore errors
        }
        return ids.toArray();
    }


    private int randomInt (int max) {
        // Yields 0 to max-1 because Math.random never reaches 1. For example, max 4 with a draw of
        // 0.8 gives 3.
        return (int)Math.floor (Math.random() * max);
    }

    private List<MDiskBean> getMDisks () {
        // The class lock makes concurrent first callers wait until the single list is complete,
        // because the field is assigned before it is filled.
        synchronized (ServerGridxDataHandler.class) {
        if (mdisks == null) {
            MDiskBean.Status [] statuses = MDiskBean.Status.values();
            MDiskBean.Mode [] modes = MDiskBean.Mode.values();
            mdisks = new ArrayList<MDiskBean>();
            for (int i=0; i<10000; i++) {
                MDiskBean bean;
                // Ids and names run from mdisk0 to mdisk9999. The seventh argument is empty about
                // half the time, otherwise "Description " followed by 0 to 499.
                bean = new MDiskBean (
                        i,
                        "mdisk" + i,
                        (long)randomInt(1000000),
                        Math.random() > 0.5,
                        statuses[randomInt(statuses.length)],
                        modes[randomInt(modes.length)],
                        (Math.random() > 0.5 ? "" : "Description " + randomInt(500)),
                        "detailedValue"
                );
                mdisks.add(bean);
            }
        }
        return mdisks;
        }
    }

}
