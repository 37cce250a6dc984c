package com.ibm.replication.hw.xiv.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the rows of list replies, whose fields are child elements carrying a value attribute,
 * e.g. {@code <volume><name value="v1"/></volume>}.
 */
public class ParseUtils {

    /**
     * @return the attribute of the first child element named tag, or null when there is no such
     *         child or attribute
     */
    public String getElementTagValue(Node node, String tag, String attribute) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
                Element element = (Element) child;
                return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
            }
        }
        return null;
    }
}
