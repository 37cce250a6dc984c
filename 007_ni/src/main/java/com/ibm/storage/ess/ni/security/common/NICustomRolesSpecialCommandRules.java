/*
 * Checks a user's custom-group permissions against the permissions listed by an annotation on an
 * interface method. checkUserPermissions finds the method by reflection and reads the annotation's
 * list. mapUserProperties then merges the deduplicated permissions of the user's custom groups
 * with that list into one inner map. The result is a one-entry map keyed by whether the user holds
 * any custom permission. hasAllPermisionsRequired takes that inner map and tests whether it covers
 * every required permission.
 */
package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NICustomRolesSpecialCommandRules {

    public static final String USER_PERM_KEY = "user_perm";
    public static final String COMMAND_PERM_KEY = "command_perm";
    public static final String MIXED_PERM_KEY = "mixed_perm";
	
	public static Map<Boolean, Map<String, List<NICustomRolesPermissions>>> checkUserPermissions(
			NIUserGroup[] userProperties, String methodName, Class<?> clazz, List<Class<?>> parameterList) {
		List<NICustomRolesPermissions> annotationsRequired = null;
		
		    // Only interfaces are searched, so passing a concrete class yields the empty map even
		    // if its method carries the annotation.
		    if(clazz.isInterface()){    
				    annotationsRequired = getMethodDefinedPermissions(methodName, clazz, NICustomRolesSpecialCommandRules.methodParametersToArrray(parameterList));
	                if (annotationsRequired != null && !annotationsRequired.isEmpty()) {
	                    return NICustomRolesSpecialCommandRules.mapUserProperties(userProperties, annotationsRequired);
	                }		        
		    }
		
		// An empty map has neither a true nor a false key, so a lookup of either key returns null.
		return new LinkedHashMap<Boolean, Map<String,List<NICustomRolesPermissions>>>();
	}
	
	private static List<NICustomRolesPermissions> getMethodDefinedPermissions(String methodName, Class<?> interfaceClass, Class<?>...classes) {
		Method method = null;
		NICustomRolesRequiredPermissions permissions  = null;
		
		try {
			// getMethod matches public methods with exactly these parameter types; a miss throws
			// NoSuchMethodException, which is caught below and turns into a null return.
			method = interfaceClass.getMethod(methodName, classes);
			
			if (method != null && method.isAnnotationPresent(NICustomRolesRequiredPermissions.class)) {
				permissions = method.getAnnotation(NICustomRolesRequiredPermissions.class);
				return Arrays.asList(permissions.value());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// maps the user's custom permissions without any command permissions
    public static Map<Boolean, Map<String, List<NICustomRolesPermissions>>> checkUserPermissions(NIUserGroup[] userProperties) {
        return NICustomRolesSpecialCommandRules.mapUserProperties(userProperties, null);
    }
	
    // converts the parameter type list to an array
	private static Class<?>[] methodParametersToArrray(List<Class<?>> parameterTypes) {
        return parameterTypes.toArray(new Class<?>[parameterTypes.size()]);		
	}
	
    // key is whether the user has any custom permissions; value holds user and command permissions (null when none)
    private static Map<Boolean, Map<String, List<NICustomRolesPermissions>>> mapUserProperties(
            NIUserGroup[] userProperties, List<NICustomRolesPermissions> annotationsRequired) {
        Map<Boolean, Map<String, List<NICustomRolesPermissions>>> map = 
                new LinkedHashMap<Boolean, Map<String, List<NICustomRolesPermissions>>>();
        Map<String, List<NICustomRolesPermissions>> custPerm = NICustomRolesSpecialCommandRules.getUserPermissions(userProperties);
        List<NICustomRolesPermissions> user_perm = custPerm.get(USER_PERM_KEY);
        Boolean hasProperties = Boolean.FALSE;
        
        // getUserPermissions always stores a list under USER_PERM_KEY, so this list is never null,
        // only possibly empty.
        if (!user_perm.isEmpty()) {
            hasProperties = Boolean.TRUE;
        }

        // add our commands to this map
        custPerm.put(NICustomRolesSpecialCommandRules.COMMAND_PERM_KEY, annotationsRequired);
        // With no custom permissions the result is {false=null}; passing that null value to
        // hasAllPermisionsRequired yields false.
        map.put(hasProperties, (hasProperties ? custPerm : null));
        
        return map;
    }
  
	// true only if every command permission is among the user permissions
	public static boolean hasAllPermisionsRequired(Map<String, List<NICustomRolesPermissions>> map) {
		boolean hasRights = true;

        if (map != null) {
            List<NICustomRolesPermissions> user_perms = map.get(NICustomRolesSpecialCommandRules.USER_PERM_KEY);
            List<NICustomRolesPermissions> command_perms = map
                    .get(NICustomRolesSpecialCommandRules.COMMAND_PERM_KEY);
            // No declared requirement means denial rather than open access.
            if(command_perms == null || command_perms.isEmpty()){
                return false;
            }
            // Example: user permissions {A, B} with command permissions {A} pass, while command
            // permissions {A, C} stop at C and return false.
            for (NICustomRolesPermissions p : command_perms) {
                // if missing, we don't have the right
            	if (!user_perms.contains(p)) {
            		return false;
            	}
            }
        }
        else {
        	return false;
        }
		return hasRights;
	}

    // get custom user permissions only
    private static Map<String, List<NICustomRolesPermissions>> getUserPermissions(NIUserGroup[] userProperties) {
        Map<String, List<NICustomRolesPermissions>> map = new HashMap<String, List<NICustomRolesPermissions>>();
        List<NICustomRolesPermissions> user_perms = new ArrayList<NICustomRolesPermissions>();

        // custom groups only
        for (NIUserGroup p : userProperties) {
            // Permissions of groups that are not custom are ignored, so a user in only such groups
            // ends up with an empty list.
            if (p.isCustomGroup()) {
            	user_perms.addAll(p.getPermissions());
            }
        }
        
        if(!user_perms.isEmpty()){
            //remove duplicates...
            Set<NICustomRolesPermissions> set = new HashSet<NICustomRolesPermissions>();
            // Passing through a HashSet drops duplicates but also leaves the list in no defined
            // order.
            set.addAll(user_perms);
            user_perms.clear();
            user_perms.addAll(set);
        }
        
        map.put(USER_PERM_KEY, user_perms);
        
        return map;
    }

}
