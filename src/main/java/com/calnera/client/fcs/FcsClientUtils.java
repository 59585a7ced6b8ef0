/*
 * Static helpers shared by the FCS client: indexed multipart field names and form fields, the byte
 * size of a checksum footer, URL-encoded POST bodies, rewriting a server URL to a service path,
 * reading a checksum footer back from a response, and timeouts and trace switches read from system
 * properties. A static initializer looks up the Zstandard stream constructors by reflection once,
 * when the class loads; the two getters hand them out. All multipart text goes through writeln as
 * UTF-8 lines ending in CRLF, so a length measured with getFormFieldLen matches what
 * writeFormField sends.
 */
package com.calnera.client.fcs;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utilities functions for FcsClient
 */
public final class FcsClientUtils {
  private static Constructor<? extends FilterOutputStream> zstdOutCtor;
  private static Constructor<? extends FilterInputStream> zstdInCtor;
  final static String INSTREAM_FILTER = "instreamfilter";

  static {
    // If FCS_NO_ZSTD is set to any value, or the Zstandard classes cannot be loaded, both
    // constructors stay null; any lookup exception is swallowed, so callers must test the getters'
    // results for null.
    try {
      String noZstd = System.getenv("FCS_NO_ZSTD");
      if (noZstd == null) {
        zstdOutCtor =
            Class.forName("com.github.luben.zstd.ZstdOutputStream")
                .asSubclass(FilterOutputStream.class)
                .getDeclaredConstructor(OutputStream.class);
        zstdInCtor =
            Class.forName("com.github.luben.zstd.ZstdInputStream")
                .asSubclass(FilterInputStream.class)
                .getDeclaredConstructor(InputStream.class);
      }
    } catch(Exception ex) {
      //do nothing
    }
  }

  /**
   * build format field name by appending the index
   * @param frmIndex
   * @return String
   */
  static String getFormatFieldName(int frmIndex) {
    return FcsClient.FORMAT_FIELD_NAME + frmIndex;
  }

  /**
   * build file name field by appending the index
   * @param filenameIndex
   * @return String
   */
  static String getFilenameFieldName(final int filenameIndex) {
    return FcsClient.FILENAME_FIELD_NAME + filenameIndex;
  }

  /**
   * build correlation id field by appending the index
   * @param corrIndex
   * @return String
   */
  static String getCorelationIDName(final int corrIndex) {
    return FcsClient.CORELATION_FIELD_NAME + corrIndex;
  }

  static int getFooterLength(final String boundary) throws IOException {
    // The checksum value is stood in by DEFAULT_CHECKSUM_LEN spaces; with MD5 the real value is
    // "{MD5}" plus 32 hex digits, which is 5 + 32 = 37 characters, so the footer's byte length is
    // known before the digest exists.
    StringBuilder builderCKSum = new StringBuilder(FcsCheckSumInputStream.DEFAULT_CHECKSUM_LEN);
    for (int i = 0; i < FcsCheckSumInputStream.DEFAULT_CHECKSUM_LEN; i++) {
      builderCKSum.append(" ");
    }
    return getFormFieldLen(boundary, FcsClient.CHECKSUM_FOOTER, builderCKSum.toString());
  }
  
