package com.calnera.client.fcs.http;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsXMLResponse;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This represents the exception that gets thrown after we've received an HTTP response
 * but we don't receive the response we were expecting. 
 * 
 * Holds the info about the URL that was called, the error code 
 *  as well as the response that the server 
 * returned. It will then convert the
 * FCS XML error message into a more readable string which will be returned from the
 * getMessage etc function of this exception so that general error handling code
 * automatically returns a parsable message
 * 
 * If appropriate, will contain redirection url information as well
 *
 */
public class FcsHttpResponseException extends Exception {

	/**
	 * Defaults to an empty error message and the generic status code.
	 */
	public FcsHttpResponseException(String url, int responseCode,
			String responseMessage) {
		this(url, responseCode, responseMessage, "");
	}

	public FcsHttpResponseException(String url, int responseCode,
			String responseMessage, String message) {
		this(url, responseCode, responseMessage, message,
				STATUS_CODE_GENERIC_ERROR);
	}

	public FcsHttpResponseException(String url, int responseCode,
			String responseMessage, String message, int status) {
		super();
		this._urlStr = url;
		this._responseCode = responseCode;
		this._responseMessage = responseMessage;
		this._errorMessage = message;
		this.statusCode = status;
	}

	/**
	 * Any failure reading the connection is swallowed. Fields read before the failure keep their
	 * values; the rest stay null or 0.
	 */
	public FcsHttpResponseException(MxHttpConnection conn) {
		super();
		try {
			this._urlStr = conn.getURL().toString();
			this._responseCode = conn.getResponseCode();
			this._responseMessage = conn.getResponseMessage();
			// Set before parsing so a failed parse keeps the generic code.
			this.statusCode = STATUS_CODE_GENERIC_ERROR;

			FcsXMLResponse response = FcsXMLResponse.build(conn);
			// For an HTML error page the response has no error message and status 0, and that 0
			// replaces the generic code.
			if (response != null) {
				_errorMessage = response.getErrorMessage();
				this.statusCode = response.getStatusCode();
			} else {
				// Non-XML body: the raw error text, or null when there is no error stream.
				_errorMessage = conn.getErrorString();
			}
			// 301 Moved Permanently
			// 302 Found
			// 303 See Other
			// 305 Use Proxy
			// 307 Temporary Redirect
			// 308 Permanent Redirect
			if (_responseCode == HttpURLConnection.HTTP_MOVED_PERM // 301
					|| _responseCode == HttpURLConnection.HTTP_MOVED_TEMP// 302
					|| _responseCode == 303 || _responseCode == 305
					|| _responseCode == 307 || _responseCode == 308)
				_redirection = conn.getHeaderField(FcsClient.HTTP_REDIRECTION_LOCATION_HEADER);
			// Only 401 and 407 are checked for a challenge, so _scheme stays null for every other
			// code.
			// Header names are case-insensitive: the challenge may come as "Www-authenticate".
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			conn.getHeaderFields().forEach((name, values) -> { if (name != null) headers.put(name, values); });
			List<String> vals = null;
			if (_responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				vals = headers.get(FcsClient.HTTP_WEB_AUTHENTICATE_HEADER);
			if (_responseCode == HttpURLConnection.HTTP_PROXY_AUTH)
				vals = headers.get(FcsClient.HTTP_PROXY_AUTHENTICATE_HEADER);
			if (null != vals)
				this._scheme = FcsAuthHeader.getScheme(vals);
		} catch (Throwable ex) {
			// nothing to do, problem will be returned by #getXXXX accessor
		}
	}

	public int getResponseCode() {
		return _responseCode;
	}

	public String getResponseMessage() {
		return _responseMessage;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public String getRedirection() {
		return _redirection;
	}

	/**
	 * Returns the error message in a format that is:
	 * FCS HTTP Response error xxxx desc for url
	 */
	@Override
	public String getMessage() {
		// Null fields print as "null", e.g. "FCS HTTP Response error 404 Not Found for <url> Error
		// Text: null".
		StringBuilder sb = new StringBuilder();
		sb.append("FCS HTTP Response error ");
		sb.append(_responseCode);
		sb.append(" ");
		sb.append(_responseMessage);
		sb.append(" for ");
		sb.append(_urlStr);
		sb.append(" Error Text: ");
		sb.append(_errorMessage);
		if (null != _redirection && _redirection.length() > 0) {
			sb.append(" Location: ");
			sb.append(_redirection);
		}
		return sb.toString();
	}

	public String getScheme() {
		return _scheme;
	}

	public boolean isNegotiate() {
		return (null != _scheme && _scheme
				.equalsIgnoreCase(FcsClient.HTTP_AUTH_NEGOTIATE));
	}

	/**
	 * Null when no URL was recorded; a malformed URL throws.
	 */
	public URL getURL() throws MalformedURLException {
		URL url = null;
		if (null != _urlStr && _urlStr.length() > 0)
			url = new URL(_urlStr);
		return url;
	}

	public boolean isRedirection() {
		return _redirection != null && _redirection.length() > 0;
	}

	@Override
	public String toString() {
		return getMessage();
	}

	public int getStatusCode() {
		return statusCode;
	}

	private String _urlStr;
	/**
	 * Client-side status codes. statusCode holds one of these or the status from the FCS XML
	 * response.
	 */
	public static final int STATUS_CODE_GENERIC_ERROR = -1;
	public static final int STATUS_CODE_BAD_MEDIA_TYPE = -2;
	public static final int STATUS_CODE_ANTI_VIRUS_REJECT = -3;
	private int statusCode;

	private int _responseCode;
	private String _responseMessage;
	private String _errorMessage;
	private String _redirection;
	private String _scheme; // We are interested in the type authentication the server wants from us.

}
