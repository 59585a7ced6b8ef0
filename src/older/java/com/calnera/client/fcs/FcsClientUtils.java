/*
 * Static helpers shared by the client's request code. They build multipart form fields and measure
 * their byte lengths, encode POST parameters, and point server URLs at servlet endpoints. They
 * also read checksum footers from responses, read timeout and trace settings from system
 * properties, and stop keep-alive threads. Text goes out through writeln as UTF-8 lines ending in
 * CRLF.
 */
package com.calnera.client.fcs;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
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
import java.util.Set;

final class FcsClientUtils
{
  static final String INSTREAM_FILTER       = "instreamfilter";

  static String getFormatFieldName(int index)
  {
    return FcsClient.FORMAT_FIELD_NAME + index;
  }

  static String getFilenameFieldName(int index)
  {
    return FcsClient.FILENAME_FIELD_NAME + index;
  }

  static String getCorelationIDName(int index)
  {
    return FcsClient.CORELATION_FIELD_NAME + index;
  }

  /**
   * Sizes the checksum footer before the real checksum exists: a placeholder of 37 spaces has the
   * same UTF-8 byte count as the 37-character checksum text, so the encoded field length matches.
   */
  static int getFooterLength(String boundary) throws IOException
  {
    StringBuilder value = new StringBuilder(FcsCheckSumInputStream.DEFAULT_CHECKSUM_LEN);
    for (int i = 0; i < FcsCheckSumInputStream.DEFAULT_CHECKSUM_LEN; i++)
    {
      value.append(" ");
    }

    return getFormFieldLen(boundary, "checksumfooter", value.toString());
  }

  /**
   * The service class is looked up by name at run time; the method must be public and static,
   * since invoke gets a null target.
   */
  static Object invkokeServiceMethod(String methodName, Object[] params, Class<?>[] parameters)
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Class<?> serviceClass = Class.forName("com.calnera.fcs.fcs.FcsService");

    Method method = serviceClass.getMethod(methodName, parameters);

