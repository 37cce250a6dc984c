package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.util.List;
import java.util.Vector;

/**
 * Base of the resource implementations: records which setters were called (see
 * {@link NIResource#getSetMethods()}).
 */
public abstract class NIResourceImpl implements NIResource {
    private static final long serialVersionUID = 1L;

    private final Vector<String> setMethods = new Vector<String>();

    /** A resource known by its name alone, such as a user group, has no ID. */
    public NIResourceID getID() {
        return null;
    }

    /** Records that the named setter was called; each name is kept once. */
    protected void addChangedMethod(String methodName) {
        if (!setMethods.contains(methodName)) {
            setMethods.add(methodName);
        }
    }

    public List getSetMethods() {
        return setMethods;
    }

    public void clearSetMethods() {
        setMethods.clear();
    }
}
