package com.ibm.csm.server.ec;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.IMassiveQueryHelper;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.CopysetValidation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The element catalog: the storage elements (boxes, LSSs, volumes, ...) that the hardware layer
 * found, kept in EC.ELEMENTS. Looks elements up by ID or by attributes, adds them, and marks or
 * removes a box with everything under it.
 */
public class ECMgr implements ECMgrInterface {

    private static final String CLASSNAME = ECMgr.class.getName();

    /** Element not found */
    private static final String NOT_FOUND = "IWNE9002E";

    /** No copy set could be matched */
    private static final String NO_MATCH = "IWNE9420E";

    /** Copy sets matched */
    private static final String MATCHED = "IWNE9421I";

    /** Element and its children removed */
    private static final String REMOVED = "IWNE9064I";

    /** The columns that the attribute names of getElement stand for; names are compared without case and underscores. */
    private static final Map<String, String> ATTRIBUTE_COLUMNS = new HashMap<String, String>();

    static {
        for (String column : new String[] { "ELEMENTID", "PARENTID", "SUPERPARENTID", "INTERNALNAME", "NICKNAME", "BASETYPE",
                "ELEMENTTYPE", "CAPACITYTYPE", "SITELOCATIONID", "MANUFACTURER" }) {
            ATTRIBUTE_COLUMNS.put(column, column);
        }
        ATTRIBUTE_COLUMNS.put("SPECIFICTYPE", "SPECIFICTYPE1");
    }

    private static ECMgr instance = null;

    private ECMgr() {
    }

    public static synchronized ECMgr getInstance() {
        if (instance == null) {
            instance = new ECMgr();
        }
        return instance;
    }

    public ElementCatalogResult getElement(String elementID) {
        return getElement(elementID, true);
    }

    /**
     * The element of that ID; IWNE9002E when there is none.
     */
    public ElementCatalogResult getElement(String elementID, boolean trace) {
        if (trace) {
            ECLog.log.entry(CLASSNAME, "getElement", elementID);
        }
        Element element = ECDBCmdHandler.findElementByElementID(elementID);
        ElementCatalogResult result = element == null ? new ElementCatalogResult(NOT_FOUND, new String[] { elementID })
                : found(Collections.singletonList(element));
        if (trace) {
            ECLog.log.exit(CLASSNAME, "getElement", result);
        }
        return result;
    }

    /**
     * The elements whose attributes all match: each attribute (elementID, parentID, superParentID,
     * internalName, nickname, baseType, specificType, ...) is given a String, which may hold %
     * wildcards, or a String[] of values any of which may match.
     */
    public ElementCatalogResult getElement(Hashtable<String, ?> attributes) {
        final String METHOD = "getElement(Hashtable)";
        ECLog.log.entry(CLASSNAME, METHOD, String.valueOf(attributes));

        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
            String column = ATTRIBUTE_COLUMNS.get(attribute.getKey().replace("_", "").toUpperCase());
            if (column == null) {
                ECLog.log.error(CLASSNAME, METHOD, "Unknown element attribute " + attribute.getKey());
                return new ElementCatalogResult(NOT_FOUND, new String[] { String.valueOf(attributes) });
            }
            where.append(where.length() == 0 ? " WHERE " : " AND ");
            Object value = attribute.getValue();
            if (value instanceof String[]) {
                String[] any = (String[]) value;
                where.append(ECDBCmdHandler.TABLE_ELEMENTS).append(".").append(column).append(" IN (")
                        .append(String.join(", ", Collections.nCopies(Math.max(1, any.length), "?"))).append(")");
                Collections.addAll(values, any.length == 0 ? new String[] { null } : any);
            } else if (String.valueOf(value).contains("%")) {
                where.append(ECDBCmdHandler.TABLE_ELEMENTS).append(".").append(column).append(" LIKE ?")
                        .append(ECDBCmdHandler.SQL_QUERY_ESCAPE_CLAUSE);
                values.add(ECDBCmdHandler.buildStringWithWildcardEscapes(String.valueOf(value)));
            } else {
                where.append(ECDBCmdHandler.TABLE_ELEMENTS).append(".").append(column).append(" = ?");
                values.add(String.valueOf(value));
            }
        }
        String sql = "SELECT " + ECDBCmdHandler.TABLE_ELEMENTS + ".*, " + ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME + " FROM "
                + ECDBCmdHandler.TABLE_ELEMENTS + where;

