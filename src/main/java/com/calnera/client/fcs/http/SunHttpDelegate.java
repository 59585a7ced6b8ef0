/*
 * Implements the connection delegate over a java.net HttpURLConnection opened from the given URL,
 * forwarding nearly every call to it. The content length picks the streaming mode, with the chunk
 * size taken from a system property or the field. Retry exceptions that the connection raises
 * while reading the response are rewrapped as FcsHttpRetryException. Method, headers and streaming
 * mode must be set before connect or getOutputStream, since the connection rejects them afterward.
 */
package com.calnera.client.fcs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class SunHttpDelegate implements HttpConnectionDelegate {
  private HttpURLConnection _connection;
  private int _chunkSize = 1024;

  public SunHttpDelegate(URL url) throws IOException {
    this._connection = (HttpURLConnection) url.openConnection();
    // Enabled up front so that getOutputStream can send a request body; the flag cannot be changed
    // once connected.
    this._connection.setDoOutput(true);
  }

  public void setMethod(String method) {
    // The interface declares no exception, so a method that the connection refuses comes back
    // unchecked; one set after connecting throws IllegalStateException.
    try {
      this._connection.setRequestMethod(method);
    } catch (ProtocolException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public void setRequestProperty(String header, String value) {
    this._connection.setRequestProperty(header, value);
  }

  public String getHeaderField(String name) {
    return this._connection.getHeaderField(name);
  }

  public String getHeaderField(int position) {
    return this._connection.getHeaderField(position);
  }

  public Map<String, List<String>> getHeaderFields() {
    return this._connection.getHeaderFields();
  }

  public InputStream getInputStream() throws IOException {
    try {
      return this._connection.getInputStream();
    }
    catch (HttpRetryException ex) {
      throw new FcsHttpRetryException(ex);
    }
  }

  public OutputStream getOutputStream()
    throws IOException
  {
    return this._connection.getOutputStream();
  }

  public Map<String, List<String>>  getRequestProperties() {
    return this._connection.getRequestProperties();
  }

  public String getRequestProperty(String key) {
    return this._connection.getRequestProperty(key);
  }

  public int getResponseCode()
    throws IOException
  {
    try
    {
      return this._connection.getResponseCode();
    }
    catch (HttpRetryException ex) {
      throw new FcsHttpRetryException(ex);
    }
  }

  public String getResponseMessage()
    throws IOException
  {
    try
    {
      return this._connection.getResponseMessage();
    }
    catch (HttpRetryException ex) {
      throw new FcsHttpRetryException(ex);
    }
  }

  public URL getURL()
  {
    return this._connection.getURL();
  }

  public void setContentLength(int length)
  {
    // Zero sets no streaming mode, so the connection keeps its default of buffering the whole body
    // before sending.
    if (length == 0)
      return;
    if (length == MxHttpConnection.CONTENT_LENGTH_CHUNKED) {
      int chunksize = getChunkSize();
      // The FcsClient.chunksize system property overrides the field: set to 4096, it gives
      // 4096-byte chunks instead of the default 1024, and a non-numeric value throws
      // NumberFormatException.
      String chunksizeProp = System.getProperty("FcsClient.chunksize");
      if (null != chunksizeProp) {
        chunksize = Integer.parseInt(chunksizeProp);
      }
      // A chunk size of zero or less makes the connection fall back to its own default.
      this._connection.setChunkedStreamingMode(chunksize);
    }
    else
      this._connection.setFixedLengthStreamingMode(length); 
  }

  public void setChunkSize(int chunkSize) { this._chunkSize = chunkSize; }

  public int getChunkSize()
  {
    return this._chunkSize;
  }

  public void setContentType(String contentType)
    throws Exception
  {
    this._connection.setRequestProperty("Content-Type", contentType);
  }

  public void disconnect()
  {
    this._connection.disconnect();
  }

  public void connect() throws IOException {
    this._connection.connect();
  }

  public InputStream getErrorStream() throws IOException {
    // Returns null when there was no error, the connection is not connected, or the server sent no
    // useful data.
    return this._connection.getErrorStream();
  }

  public void setConnectTimeout(int timeout) throws IllegalArgumentException {
    this._connection.setConnectTimeout(timeout);
  }

  public int getConnectTimeout()
  {
    return this._connection.getConnectTimeout();
  }
}
