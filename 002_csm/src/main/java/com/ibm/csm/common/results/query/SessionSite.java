package com.ibm.csm.common.results.query;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A site of a session: its name, the roles (volumes such as H1, I1) at the site, and the locations
 * the site is made of (location ID to location name).
 */
public class SessionSite implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String[] roles;

    private Hashtable<Integer, String> locations = new Hashtable<Integer, String>();

    public SessionSite(String name, String[] roles) {
        this.name = name;
        this.roles = roles == null ? new String[0] : roles;
    }

    public String getName() {
        return name;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setLocations(Hashtable<Integer, String> locations) {
        this.locations = locations == null ? new Hashtable<Integer, String>() : locations;
    }

    /**
     * @return location ID to location name
     */
    public Map<Integer, String> getLocationsMap() {
        return locations;
    }

    /**
     * Names (or renames) a location of the site.
     */
    public void setLocationName(int locationID, String locationName) {
        locations.put(locationID, locationName);
    }

    /**
     * @return the names of the locations, by location ID
     */
    public String[] getLocationNames() {
        return new TreeMap<Integer, String>(locations).values().toArray(new String[0]);
    }
}