        ElementCatalogResult result;
        ElementQuery query = null;
        try {
            query = new ElementQuery();
            result = found(query.massiveQuery(sql, query, values.toArray()));
        } catch (CSMDBException e) {
            ECLog.log.exception(CLASSNAME, METHOD, e);
            result = new ElementCatalogResult(NOT_FOUND, new String[] { String.valueOf(attributes) });
        } finally {
            close(query, METHOD);
        }
        ECLog.log.exit(CLASSNAME, METHOD, result.getEntities().length + " elements");
        return result;
    }

    /**
     * Adds the element to the catalog.
     */
    public ElementCatalogResult createElement(Element element) {
        final String METHOD = "createElement";
        ECLog.log.entry(CLASSNAME, METHOD, element.getElementID());
        ElementCatalogResult result;
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            db.insertElement(element);
            result = found(Collections.singletonList(element));
        } catch (CSMDBException e) {
            ECLog.log.exception(CLASSNAME, METHOD, e);
            result = new ElementCatalogResult(NOT_FOUND, new String[] { element.getElementID() });
        } finally {
            close(db, METHOD);
        }
        ECLog.log.exit(CLASSNAME, METHOD, result);
        return result;
    }

    /**
     * Adds the elements to the catalog; an element that is there already is updated, keeping its
     * site location. The result holds an error for each element that failed.
     */
    public ElementCatalogResult createElement(List<Element> elements) {
        final String METHOD = "createElement(List)";
        ECLog.log.entry(CLASSNAME, METHOD, elements.size() + " elements");
        List<ECResult> errors = new ArrayList<ECResult>();
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            for (Element element : elements) {
                try {
                    Element stored = ECDBCmdHandler.findElementByElementID(element.getElementID());
                    if (stored == null) {
                        db.insertElement(element);
                    } else {
                        if (element.getInternalName() == null) {
                            element.setInternalName(stored.getInternalName());
                        }
                        db.updateElementExceptSiteLocation(element);
                    }
                } catch (CSMDBException e) {
                    ECLog.log.exception(CLASSNAME, METHOD, e);
                    errors.add(new ECResult(NOT_FOUND, new String[] { element.getElementID() }));
                }
            }
        } finally {
            close(db, METHOD);
        }
        ElementCatalogResult result = found(elements);
        result.setECresults(errors.toArray(new ECResult[errors.size()]));
        ECLog.log.exit(CLASSNAME, METHOD, errors.size() + " errors");
        return result;
    }

    /**
     * Removes the elements of these IDs from the catalog. The result holds an error for each ID
     * that is not in the catalog or failed.
     */
    public ElementCatalogResult destroyElement(String[] elementIDs) {
        final String METHOD = "destroyElement";
        ECLog.log.entry(CLASSNAME, METHOD, elementIDs.length + " elements");
        List<ECResult> errors = new ArrayList<ECResult>();
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            for (String elementID : elementIDs) {
                Element stored = ECDBCmdHandler.findElementByElementID(elementID);
                try {
                    if (stored == null) {
                        errors.add(new ECResult(NOT_FOUND, new String[] { elementID }));
                    } else {
                        db.deleteElement(stored.getInternalName());
                    }
                } catch (CSMDBException e) {
                    ECLog.log.exception(CLASSNAME, METHOD, e);
                    errors.add(new ECResult(NOT_FOUND, new String[] { elementID }));
                }
            }
        } finally {
            close(db, METHOD);
        }
        ElementCatalogResult result = new ElementCatalogResult(REMOVED, new String[] { String.valueOf(elementIDs.length) });
        result.setECresults(errors.toArray(new ECResult[errors.size()]));
        ECLog.log.exit(CLASSNAME, METHOD, errors.size() + " errors");
        return result;
    }

    /**
     * Protects the elements, or ends their protection, each as the flag of the same index says; the
     * current user is recorded as the one who protected them. The result holds an error for each ID
     * that is not in the catalog or failed.
     */
    public ElementCatalogResult setElementProtection(String[] elementIDs, boolean[] isProtected) throws CSMException {
        final String METHOD = "setElementProtection";
        ECLog.log.entry(CLASSNAME, METHOD, elementIDs.length + " elements");
        String user = CSMAccessController.getCurrentUser().getName();
        List<Element> changed = new ArrayList<Element>();
        List<ECResult> errors = new ArrayList<ECResult>();
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            for (int i = 0; i < elementIDs.length; i++) {
                try {
                    if (db.updateElementProtection(elementIDs[i], isProtected[i], isProtected[i] ? user : null) == 0) {
                        errors.add(new ECResult(NOT_FOUND, new String[] { elementIDs[i] }));
                    } else {
                        changed.add(ECDBCmdHandler.findElementByElementID(elementIDs[i]));
                    }
                } catch (CSMDBException e) {
                    ECLog.log.exception(CLASSNAME, METHOD, e);
                    errors.add(new ECResult(NOT_FOUND, new String[] { elementIDs[i] }));
                }
            }
        } finally {
            close(db, METHOD);
        }
        ElementCatalogResult result = found(changed);
        result.setECresults(errors.toArray(new ECResult[errors.size()]));
        ECLog.log.exit(CLASSNAME, METHOD, errors.size() + " errors");
        return result;
    }

    public CopySetMatches getCopySetMatches(String sessionName, String[] ids) {
        return getCopySetMatches(sessionName, ids, null);
    }

    /**
     * Matches copy sets for the session: ids holds an element for each role of the session, in
     * role order, a volume or a subsystem (LSS or box). The volumes of the subsystem of the first
     * role are matched with the volumes of the same number in the subsystems of the other roles; a
     * role given as one volume takes that volume. Each copy set is checked against the hardware
     * the session's copy rules allow. The listener, if any, hears the progress.
     */
    public CopySetMatches getCopySetMatches(String sessionName, String[] ids, CommandStatusListener listener) {
        final String METHOD = "getCopySetMatches";
        ECLog.log.entry(CLASSNAME, METHOD, sessionName);
        SessionInfo session = CSM.getSessionMgr().getSessionInfo(sessionName);
        if (!session.isSuccessful()) {
            return new CopySetMatches(session.getMsgKey(), session.getInserts(), null);
        }
        List<Map<String, Element>> volumesByRole = new ArrayList<Map<String, Element>>();
        for (String id : ids) {
            Element element = ECDBCmdHandler.findElementByElementID(id);
            if (element == null) {
                return new CopySetMatches(NOT_FOUND, new String[] { id }, null);
            }
            Map<String, Element> volumes = new java.util.LinkedHashMap<String, Element>();
            if (ECConstants.volumeConstant().equals(element.getBaseType())) {
                volumes.put(volumeNumber(id), element);
            } else {
                for (String parent : new String[] { "parentID", "superParentID" }) {
                    Hashtable<String, String> query = new Hashtable<String, String>();
                    query.put(parent, id);
                    query.put("baseType", ECConstants.volumeConstant());
                    for (Entity entity : getElement(query).getEntities()) {
                        volumes.put(volumeNumber(((Element) entity).getElementID()), (Element) entity);
                    }
                    if (!volumes.isEmpty()) {
                        break;
                    }
                }
            }
            volumesByRole.add(volumes);
        }
        List<CopySet> copySets = new ArrayList<CopySet>();
        CopysetValidation validation = new CopysetValidation();
        int done = 0;
        int total = volumesByRole.isEmpty() ? 0 : volumesByRole.get(0).size();
        for (Map.Entry<String, Element> first : total == 0 ? Collections.<Map.Entry<String, Element>> emptySet()
                : volumesByRole.get(0).entrySet()) {
            CopySet copySet = new CopySet();
            copySet.addElement(first.getValue());
            for (int role = 1; role < volumesByRole.size() && copySet != null; role++) {
                Map<String, Element> volumes = volumesByRole.get(role);
                Element match = volumes.size() == 1 ? volumes.values().iterator().next() : volumes.get(first.getKey());
                if (match == null) {
                    copySet = null;
                } else {
                    copySet.addElement(match);
                }
            }
            if (copySet != null) {
                CmdResult valid = validation.validateHardware(session.getCopyRules(), copySet, sessionName);
                copySet.setIsValid(valid.isSuccessful());
                copySet.setLastResult(valid);
                copySets.add(copySet);
            }
            if (listener != null) {
                listener.commandStatusEvent(new CommandStatusEvent(total, ++done));
            }
        }
        CopySetMatches result = copySets.isEmpty() ? new CopySetMatches(NO_MATCH, new String[] { ids.length == 0 ? "" : ids[0] }, null)
                : new CopySetMatches(MATCHED, new String[] { String.valueOf(copySets.size()) },
                        copySets.toArray(new CopySet[copySets.size()]));
        ECLog.log.exit(CLASSNAME, METHOD, result);
        return result;
    }

    /** The last part of an element ID: the number of a volume in its subsystem. */
    private static String volumeNumber(String elementID) {
        return elementID.substring(elementID.lastIndexOf(StorageIdentification.SEPARATOR) + 1);
    }

    /**
     * Removes the element (a box) and every element under it; IWNE9002E when there is no such
     * element.
     */
    public ElementCatalogResult destroySuperParentAndChildren(String superParentID) {
        final String METHOD = "destroySuperParentAndChildren";
        ECLog.log.entry(CLASSNAME, METHOD, superParentID);
        if (ECDBCmdHandler.findElementByElementID(superParentID) == null) {
            return new ElementCatalogResult(NOT_FOUND, new String[] { superParentID });
        }
        ElementCatalogResult result;
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            db.deleteElementBySuperParentID(superParentID);
            result = new ElementCatalogResult(REMOVED, new String[] { superParentID });
        } catch (CSMDBException e) {
            ECLog.log.exception(CLASSNAME, METHOD, e);
            result = new ElementCatalogResult(NOT_FOUND, new String[] { superParentID });
        } finally {
            close(db, METHOD);
        }
        ECLog.log.exit(CLASSNAME, METHOD, result);
        return result;
    }

    /**
     * Marks the element (a box) and every element under it alive or dead.
     */
    public ElementCatalogResult updateLifeofSuperParentAndChildren(boolean isAlive, String superParentID) {
        final String METHOD = "updateLifeofSuperParentAndChildren";
        ECLog.log.entry(CLASSNAME, METHOD, superParentID);
        Element element = ECDBCmdHandler.findElementByElementID(superParentID);
        if (element == null) {
            return new ElementCatalogResult(NOT_FOUND, new String[] { superParentID });
        }
        ElementCatalogResult result;
        ECDBCmdHandler db = null;
        try {
            db = new ECDBCmdHandler();
            db.updateElementLife(element.getInternalName(), isAlive);
            db.updateElementLifeBySuperParentID(superParentID, isAlive);
            result = found(Collections.singletonList(element));
        } catch (CSMDBException e) {
            ECLog.log.exception(CLASSNAME, METHOD, e);
            result = new ElementCatalogResult(NOT_FOUND, new String[] { superParentID });
        } finally {
            close(db, METHOD);
        }
        ECLog.log.exit(CLASSNAME, METHOD, result);
        return result;
    }

    private static ElementCatalogResult found(List<Element> elements) {
        ElementCatalogResult result = new ElementCatalogResult();
        result.setEntities(elements.toArray(new Element[elements.size()]));
        return result;
    }

    private static void close(ECDBCmdHandler db, String method) {
        if (db != null) {
            try {
                db.close();
            } catch (CSMDBException e) {
                ECLog.log.exception(CLASSNAME, method, e);
            }
        }
    }

    /**
     * A query of the element table that builds an Element of each row.
     */
    private static class ElementQuery extends ECDBCmdHandler implements IMassiveQueryHelper<Element> {

        public Element buildObject(ResultSet rs) throws SQLException {
            return buildElementObj(rs);
        }
    }
}
