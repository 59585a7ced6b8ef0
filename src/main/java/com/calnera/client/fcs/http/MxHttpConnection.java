/*
 * Wraps an HttpURLConnection opened for output, passing request settings, headers, streams and
 * timeouts straight through. It adds helpers that read a whole success or error body as UTF-8 text
 * and that choose fixed-length or chunked streaming from one length value. Calls follow
 * HttpURLConnection's order: method, properties, content length and timeouts are set before
 * connect or getOutputStream, and response calls come after the request is sent.
 */
package com.calnera.client.fcs.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MxHttpConnection {


    /**
     * Passing this to setContentLength selects chunked streaming instead of a fixed length.
     */
    public static final int CONTENT_LENGTH_CHUNKED = -1;

    public static final String HEADER_CONTENT_TYPE="Content-Type";
    public static final String HEADER_CONTENT_LENGTH="Content-length";
    public static final int HTTP_OK = 200;

    private HttpURLConnection _connection;
    /**
     * Default chunk size in bytes for chunked streaming, used unless the FcsClient.chunksize
     * system property overrides it.
     */
    private int _chunkSize=1024;

    @Deprecated
    public MxHttpConnection(URL url, int port, boolean preemptive) throws IOException {
        // The port and preemptive arguments are ignored.
        this(url);
    }

    public MxHttpConnection(URL url) throws IOException{
        this._connection = (HttpURLConnection) url.openConnection();
        // Enables writing a request body through getOutputStream.
        this._connection.setDoOutput(true);
    }

    public String getResultString() throws IOException  {
        return getMessage(getInputStream());
    }

    public String getErrorString() throws IOException{
        // getErrorStream gives null when there is no error body to read, and this method then
        // returns null too.
        if(getErrorStream()!=null)
        return getMessage(getErrorStream());
        else
        return null;
    }

    /**
     * Joins lines with "\n", so CRLF endings become "\n" and non-empty text always ends with one.
     * An IOException mid-read is thrown, and the reader is closed either way.
     */
    private static String getMessage (InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuffer resultBuf = new StringBuffer ();

        try {
            String message = null;
            while ((message = reader.readLine()) != null) {
                resultBuf.append(message);
                resultBuf.append("\n");
            }
        }
        finally
        {
            reader.close();
        }

        return resultBuf.toString ();

    }

    public void setMethod(String method) throws ProtocolException {
        this._connection.setRequestMethod(method);
    }

    public void setRequestProperty(String field, String newValue){
        this._connection.setRequestProperty(field, newValue);
    }

    public String getHeaderField(String field) {
        return this._connection.getHeaderField(field);
    }
    public String getHeaderField(int field) {
        return this._connection.getHeaderField(field);
    }

    public Map<String, List<String>> getHeaderFields() {
        return this._connection.getHeaderFields();
    }

    public InputStream getInputStream() throws IOException {
        return this._connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this._connection.getOutputStream();
    }


    public Map<String, List<String>> getRequestProperties() {
        return this._connection.getRequestProperties();
    }

    public String getRequestProperty(String field) {
        return this._connection.getRequestProperty(field);
    }

    public int getResponseCode() throws IOException {
        return this._connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return this._connection.getResponseMessage();
    }

    public URL getURL() {
        return this._connection.getURL();
    }

    public void setContentLength(int len) {
        // Zero leaves the streaming mode unset, so HttpURLConnection buffers the body and sets the
        // length itself.
        if(len==0)
            return;
        // -1 turns on chunked mode; every other nonzero value fixes the length, and the body
        // written must then match it exactly.
        if(len== CONTENT_LENGTH_CHUNKED)
        {
            int chunk= getChunkSize();
            // The system property overrides the stored chunk size, e.g. "4096" gives 4096-byte
            // chunks instead of the default 1024; a non-numeric value throws
            // NumberFormatException.
            String chunkSize=System.getProperty("FcsClient.chunksize");
            if(null!=chunkSize)
                chunk= Integer.parseInt(chunkSize);
            this._connection.setChunkedStreamingMode(chunk);
        }
            else
            this._connection.setFixedLengthStreamingMode(len);
    }

    public void setChunkSize(int size)
    {
        // Takes effect only for a later setContentLength(-1), and only when the system property is
        // not set.
        this._chunkSize=size;
    }

    public int getChunkSize()
    {
        return _chunkSize;
    }

    public void setContentType(String type) {
        this.setRequestProperty(HEADER_CONTENT_TYPE, type);

    }

    public  void  disconnect(){
        this._connection.disconnect();
    }

    public void connect() throws IOException {
        this._connection.connect();
    }

    public InputStream getErrorStream() throws IOException {
        return this._connection.getErrorStream();
    }

    //Milliseconds
    public void setConnectTimeout(int timeout) throws IllegalArgumentException {
        // Zero means wait without limit; a negative value throws IllegalArgumentException.
        this._connection.setConnectTimeout(timeout);
    }

    //Milliseconds
    public int getConnectTimeout() {
        return this._connection.getConnectTimeout();
    }

    //Milliseconds
    public void setReadTimeout(int timeout) throws IllegalArgumentException {
        this._connection.setReadTimeout(timeout);
    }

    //Milliseconds
    public int getReadTimeout() {
        return this._connection.getReadTimeout();
    }



}
