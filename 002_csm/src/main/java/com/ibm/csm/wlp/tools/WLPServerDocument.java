package com.ibm.csm.wlp.tools;

import com.ibm.websphere.crypto.InvalidPasswordEncodingException;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The server's basic user registry file: a server element holding one basicRegistry element
 * with a user element (name, encoded password) for each user.
 */
public class WLPServerDocument extends WLPDocument {

    private static final String SERVER_TAG = "server";
    private static final String BASIC_REGISTRY_TAG = "basicRegistry";
    private static final String USER_TAG = "user";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String PASSWORD_ATTRIBUTE = "password";

    public WLPServerDocument(File file) throws ParserConfigurationException, SAXException, IOException {
        super(file.getPath());
    }

    /**
     * Adds the user, or replaces the password of a user of that name. A password that is not
     * encrypted yet is encoded with the given encoding first.
     */
    public void addRegistryUser(String name, String password, String encoding, boolean encrypted)
            throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
        String stored = encrypted ? password : PasswordUtil.encode(password, encoding, null);
        Element user = findUser(name);
        if (user == null) {
            user = document.createElement(USER_TAG);
            user.setAttribute(NAME_ATTRIBUTE, name);
            getRegistry().appendChild(user);
        }
        user.setAttribute(PASSWORD_ATTRIBUTE, stored);
    }

    /** Removes the user; a user that is not there is ignored. */
    public void removeUser(String name) {
        Element user = findUser(name);
        if (user != null) {
            user.getParentNode().removeChild(user);
        }
    }

    /** The users of the registry, by name, with their encoded passwords. */
    public Map<String, String> getRegistryUsers() {
        Map<String, String> users = new LinkedHashMap<String, String>();
        NodeList nodes = getNodeListByName(USER_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            users.put(getAttributeByName(nodes.item(i), NAME_ATTRIBUTE), getAttributeByName(nodes.item(i), PASSWORD_ATTRIBUTE));
        }
        return users;
    }

    private Element findUser(String name) {
        NodeList nodes = getNodeListByName(USER_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(getAttributeByName(nodes.item(i), NAME_ATTRIBUTE))) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    /** The basicRegistry element, made (with the server element) when the file has none. */
    private Element getRegistry() {
        Node registry = getNodeByName(BASIC_REGISTRY_TAG);
        if (registry != null) {
            return (Element) registry;
        }
        Node server = getNodeByName(SERVER_TAG);
        if (server == null) {
            server = document.appendChild(document.createElement(SERVER_TAG));
        }
        Element created = document.createElement(BASIC_REGISTRY_TAG);
        created.setAttribute("id", "basic");
        server.appendChild(created);
        return created;
    }
}
