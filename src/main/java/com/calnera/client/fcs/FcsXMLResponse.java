/*
 * Turns an HTTP connection's reply into a status code, error message and receipt. build returns
 * null unless the content type starts with "text/xml". It reads the error body for codes of 300
 * and up and the normal body otherwise, keeps an HTML page whole as the receipt, and parses
 * anything else as XML through the private string constructor.
 */
package com.calnera.client.fcs;

import com.calnera.client.fcs.http.MxHttpConnection;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents XML response object from FCS server 
 *
 */
public final class FcsXMLResponse {

	public static FcsXMLResponse build(MxHttpConnection conn)
			throws SAXException, IOException {
		String contentType = conn.getHeaderField("content-type");
		if (contentType == null || !contentType.startsWith("text/xml"))
			return null;
		String msgXML = null;
		if (conn.getResponseCode() >= 300)
			msgXML = conn.getErrorString();
		else
			msgXML = conn.getResultString();
		// if HTML page, keep the raw text as receipt
		String flatText = msgXML.replaceAll("\\r", "").replaceAll("\\n", "");
		if (flatText.endsWith("</html>")) {
			FcsXMLResponse response = new FcsXMLResponse();
			response.receipt = msgXML;
			return response;
		}
		// XML
		return new FcsXMLResponse(msgXML);
	}

	private FcsXMLResponse() {
	}

	private FcsXMLResponse(String msgXML) throws SAXException, IOException {
		Element e = FcsXMLUtils.newDocumentBuilder().parse(new InputSource(new StringReader(msgXML)))
				.getDocumentElement();
		errorMessage = FcsXMLUtils.getElementValue(e, "error_message");
		statusCode = (int) FcsXMLUtils.getElementValueLong(e, "status");
		receipt = FcsXMLUtils.getElementValue(e, "receipt");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getReceipt() {
		return receipt;
	}

	public int getStatusCode() {
		return statusCode;
	}

	private int statusCode;
	private String errorMessage;
	private String receipt;

}
