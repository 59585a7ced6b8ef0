package com.calnera.client.fcs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Abstracts the HTTP connection so callers don't depend on one implementation.
 */
public abstract interface HttpConnectionDelegate {
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract String getResponseMessage() throws IOException;

	public abstract int getResponseCode() throws IOException;

	public abstract String getHeaderField(String name);

	public abstract String getHeaderField(int position);

	public abstract String getRequestProperty(String key);

	public abstract Map<String, List<String>> getHeaderFields();

	public abstract Map<String, List<String>> getRequestProperties();

	public abstract void setRequestProperty(String header, String value);

	/**
	 * SunHttpDelegate sets this as the Content-Type request header.
	 */
	public abstract void setContentType(String contentType) throws Exception;

	/**
	 * In SunHttpDelegate, 0 leaves the mode unchanged, -1 selects chunked streaming and any other
	 * value selects fixed-length streaming.
	 */
	public abstract void setContentLength(int length);

	public abstract void setMethod(String method);

	public abstract void disconnect();

	public abstract void connect() throws IOException;

	public abstract URL getURL();

	/**
	 * The chunk size applies only when the content length is -1.
	 */
	public abstract void setChunkSize(int chunkSize);

	public abstract int getChunkSize();

	public abstract InputStream getErrorStream() throws IOException;

	/**
	 * SunHttpDelegate passes this to HttpURLConnection, which takes milliseconds and rejects
	 * negatives.
	 */
	public abstract void setConnectTimeout(int timeout) throws IllegalArgumentException;

	public abstract int getConnectTimeout();
}
