package com.calnera.client.fcs;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the FCS server's XML answers.
 */
public final class FcsXMLUtils {

	private FcsXMLUtils() {
	}

	public static DocumentBuilder newDocumentBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text of the first element named tag under e, or null when there is none.
	 */
	public static String getElementValue(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		return nodes.item(0).getTextContent();
	}

	/**
	 * The value of the first element named tag under e, or 0 when there is none.
	 */
	public static long getElementValueLong(Element e, String tag) {
		String value = getElementValue(e, tag);
		return value == null ? 0 : Long.parseLong(value.trim());
	}
}
