/*
 * Wraps the root element of one parsed reply line and exposes its id, code and message attributes
 * and the rows under its return element. checkSuccess turns a code other than SUCCESS into an
 * exception. It throws the authentication subtype for AUTHENTICATION_FAILED and the command
 * exception for any other code.
 */
package com.ibm.replication.hw.xiv.io;

import com.ibm.replication.hw.xiv.XIVAuthenticationFailedException;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One reply line of a device:
 * {@code <response id="7" code="SUCCESS" message=""><return>rows</return></response>}.
 * A code other than SUCCESS is a failure; AUTHENTICATION_FAILED means the credentials were refused.
 */
public class Response {

    public static final String CODE_SUCCESS = "SUCCESS";

    public static final String CODE_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

    private static final String TAG_RETURN = "return";

    private final Element root;

    public Response(Element root) {
        this.root = root;
    }

    /**
     * Parses one line read from the device.
     */
    public static Response parse(String line) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations makes the parser reject any line that carries one, so
            // no DTD or external entity is processed while reading device output.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // A fresh factory and builder are made for every line, so parse keeps no parser state
            // shared between calls or threads.
            Element root = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(line))).getDocumentElement();
            return new Response(root);
        } catch (SAXException | ParserConfigurationException e) {
            // Malformed XML and parser set-up errors both surface as IOException, which the reader
            // logs for that line alone.
            throw new IOException("Unreadable response: " + line, e);
        }
    }

    public Element getRoot() {
        return root;
    }

    public String getId() {
        return root.getAttribute("id");
    }

    public String getCode() {
        return root.getAttribute("code");
    }

    public String getMessage() {
        return root.getAttribute("message");
    }

    public boolean isSuccess() {
        // The comparison is exact and case-sensitive; a reply without a code attribute counts as a
        // failure.
        return CODE_SUCCESS.equals(getCode());
    }

    /**
     * Throws the failure the reply reports, if any.
     */
    public void checkSuccess() throws XIVException {
        if (isSuccess()) {
            return;
        }
        if (CODE_AUTHENTICATION_FAILED.equals(getCode())) {
            throw new XIVAuthenticationFailedException(getCode(), getMessage());
        }
        throw new XIVCommandException(getCode(), getMessage());
    }

    /**
     * @return the element children of the return element, in order
     */
    public List<Node> getReturnNodes() {
        List<Node> nodes = new ArrayList<Node>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Rows from every return child are collected in document order; other children and
            // non-element nodes, such as whitespace text, are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE && TAG_RETURN.equals(child.getNodeName())) {
                NodeList rows = child.getChildNodes();
                for (int j = 0; j < rows.getLength(); j++) {
                    if (rows.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        nodes.add(rows.item(j));
                    }
                }
            }
        }
        return nodes;
    }
}
