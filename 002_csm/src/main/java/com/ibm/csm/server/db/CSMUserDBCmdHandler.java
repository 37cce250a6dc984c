/*
 * Grants, changes and revokes permissions held by users and groups in one table, and reads the
 * whole table back as a map from principal to permissions. A permission is stored by its class
 * name, its name and its actions joined with commas. getAccessControlList rebuilds each permission
 * by reflection through buildPermission, which picks the fullest public constructor the class
 * offers. Rows are matched by principal name plus permission class and name, so one permission
 * name under two classes makes two rows. Statements run through the query and update methods
 * inherited from DBCmdHandler.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The access control list in REPMGR.CSMUSER: one row per principal (user or group) and
 * permission, holding the permission's class, name and actions.
 */
public class CSMUserDBCmdHandler extends DBCmdHandler {

    public static final String CLASSNAME = CSMUserDBCmdHandler.class.getName();

    private static final String TABLE = "REPMGR.CSMUSER";

    private static final String ACTION_SEPARATOR = ",";

    public void grantPermission(String principalName, RMPermission permission, int type, int isLDAP) throws CSMDBException {
        // Always inserts a new row; updatePermission changes an existing row in place.
        update("INSERT INTO " + TABLE + " (PRINCIPALNAME, PRINCIPALTYPE, PERMISSIONCLASS, PERMISSIONNAME, ACTIONS, ISLDAP) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] { principalName, type, permission.getClass().getName(), permission.getName(), actions(permission), isLDAP });
    }

    /**
     * Stores the permission's actions (and the principal's type and registry) in its row.
     */
    public void updatePermission(String principalName, RMPermission permission, int type, int isLDAP) throws CSMDBException {
        // Rows are matched without the principal type, so if a user and a group share a name and
        // hold the same permission, both rows are updated.
        update("UPDATE " + TABLE + " SET ACTIONS = ?, PRINCIPALTYPE = ?, ISLDAP = ? WHERE PRINCIPALNAME = ? AND PERMISSIONCLASS = ? AND PERMISSIONNAME = ?",
                new Object[] { actions(permission), type, isLDAP, principalName, permission.getClass().getName(), permission.getName() });
    }

    public void revokePermission(String principalName, RMPermission permission) throws CSMDBException {
        update("DELETE FROM " + TABLE + " WHERE PRINCIPALNAME = ? AND PERMISSIONCLASS = ? AND PERMISSIONNAME = ?",
                new Object[] { principalName, permission.getClass().getName(), permission.getName() });
    }

    public void revokeAllPermissions(CSMPrincipal principal) throws CSMDBException {
        // Matches on type as well as name, so revoking a user leaves the rows of a group with the
        // same name.
        update("DELETE FROM " + TABLE + " WHERE PRINCIPALNAME = ? AND PRINCIPALTYPE = ?",
                new Object[] { principal.getName(), principal.getType() });
    }

    /**
     * Takes the permission from every principal that holds it.
     */
    public void revokeFromAll(RMPermission permission) throws CSMDBException {
        update("DELETE FROM " + TABLE + " WHERE PERMISSIONCLASS = ? AND PERMISSIONNAME = ?",
                new Object[] { permission.getClass().getName(), permission.getName() });
    }

    public void updateIsLDAP(String principalName, int isLDAP) throws CSMDBException {
        // Changes every row of the name, whatever its type or permission.
        update("UPDATE " + TABLE + " SET ISLDAP = ? WHERE PRINCIPALNAME = ?", new Object[] { isLDAP, principalName });
    }

    /**
     * Every principal with its permissions; a row whose permission class cannot be made is
     * logged and left out.
     */
    public Map<CSMPrincipal, List<RMPermission>> getAccessControlList() throws CSMDBException {
        final String METHOD = "getAccessControlList";
        Map<CSMPrincipal, List<RMPermission>> acl = new HashMap<CSMPrincipal, List<RMPermission>>();
        ResultSet rs = null;
        try {
            // Passes null for the parameters because the statement has none.
            rs = query("SELECT PRINCIPALNAME, PRINCIPALTYPE, PERMISSIONCLASS, PERMISSIONNAME, ACTIONS, ISLDAP FROM " + TABLE, null);
            while (rs.next()) {
                String name = rs.getString(1);
                int isLDAP = rs.getInt(6);
                // The stored type decides the principal class: GROUP gives a CSMGroupPrincipal,
                // and any other value gives a plain CSMPrincipal.
                CSMPrincipal principal = rs.getInt(2) == CSMPrincipal.GROUP ? new CSMGroupPrincipal(name, isLDAP)
                        : new CSMPrincipal(name, isLDAP);
                try {
                    RMPermission permission = buildPermission(rs.getString(3), rs.getString(4), rs.getString(5));
                    // Rows of one principal gather into a single list through the map's key
                    // equality, so the result holds one entry per distinct principal.
                    acl.computeIfAbsent(principal, p -> new ArrayList<RMPermission>()).add(permission);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // A row whose class cannot be loaded, built or cast to RMPermission is logged
                    // and skipped, and the rest of the list is still returned.
                    RMLog.log.exception(CLASSNAME, METHOD, e);
                }
            }
        } catch (SQLException e) {
            throw handleSQLException(e);
        } finally {
            // Runs on success and on failure, so the result set is closed before the map is
            // returned or the converted SQL error propagates.
            DBUtility.closeResultSet(rs, METHOD);
        }
        return acl;
    }

    private static String actions(RMPermission permission) {
        // For the actions read and write this stores read,write, and buildPermission splits the
        // text back on the same separator.
        return String.join(ACTION_SEPARATOR, permission.getActions());
    }

    /**
     * The permission of the class, made with its name and actions where the class takes them.
     */
    private static RMPermission buildPermission(String className, String name, String actions) throws ReflectiveOperationException {
        // asSubclass throws ClassCastException when the stored class is not an RMPermission;
        // getAccessControlList catches that together with the reflective errors.
        Class<? extends RMPermission> type = Class.forName(className).asSubclass(RMPermission.class);
        // A null or empty ACTIONS value gives an empty array, not the single empty action that
        // split would return.
        String[] actionList = actions == null || actions.isEmpty() ? new String[0] : actions.split(ACTION_SEPARATOR);
        // Only public constructors are considered. A (String, String[]) constructor is preferred,
        // then (String), then a public no-argument one, so the name or the actions are dropped
        // where the class cannot take them. If none of the three exists, getConstructor throws
        // NoSuchMethodException, which is a ReflectiveOperationException.
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 2 && parameters[0] == String.class && parameters[1] == String[].class) {
                return (RMPermission) constructor.newInstance(name, actionList);
            }
        }
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0] == String.class) {
                return (RMPermission) constructor.newInstance(name);
            }
        }
        return type.getConstructor().newInstance();
    }
}
