package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML configuration file of the server (a server.xml style document such as the LDAP
 * registry or the basic registry), read into a DOM document and written back.
 */
public class WLPDocument {

    protected final File file;

    protected final Document document;

    /**
     * Reads the file, or starts an empty document when the file does not exist yet.
     */
    public WLPDocument(String filename) throws ParserConfigurationException, SAXException, IOException {
        file = new File(filename);
        DocumentBuilder builder = newBuilder();
        document = file.exists() ? builder.parse(file) : builder.newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /** All elements of the document with this tag name. */
    public NodeList getNodeListByName(String name) {
        return document.getElementsByTagName(name);
    }

    /** The first element with this tag name, or null. */
    public Node getNodeByName(String name) {
        NodeList nodes = getNodeListByName(name);
        return nodes.getLength() > 0 ? nodes.item(0) : null;
    }

    /** Writes the document back to the file it was read from. */
    public void save() throws IOException, TransformerException {
        saveDocumentToFile(document, file);
    }

    /** The value of the node's attribute, or null when the node has no such attribute. */
    public static String getAttributeByName(Node node, String name) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /** Parses an XML text. */
    public static Document getDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Writes the document, indented, to the file; the folders above it are made. The blank text
     * kept from parsing is dropped first, else the indenting would add to it on every save.
     */
    public static void saveDocumentToFile(Document doc, File file) throws IOException, TransformerException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create the folder " + parent);
        }
        dropBlankText(doc);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    private static void dropBlankText(Node node) {
        for (Node child = node.getFirstChild(), next; child != null; child = next) {
            next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                dropBlankText(child);
            }
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
