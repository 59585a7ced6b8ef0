/*
 * Declares the HTTP connection operations the client codes against: setting method, headers,
 * content type, length, timeout and chunk size, connecting, then writing a body and reading the
 * response code, message, headers and input or error streams. SunHttpDelegate implements it over
 * HttpURLConnection.
 */
package com.calnera.client.fcs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface HttpConnectionDelegate {
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public String getResponseMessage() throws IOException;

	public int getResponseCode() throws IOException;

	public String getHeaderField(String name);

	public String getHeaderField(int position);

	public String getRequestProperty(String key);

	public Map<String, List<String>> getHeaderFields();

	public Map<String, List<String>> getRequestProperties();

	public void setRequestProperty(String header, String value);

	public void setContentType(String contentType) throws Exception;

	/**
	 * In SunHttpDelegate the length picks the streaming mode, and zero leaves the mode unchanged.
	 */
	public void setContentLength(int length);

	public void setMethod(String method);

	public void disconnect();

	public void connect() throws IOException;

	public URL getURL();

	public void setChunkSize(int chunkSize);

	public int getChunkSize();

	public InputStream getErrorStream() throws IOException;

	public void setConnectTimeout(int timeout) throws IllegalArgumentException;

	public int getConnectTimeout();
}
