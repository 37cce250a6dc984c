package com.ibm.csm.server.security;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.wlp.tools.WLPDocument;
import com.ibm.csm.wlp.tools.WLPServerDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The users and groups of the server's basic registry (registries/basicregistry.xml under the
 * server's home), searched by a filter in which * stands for any text.
 */
public class WebSphereUserRegistry {

    private final File registryFile;

    /** The server's basic registry. */
    public WebSphereUserRegistry() {
        this(new File(new File(System.getProperty("server.root", System.getProperty("user.dir", ".")), "registries"),
                "basicregistry.xml"));
    }

    public WebSphereUserRegistry(File registryFile) {
        this.registryFile = registryFile;
    }

    /**
     * A security name without its type ("user:", "group:") and realm ("realm/").
     */
    public static String stripRealm(String securityName) {
        if (securityName == null) {
            return null;
        }
        String name = securityName;
        if (name.startsWith("user:") || name.startsWith("group:")) {
            name = name.substring(name.indexOf(':') + 1);
        }
        int slash = name.indexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /** At most max user names that match the filter (max &lt;= 0: all). */
    public UserListResult getUserNames(String filter, int max) {
        return find("user", filter, max);
    }

    /** At most max group names that match the filter (max &lt;= 0: all). */
    public UserListResult getGroupNames(String filter, int max) {
        return find("group", filter, max);
    }

    /**
     * The groups of the registry that list the user among their members.
     */
    public List<String> getGroupsForUser(String user) throws Exception {
        List<String> groups = new ArrayList<String>();
        NodeList nodes = new WLPServerDocument(registryFile).getNodeListByName("group");
        for (int i = 0; i < nodes.getLength(); i++) {
            NodeList members = ((Element) nodes.item(i)).getElementsByTagName("member");
            for (int m = 0; m < members.getLength(); m++) {
                if (user != null && user.equals(WLPDocument.getAttributeByName(members.item(m), "name"))) {
                    groups.add(WLPDocument.getAttributeByName(nodes.item(i), "name"));
                    break;
                }
            }
        }
        return groups;
    }

    private UserListResult find(String tag, String filter, int max) {
        UserListResult result = new UserListResult();
        List<String> names = new ArrayList<String>();
        try {
            Pattern pattern = toPattern(filter);
            NodeList nodes = new WLPServerDocument(registryFile).getNodeListByName(tag);
            for (int i = 0; i < nodes.getLength() && (max <= 0 || names.size() < max); i++) {
                String name = WLPDocument.getAttributeByName(nodes.item(i), "name");
                if (name != null && pattern.matcher(name).matches()) {
                    names.add(name);
                }
            }
        } catch (Exception e) {
            result.setResultType(CmdResult.ERROR);
        }
        result.setNames(names);
        return result;
    }

    private static Pattern toPattern(String filter) {
        if (filter == null || filter.isEmpty()) {
            return Pattern.compile(".*");
        }
        StringBuilder regex = new StringBuilder();
        String[] parts = filter.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i == 0 ? "" : ".*").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }
}