  static Object invkokeServiceMethod(String method, Object[] params,
      Class<?>[] types) throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    Class<?> serviceClass = Class.forName("com.calnera.fcs.fcs.FcsService");
    // Looks the method up by name and parameter types and invokes it with a null receiver, so it
    // must be public and static; a failure inside the method arrives wrapped in
    // InvocationTargetException.
    Method mthd = serviceClass.getMethod(method, types);
    return mthd.invoke(null, params);
  }
    
  /**
   * write form field to an OutputStream.
   * output is not flushed.
   * @throws IOException 
   */
  static void writeFormField(OutputStream outputStream, String boundary, String formName,
      String value) throws IOException {
    // Writes the boundary line, the disposition header, a blank line and the value; no closing
    // boundary is written here.
    writeln(outputStream, "--" + boundary);
    writeln(outputStream, "Content-Disposition: form-data; name=\"" + formName + "\"");
    writeln(outputStream, "");
    writeln(outputStream, value);
  }

  private static int getFormFieldLen(final String boundary,
      final String fieldName, final String fieldVal) throws IOException {
    // Measuring by writing into a memory buffer counts UTF-8 bytes, not characters.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
    writeFormField(baos, boundary, fieldName, fieldVal);
    return baos.size();
  }
  
  
    /**
     * Write the POST request's parameters, URL encoded, to the output stream.
     * @param outputStream The stream to write to.
     * @param paramMap The parameters.
     * @throws Exception 
     */
    static void addPostFormParams(final OutputStream outputStream, final Map<String, String> paramMap) throws Exception {


        // Keys are written as they are and only values are encoded, e.g. {a="x y"} becomes "a=x+y"
        // followed by CRLF; an empty map writes only CRLF.
        Iterator<Entry<String, String>> it = paramMap.entrySet().iterator();
        StringBuffer params = new StringBuffer();
        boolean firstParm = true;
        while (it.hasNext()) {
          Map.Entry<String, String> pairs = it.next();
          if (!firstParm) {
            params.append("&");
          } 
          params.append(pairs.getKey() + "=" + URLEncoder.encode(pairs.getValue(), StandardCharsets.UTF_8.name()));
          firstParm = false;
        }

        writeln(outputStream, params.toString());

    }

    static void killThread(McsKeepAliveThread thread) {
      // The stop flag is set first and the interrupt wakes a thread blocked in a wait; join then
      // waits for it to end, unless the caller is interrupted, in which case this returns early.
      thread.stopThread();
      thread.interrupt();
      try {
        thread.join();
      } catch (InterruptedException ignore) {
      }
    }

    static String[] getHeader(String headerStr) {
      // Splits at the first colon only, so "Content-Range: bytes 0-9/10" gives "Content-Range" and
      // "bytes 0-9/10"; null when there is no colon.
      int i = headerStr.indexOf(":");
      if(i < 0) {
        return null;
      }
      String[] ret = new String[2];
      ret[0] = headerStr.substring(0, i).trim();
      ret[1] = headerStr.substring(i+1).trim();
      return ret; 
    }

     static void writeln(OutputStream output, String line) throws IOException {
      output.write(line.getBytes(StandardCharsets.UTF_8));
      output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

  /**
   * Return the fcs about URL given the fcs server URL.  All paths after servlet/fcs
   * are stripped and replaced with /about
   * @param fcsURL String Fcs server url
   * @return String 
   */ 
  static String aboutURLFixUp(String fcsURL) {
     return URLFixUp(fcsURL, "about");
  }
  
  static String pingURLFixUp(String fcsURL) {
    return URLFixUp(fcsURL, "ping");
 }
  
  private static String URLFixUp(String fcsURL, String servicePath) {
    String rtnUrl = fcsURL;
    // do around fixup
    if (fcsURL != null && fcsURL.length() > 0) {
      int fcsServletIndex = fcsURL.indexOf("servlet/fcs");
      StringBuilder builder = null;
      if (fcsServletIndex == -1) {
        builder = new StringBuilder(rtnUrl) ;
        if (fcsURL.charAt(fcsURL.length()-1) != '/') {
          builder.append("/");
        }
        builder.append("servlet/fcs/");
      } else {
        builder = new StringBuilder(fcsURL.substring(0, fcsServletIndex));
        builder.append("servlet/fcs/");
      }
      builder.append(servicePath);
      rtnUrl = builder.toString();
    }
    return rtnUrl;
  }

  static InputStream
      filterFactory(Class<? extends FilterInputStream> ifType, InputStream is)
      throws Exception {

    Constructor<? extends FilterInputStream> ctor =
        ifType.getConstructor(InputStream.class);
    // Requires a public constructor taking an InputStream on the filter type; otherwise the
    // reflection exception is thrown.
    return ctor.newInstance(is);

  }


  /*
   * Format of footer is:
    checksumfooter
   * <line containing checksum>
   
   */
  static String getFooterCKSum(LineBufReader lineReader, boolean isTrailer) throws IOException {
    String CKSum =null;

    String first = lineReader.readLine();
    // An empty first line means a multipart part: one line is skipped, header lines are read up to
    // a blank line, one of them must contain CHECKSUM_FOOTER, and the next line is the checksum.
    if(first.isEmpty()){
      // in a multipart mixed. get the footer header
      lineReader.readLine();
      boolean sawRequired = false;
      while(true) {
        String line = lineReader.readLine();
        if (line.isEmpty()) {
          break;
        }
        if (line.indexOf(FcsClient.CHECKSUM_FOOTER) >= 0) {
          sawRequired = true;
        }
      }
      if (!sawRequired) {
        throw new IOException("checksumfooter header is missing");
      }

      CKSum = lineReader.readLine();
    }else{
      // Otherwise one line is skipped and the next holds the checksum; outside a trailer one more
      // blank line is consumed, which leaves the reader past the footer.
      lineReader.readLine();
      CKSum = lineReader.readLine();
      if(!isTrailer)
        // read blank line, client has this extra
        lineReader.readLine();
    }
    return CKSum;
  }

  static int getCheckoutReadTimeout() {
    int retval = 600000;
    String sysPropVal = System.getProperty("fcsclient.checkout.readtimeout");
    if (null != sysPropVal) {
      // A value that is not a whole number throws NumberFormatException here rather than falling
      // back to the default.
      retval = Integer.parseInt(sysPropVal);
    }
    return retval;
  }

  static void dumpException(Exception ex) {
    String trace = System.getProperty("fcsclient.trace.error");
    // Stack traces are printed only when the property is "true" in any letter case.
    if ((null != trace) && trace.equalsIgnoreCase("true")) {
      ex.printStackTrace(System.err);
    }
  }

  public static int getSendTicketReadTimeout() {
    int retval = 120000;
    String sysPropVal = System.getProperty("fcsclient.sendticket.readtimeout");
    if (null != sysPropVal) {
      retval = Integer.parseInt(sysPropVal);
    }
    return retval;
  }

  public static int getCheckinReadTimeout() {
    int retval = 120000;
    String sysPropVal = System.getProperty("fcsclient.checkin.readtimeout");
    if (null != sysPropVal) {
      retval = Integer.parseInt(sysPropVal);
    }
    return retval;
  }
  
  /**
   * Null when Zstandard is unavailable or disabled by FCS_NO_ZSTD.
   */
  public static Constructor<? extends FilterOutputStream> getZstdoutctor() {
    return zstdOutCtor;
  }
  
  public static Constructor<? extends FilterInputStream> getZstdinctor() {
    return zstdInCtor;
  }
}
