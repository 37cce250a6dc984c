/*
 * Serves a two-level grid of generated volumes, each holding up to nine MDiskBean children.
 * handlePost filters with a "filter" pattern or an "advFilter" expression. A volume that matches
 * is kept whole; otherwise it is kept with only its matching children, or dropped if none match.
 * Volumes are then sorted, and each child list is sorted by the same key. Ids are read from the
 * kept volumes, and the count and the subset from snipResults go to sendResults. The volume list
 * is generated once under the class lock, and it is copied per request so that each response gets
 * its own volume objects and child lists.
 */
package com.ibm.svc.gui.servlets;

import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sample.MDiskBean;
import com.ibm.sample.VolumeBean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerTreeGridDataHandler extends BaseGridDataHandler {


    private static final long serialVersionUID = 1L;
    /**
     * Volumes shared by all instances. It is read and written only inside getVolumes while the
     * class lock is held.
     */
    private static List<VolumeBean> vols = null;
    protected static String DEFAULT_SORT_FIELD = "name";
    private final static String OBJECT_IDENTIFIER = "id";

    public ServerTreeGridDataHandler() {
        super();
        dataClass = VolumeBean.class;
    }



    @Override
    protected void handlePost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This local variable shadows the static field of the same name.
        List<VolumeBean> vols = getVolumes();
        List<VolumeBean> filtered;
        Map<String, String []> params = request.getParameterMap();
        // With neither parameter present, the else branch copies every volume unfiltered.
        if (params.containsKey("filter")
                || (params.containsKey("advFilter") && (vols != null))) {
            String filterJsonString = request.getParameter("filter");
            JSONObject filter = null;
            Method method = null;
            Pattern p  = null;
            ArrayList<JSONObject> complexExpr =  null;
            // When both parameters are present, "filter" takes precedence. Without a getter for
            // its fieldName, each row's name and description are tested instead.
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

            filtered = new ArrayList<VolumeBean>();
            for (VolumeBean vol : vols) {
                // Stays true when neither a pattern nor an expression was parsed, so every volume
                // is kept whole and the child pass never runs.
                boolean matches = true;
                if (p != null) {
                    if (method == null) {
                        matches = p.matcher(vol.getName()).matches();
                        matches = matches || p.matcher(vol.getDescription()).matches();
                    } else {
                        matches = isMatching(method, vol, p);
                    }
                } else {
                    if (complexExpr != null) {
                         matches = evalAdvExpr(complexExpr, vol);
                    }
                }

                if (matches) {
                    // A matching volume keeps all its children, even those that would not match.
                    filtered.add(copyVolume(vol));
                } else {
                    // Reached only when the volume itself failed. Each child is tested with the
                    // same pattern or expression.
                    if ( vol.getChildren() != null) {
                        VolumeBean volFiltered = null;
                        for (MDiskBean mdisk: vol.getChildren()) {
                            if (p != null) {
                                if (method == null) {
                                    matches = p.matcher(mdisk.getName()).matches();
                                    matches = matches || p.matcher(mdisk.getDescription()).matches(); 
                                } else {
                                    matches = isMatching(method, mdisk, p);
                                }
                            } else {
                                if (complexExpr != null) {
                                     matches = evalAdvExpr(complexExpr, mdisk);
                                }
                            }
                            if (matches) {
                                // Created on the first matching child only. For example, with
                                // three children of which just the second matches, the result
                                // holds one volume with that one child.
                                if (volFiltered == null) {
                                    volFiltered = new VolumeBean(vol);
                                    volFiltered.children = new ArrayList<MDiskBean>();
                                }
                                volFiltered.children.add(mdisk);
                            }
                        }
                        // A volume with no matching child is left out entirely.
                        if (volFiltered != null) {
                            filtered.add (volFiltered);
                        }
                    }
                }
            }

        } else {
            // Each volume is copied so that sorting the children below never reorders the cached
            // lists.
            filtered = new ArrayList<VolumeBean>();
            for (VolumeBean vol : vols) {
                filtered.add(copyVolume(vol));
            }
        }
        // One key serves both levels, and it defaults to "name".
        String sortString = (params.containsKey("sort"))? request.getParameter("sort"): DEFAULT_SORT_FIELD;
        //sort volumes
        sortList (filtered, sortString);
        //sort children
        for (VolumeBean volumeBean: filtered) {
            if (volumeBean.children != null) {
                // Passes MDiskBean.class because the rows in this list are not of dataClass. A
                // volume with no children keeps a null list.
                sortList (MDiskBean.class, volumeBean.children, sortString);
            }
        }
        // Only top-level volumes contribute ids and count; children are not counted.
        Object ids[] = getVolIds (filtered);
        List<?> subset = snipResults(request, filtered);
        sendResults (request, response, filtered.size(), subset, ids);
    }


    /**
     * Get the ids field for list of volumes
     */
    private Object[] getVolIds (List<VolumeBean> vols) {
        List<Object> ids = new ArrayList<Object>();
        Method getIDMethod = BeanUtils.getPropertyGetter(dataClass, OBJECT_IDENTIFIER);
        try {
            // Despite the loop variable's name, each element is a volume. An exception ends the
            // loop, and the partial ids are returned.
            for (VolumeBean mdisk: vols) {
                ids.add(getIDMethod.invoke(mdisk));
            }
        }
        catch ( Exception e){
            //ignore errors
        }
        return ids.toArray();
    }


    private int randomInt (int max) {
        // Produces 0 to max-1. For example, randomInt(10) gives between 0 and 9 children per
        // volume.
        return (int)Math.floor (Math.random() * max);
    }


    private VolumeBean copyVolume (VolumeBean vol) {
        VolumeBean copy = new VolumeBean(vol);
        // A fresh list with the same children, so the children can be reordered without changing
        // the cached volume.
        copy.children = (vol.children != null) ? new ArrayList<MDiskBean>(vol.children) : null;
        return copy;
    }


    private List<VolumeBean> getVolumes () {
        // The class lock keeps concurrent first calls out until the single list is complete,
        // because the field is assigned before it is filled.
        synchronized (ServerTreeGridDataHandler.class) {
        if (vols == null) {
            VolumeBean.Status [] statuses = VolumeBean.Status.values();
            VolumeBean.Mode [] modes = VolumeBean.Mode.values();
            MDiskBean.Status[] cstatuses = MDiskBean.Status.values();
            MDiskBean.Mode[] cmodes = MDiskBean.Mode.values();
            vols = new ArrayList<VolumeBean>();
            // One counter numbers volumes and children together. For example, if the first volume
            // has 3 children, it gets id 1, its children get 2 to 4, and the next volume gets 5.
            int id = 1;
            for (int i=0; i<10000; i++) {
                int childNum = randomInt(10);
                VolumeBean bean;
                bean = new VolumeBean (
                        id,
                        "volume" + id,
                        Long.valueOf(randomInt(1000000)),
                        Math.random() > 0.5,
                        statuses[randomInt(statuses.length)],
                        modes[randomInt(modes.length)],
                        "Children: " + childNum,
                        "detailedValue"
                );
                id++;
                // With zero children the list stays null, which the filter and sort code check
                // before using it.
                bean.children =  (childNum>0? new ArrayList<MDiskBean>(): null);
                for (int j = 0; j<childNum; j++) {
                    MDiskBean cbean;
                    cbean = new MDiskBean (
                            id,
                            "mdisk" + id,
                            (long)randomInt(1000000),
                            Math.random() > 0.5,
                            cstatuses[randomInt(cstatuses.length)],
                            cmodes[randomInt(cmodes.length)],
                            "Description " + randomInt(500),
                            "detailedValue"
                    );
                    id++;
                    bean.children.add(cbean);
                }
                vols.add(bean);
            }
        }
        return vols;
        }
    }

}
