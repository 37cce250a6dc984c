package com.ibm.gem.logic.service;

import com.ibm.json.java.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the service layer of the storage system's GUI back end, which the NI server asks
 * over the console's local REST interface for service settings (call home, customer information,
 * remote support access of an HMC, ...) and for the storage system summary. The stand-in keeps the
 * settings by the path of their URL; a setting never stored reads as empty. It has no summary
 * generator, so a summary request is answered with HTTP code 404.
 */
public final class ServiceManager {
    private static final Map<String, String> SETTINGS = new HashMap<String, String>();

    private ServiceManager() {
    }

    private static String path(String url) {
        return URI.create(url).getPath();
    }

    /** Stores a setting under the path of the URL. */
    public static synchronized void put(String url, String value) {
        SETTINGS.put(path(url), value);
    }

    /** The setting at the URL's path, empty when none is stored. */
    public static synchronized String get(String url) {
        String value = SETTINGS.get(path(url));
        return value == null ? "" : value;
    }

    public static JSONObject getStgSysSummaryForCLI(String url) {
        JSONObject answer = new JSONObject();
        answer.put("HttpCode", Integer.valueOf(404));
        return answer;
    }
}
