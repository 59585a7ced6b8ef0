package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsHttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class for doing a range checkout, which can be called using multiple threads
 */
public class FcsRangeCheckout implements Runnable {

  /**
   * Start range to be checked out
   */
  private long start;

  /**
   * End range to be checked out
   */
  private long end;

  /**
   * Url of the file to checkout
   */
  private String urlStr;

  /**
   * cookieStr is what is returned by the MCS and contains the LTPAToken
   */
  private String cookieStr;

  /**
   * Name of the file to checkout
   */
  private String fileName;

  /**
   * OutputStream which will contain the range content
   */
  private OutputStream os;

  /**
   * A monitor object to monitor this checkout
   */
  private StatusMonitor monitor;

  /**
   * Whether the range is zipped; updated from the server response
   */
  private boolean zip;

  /**
   * Whether a network checksum is used for the checkout; updated from the server response
   */
  private boolean networkChecksum;

  /**
   * rangeCheckoutThrowable- for holding any throwable during thread 
   * executing.
   */
  public Throwable rangeCheckoutThrowable;

  /**
   * Constructor for FcsRangeCheckout
   * @param start Start range to be checkouted out
   * @param end End range to be checkouted out
   * @param urlStr Url of the file to checkout
   * @param cookieStr Cookie is what is returned by the MCS and contains the LTPAToken
   * @param monitor A monitor object to monitor this checkout
   * @param os OutputStream which will contain the range content
   * @param fileName Name of the file to checkout
   * @param zip Zip if true
   * @param networkChecksum Use network checksum if true
   */
  public FcsRangeCheckout(long start, long end, String urlStr,
      String cookieStr, StatusMonitor monitor, OutputStream os, String fileName,
      boolean zip, boolean networkChecksum) {
    this.start = start;
    this.end = end;
    this.urlStr = urlStr;
    this.cookieStr = cookieStr;
    this.fileName = fileName;
    this.os = os;
    this.monitor = monitor;
    this.zip = zip;
    this.networkChecksum = networkChecksum;
  }