    return method.invoke(null, params);
  }

  static void writeFormField(OutputStream os, String boundary, String fieldName, String value) throws IOException
  {
    writeln(os, "--" + boundary);
    writeln(os, "Content-Disposition: form-data; name=\"" + fieldName + "\"");
    writeln(os, "");
    writeln(os, value);
  }

  /**
   * Writes the field into a scratch buffer and returns its byte count, so the length always agrees
   * with what writeFormField emits.
   */
  private static int getFormFieldLen(String boundary, String fieldName, String value) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
    writeFormField(bos, boundary, fieldName, value);
    return bos.size();
  }

  /**
   * Keys go out as given, and values are URL-encoded as UTF-8 and joined with & in map iteration
   * order. For example, {a="x y", b="1"} gives a=x+y&b=1 followed by CRLF, and an empty map writes
   * only CRLF.
   */
  static void addPostFormParams(OutputStream os, Map<String, String> fcsClientArgs) throws Exception
  {
    Set<Entry<String, String>> kvSet = fcsClientArgs.entrySet();
    Iterator<Entry<String, String>> it = kvSet.iterator();

    StringBuffer buf = new StringBuffer();
    boolean first = true;
    while (it.hasNext()) {
      Entry<String, String> e = it.next();
      if (!first) {
        buf.append("&");
      }
      buf.append(e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8.name()));
      first = false;
    }

    writeln(os, buf.toString());

  }

  /**
   * Asks the thread to stop, interrupts any blocking wait, then waits for it to finish; an
   * interrupt of the calling thread during the join ends the wait early.
   */
  static void killThread(McsKeepAliveThread keepAliveThread)
  {
    keepAliveThread.stopThread();
    keepAliveThread.interrupt();
    try
    {
      keepAliveThread.join();
    }
    catch (InterruptedException e)
    {
      // Do nothing
    }
  }

  /**
   * Splits on the first colon only, so "Host: a:80" gives ["Host", "a:80"]; a line without a colon
   * yields null.
   */
  static String[] getHeader(String headerstring)
  {
    String[] returnarray = null;
    String delims = ":";
    int index = headerstring.indexOf(delims);
    if (index >= 0)
    {
      returnarray = new String[2];
      returnarray[0] = headerstring.substring(0, index).trim();
      returnarray[1] = headerstring.substring(index + 1).trim();
    }
    return returnarray;
  }

  static void writeln(OutputStream os, String value) throws IOException
  {
    os.write(value.getBytes(StandardCharsets.UTF_8));
    os.write("\r\n".getBytes(StandardCharsets.UTF_8));
  }

  static String aboutURLFixUp(String urlInput)
  {
    return URLFixUp(urlInput, "about");
  }

  static String pingURLFixUp(String urlInput)
  {
    return URLFixUp(urlInput, "ping");
  }

  private static String URLFixUp(String urlInput, String verb)
  {
    String retval = urlInput;
    if (urlInput != null && urlInput.length() > 0)
    {
      int indexOfFcsServlet = urlInput.indexOf("servlet/fcs");
      if (indexOfFcsServlet == -1)
      {
        if (urlInput.charAt(urlInput.length() - 1) != '/')
        {
          retval = retval + '/';
        }
        retval = retval + "servlet/fcs/";
      }
      else
      {
        retval = urlInput.substring(0, indexOfFcsServlet) + "servlet/fcs/";
      }
      retval = retval + verb;
    }

    return retval;
  }

  /**
   * The class must have a public constructor taking a single InputStream, since getConstructor
   * finds only public ones.
   */
  static InputStream filterFactory(Class<? extends FilterInputStream> clazz, InputStream in) throws Exception
  {
    Constructor<? extends FilterInputStream> cons = clazz.getConstructor(InputStream.class);
    return cons.newInstance(in);
  }

  /**
   * Returns the checksum value from a footer in either layout. The first line read decides the
   * layout, with an empty line meaning multipart, and that line is consumed in both cases.
   */
  static String getFooterCKSum(LineBufReader parser,boolean keepLastLine) throws IOException
  {
    if (parser.readLine().isEmpty())
    {
      // Multipart footer:
      // --<boundary>
      // <header lines, one of them naming "checksumfooter">
      // <empty line>
      // <Value>
      parser.readLine(); // consume boundary line
      boolean footerHeaderFound = false;
      while (true)
      {
        String line = parser.readLine();
        if (line.isEmpty())
        {
          if (!footerHeaderFound)
            throw new IOException("checksumfooter header is missing");
          return parser.readLine(); // checksum value
        }
        if (line.indexOf("checksumfooter") >= 0)
          footerHeaderFound = true;
      }
    }

    // Header footer:
    // checksumfooter:
    // <Value>
    // empty line
    parser.readLine(); // consume header line
    String serverSideCksum = parser.readLine(); // checksum value

    // With keepLastLine true the trailing empty line stays unread for the caller.
    if(!keepLastLine)
  	  parser.readLine(); // consume the empty line

    return serverSideCksum;
  }
  /**
   * Defaults to 600,000 ms (10 minutes); the property value must be a decimal integer, or parseInt
   * throws NumberFormatException.
   */
  static int getCheckoutReadTimeout()
  {
     int iTimeout = 10 * 60 * 1000;
     String timeOutProp = System.getProperty("fcsclient.checkout.readtimeout");
     if(null != timeOutProp)
     {
         iTimeout = Integer.parseInt(timeOutProp);
     }

     return iTimeout;
  }
  /**
   * Stack traces are printed only when fcsclient.trace.error is "true", ignoring case.
   */
  static void dumpException(Exception ex)
  {
	    String prop = System.getProperty("fcsclient.trace.error");
	    if (null != prop && prop.equalsIgnoreCase("true"))
	    {
	      ex.printStackTrace(System.err);
	    }
  }
  /**
   * Defaults to 120,000 ms (two minutes) unless the property is set; getCheckinReadTimeout follows
   * the same pattern with its own property.
   */
  public static int getSendTicketReadTimeout()
  {
     int iTimeout = 2 * 60 * 1000;
     String timeOutProp = System.getProperty("fcsclient.sendticket.readtimeout");
     if(null != timeOutProp)
     {
         iTimeout = Integer.parseInt(timeOutProp);
     }

     return iTimeout;
  }
  public static int getCheckinReadTimeout()
  {
     int iTimeout = 2 * 60 * 1000;
     String timeOutProp = System.getProperty("fcsclient.checkin.readtimeout");
     if(null != timeOutProp)
     {
         iTimeout = Integer.parseInt(timeOutProp);
     }

     return iTimeout;
  }
}
