/*
 * Wraps one DOM Document: an instance creates elements and adds values to them in that document,
 * while the static readers work on any element. Reading treats a missing child, a missing
 * attribute and an xsi:nil element alike, returning null.
 */
package com.dalnedor.android.connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds and reads the XML elements of the web-service messages.
 */
public class WSHelper {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final Document document;

    public WSHelper(Document document) {
        this.document = document;
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    /** Adds a value to the parent: as a child element, or as an attribute. */
    public void addChild(Element parent, String name, String value, boolean asAttribute) {
        if (asAttribute) {
            parent.setAttribute(name, value);
            return;
        }
        final Element child = document.createElement(name);
        child.setTextContent(value);
        parent.appendChild(child);
    }

    /** @return the text of the named child element (or attribute) of the node, or null when it is absent or nil */
    public static String getString(Element node, String name, boolean fromAttribute) {
        if (fromAttribute) {
            // hasAttribute is checked first because getAttribute returns an empty string, not
            // null, for an absent attribute.
            return node.hasAttribute(name) ? node.getAttribute(name) : null;
        }
        final NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            // Only direct children are searched, by full node name including any prefix, and the
            // first match wins; getTextContent joins all the text below it.
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return isNull((Element) child) ? null : child.getTextContent();
            }
        }
        return null;
    }

    /** @return true when the element is missing or marked xsi:nil */
    public static boolean isNull(Element node) {
        // getAttributeNS gives "" when the attribute is absent, so only an exact "true" marks nil,
        // e.g. <pwd xsi:nil="true"/>.
        return node == null || "true".equals(node.getAttributeNS(XSI, "nil"));
    }
}