  /**
   * run the thread and checkout the range
   */
  public void run() {
    // Runs one range request; any failure is stored in rangeCheckoutThrowable instead of being
    // thrown, so the caller must check that field once the thread has ended.
    try {
      URL url = new URL(urlStr);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      connection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      connection.setRequestProperty("User-Agent", "Enovia/MatrixOne");
      connection.setRequestProperty(FcsClient.FCS_VERSION_HEADER, FcsVersion.getCurrentVersionString()); 
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setUseCaches(false);

      if (zip) {
        connection.setRequestProperty(FcsClient.FCS_FORCE_ZIP_HEADER, "true");
        connection.setRequestProperty(FcsClient.FCS_ENCODE_ZIP_FILENAMES, "true");
      }
      if(networkChecksum){
        connection.setRequestProperty(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL, "true");
      }
      if (cookieStr != null) {
        connection.setRequestProperty("Cookie", cookieStr);
      }
      connection.setRequestMethod("GET");

      // -1 marks an open bound: 10 and 19 give "bytes=10-19", start 10 alone gives "bytes=10-",
      // and end 19 alone gives "bytes=-19", which HTTP reads as the last 19 bytes. With both at -1
      // no Range is sent.
      if (start != -1 && end != -1) {
        connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
      } else if (start != -1) {
        connection.setRequestProperty("Range", "bytes=" + start + "-");
      } else if (end != -1) {
        connection.setRequestProperty("Range", "bytes=-" + end);
      }
      connection.connect();


      if (connection.getResponseCode() != 200
          && connection.getResponseCode() != 206) {
        throw new FcsHttpResponseException(
          urlStr, 
          connection.getResponseCode(), 
          connection.getResponseMessage(), 
          FcsClient.getErrorMessage(connection));          
      }
      // The server has the final say on zip and checksum mode; a missing header means false.
      zip = "true".equals(connection.getHeaderField(FcsClient.FCS_FORCE_ZIP_HEADER));
      networkChecksum = "true".equals(connection.getHeaderField(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL));
      String clRange = connection.getHeaderField("Content-Range");
      if (clRange == null) {
        throw new Exception("Missing Content-Range header");
      }
      // "bytes 0-99/1000" splits on '-', '/' and space into "bytes", "0", "99", "1000".
      String[] cls = clRange.split("[-/ ]");
      long rstart = Long.parseLong(trimOWS(cls[1]));
      long rend = Long.parseLong(trimOWS(cls[2]));
      // The range is checked only when both bounds were requested; otherwise the server's range is
      // adopted so that the size checks use the real length.
      if ((start != -1 && end != -1 && (rstart != start || rend != end))) {
        throw new Exception("Server return an unexpected range : "
            + trimOWS(cls[1]) + "-" + trimOWS(cls[2]) + "instead of " + start
            + "-" + end);
      }
      start = rstart;
      end = rend;

      String cl = connection.getHeaderField("Content-Disposition");
      // Content-Disposition is optional
      if (cl != null) {
        String pat = "filename=";
        int index = cl.indexOf(pat);
        if (index == -1) {
          throw new Exception(
              "Unable to retrieve filename in Content-Disposition: \"" + cl
                  + "\"");
        }
        // Takes the name to the end of the header, then reinterprets its ISO-8859-1 bytes as
        // UTF-8.
        String filename = cl.substring(index + pat.length());
        if (filename.startsWith("\"") && filename.endsWith("\"")) {
          filename = filename.substring(1, filename.length() - 1);
        }
  
        // pick up UTF8 names from the header.  
        filename = new String(filename.getBytes("ISO-8859-1"), "UTF8");
        if (!zip) {
          if (!filename.equals(fileName)) {
            throw new Exception("Incorrect file name, expecting : " + fileName + ", get : "
                + filename);
          }
        } else {
          // Expected zip name is cut at the first dot: "a.b.pdf" gives "a.zip", "notes" gives
          // "notes.zip", and ".rc" keeps its dot as ".rc.zip".
          String expectedName = fileName;
          if (!fileName.endsWith(".zip")) {
            int dotIndex = fileName.indexOf(".");
            if (dotIndex > 0) {
              expectedName = fileName.substring(0, dotIndex);
            }
            expectedName += ".zip";
          }
          if (!filename.equals(expectedName)) {
            throw new Exception("Incorrect file name, expecting : " + expectedName + ", get : "
                + filename);
          }
        }
      }


      try (InputStream is = connection.getInputStream()) {
        InputStream instream = is;


        if (zip) {
          // Only the first zip entry is read; its name is Mime64-decoded and read as UTF-8.
          ZipInputStream zipinstream = new ZipInputStream(instream);
          ZipEntry entry = zipinstream.getNextEntry();
          instream = zipinstream;
          String decodedName =
              new String(Mime64.decode(entry.getName()), "UTF8");
          if (!fileName.equals(decodedName)) {
            throw new Exception("Incorrect file name, expecting : " + fileName
              + ", get : " + decodedName);
          }
        }

        // The copy is capped at the range length, e.g. 100 bytes for 0-99, so the checksum footer
        // after the payload is left on the stream and read in trailer mode.
        if (networkChecksum && !zip) {
          FcsCheckSumInputStream ckstream = new FcsCheckSumInputStream(instream);
          long size = FcsClient.transport(monitor, ckstream, os, end - start + 1);
          if (size != end - start + 1) {
            throw new Exception("Incorrect part size, expecting : " + (end - start + 1)
              + ", get : " + size);
          }
          String clientChecksum = ckstream.getDigestInHEX();
          LineBufReader lineReader = new LineBufReader(instream,
            StandardCharsets.ISO_8859_1);
          String serverChecksum = FcsClientUtils.getFooterCKSum(lineReader, true);
          if(!clientChecksum.equals(serverChecksum)){
            throw new RuntimeException("Network Checksum Error, \n" +
                " client checksum is "+clientChecksum+"\n" +
                " server checksum is "+serverChecksum+"\n"+
                " corrupted stream: "+fileName);
          }
        } else {
          long size = FcsClient.transport(monitor, instream, os);
          if (size != end - start + 1) {
            throw new Exception("Incorrect part size, expecting : " + (end - start + 1)
              + ", get : " + size);
          }
        }

      }

    } catch (Throwable ex) {
      // Catches Errors as well, so the thread always ends normally and the caller sees the failure
      // only through this field.
      rangeCheckoutThrowable = ex;
    }
    finally {
      try {
        // The output stream is always closed here, on success or failure, so the caller must not
        // expect to write to it afterwards.
        if (os != null)
          os.close();
      } catch (IOException ex) {
        // A failed close, e.g. of the final flush, is stored unless an earlier failure is.
        if (rangeCheckoutThrowable == null)
          rangeCheckoutThrowable = ex;
      }
    }
  }

  /**
   * Trim leading and trailing optional whitespace (spaces and tabs).
   */
  public static String trimOWS(String str) {
    // Only spaces and tabs are removed: " 12\t" gives "12".
    int start = 0;
    int end = str.length();

    // skip leading OWS.
    while (start < end && (str.charAt(start) == ' ' || str.charAt(start) == '\t'))
      start++;
    while (start < end && (str.charAt(end - 1) == ' ' || str.charAt(end - 1) == '\t'))
      end--;
    return str.substring(start, end);
  }
}
