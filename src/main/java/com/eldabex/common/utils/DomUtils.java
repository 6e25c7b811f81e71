package com.eldabex.common.utils;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: parsing, XPath selection relative to an element, and typed attribute reads.
 */
public final class DomUtils {
	/**
	 * Only static helpers; no instance is ever made.
	 */
	private DomUtils() {}

	/**
	 * Returns null when the file cannot be read or parsed.
	 */
	public static Document load(String path) {
		if (path == null)
			return null;
		try {
			// Any failure, a missing file included, is printed to standard output and ends as
			// null, so callers cannot tell a missing file from bad XML.
			return newBuilder().parse(new File(path));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Returns null when the stream cannot be read or parsed; the stream is left open.
	 */
	public static Document load(InputStream stream) {
		if (stream == null)
			return null;
		try {
			return newBuilder().parse(stream);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		// A new factory and builder on every call, because neither is thread-safe, so no parser is
		// shared between threads.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/**
	 * The first node the XPath selects below elem, or null when none does or the XPath is invalid.
	 */
	public static Node selectSingleNode(Element elem, String xpath) {
		NodeList nodeList = selectNodes(elem, xpath);
		return (nodeList != null && nodeList.getLength() > 0) ? nodeList.item(0) : null;
	}

	/**
	 * Every node the XPath selects below elem, in document order; null when the XPath is invalid.
	 */
	public static NodeList selectNodes(Element elem, String xpath) {
		if (elem == null || xpath == null)
			return null;
		try {
			// elem is the context node, so "name" selects children of elem, while a path starting
			// with "/" still searches the whole document. A new XPath object per call, as XPath
			// objects are not thread-safe.
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, elem, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * The text of the first child element named childName, or defaultValue when there is none.
	 */
	public static String getTextContent(Element elem, String childName, String defaultValue) {
		Node child = selectSingleNode(elem, childName);
		// childName is an XPath, so "a/b" reads a grandchild; getTextContent joins the text of
		// every descendant.
		return child != null ? child.getTextContent() : defaultValue;
	}

	/**
	 * The attribute's value, or "" when it is absent.
	 */
	public static String getAttributeString(Element elem, String name) {
		// DOM gives "" for a missing attribute, so absent and empty read the same; the overload
		// below tells them apart.
		return elem.getAttribute(name);
	}

	public static String getAttributeString(Element elem, String name, String defaultValue) {
		return elem.hasAttribute(name) ? elem.getAttribute(name) : defaultValue;
	}

	/**
	 * defaultValue when the attribute is absent; a value that is not a number throws
	 * NumberFormatException.
	 */
	public static int getAttributeInt(Element elem, String name, int defaultValue) {
		// Surrounding spaces are trimmed, but a present blank attribute throws rather than giving
		// defaultValue.
		return elem.hasAttribute(name) ? Integer.parseInt(elem.getAttribute(name).trim()) : defaultValue;
	}

	/**
	 * Same rules as getAttributeInt, for long values.
	 */
	public static long getAttributeLong(Element elem, String name, long defaultValue) {
		return elem.hasAttribute(name) ? Long.parseLong(elem.getAttribute(name).trim()) : defaultValue;
	}
}
