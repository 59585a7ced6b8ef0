package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 
 * 
 * Wrap a InputStream with this class, and when stream closed, a digest will be
 * available.
 * 
 */
public class FcsCheckSumInputStream extends FilterInputStream {

  /**
   * Algorithm name handed to MessageDigest, and also the prefix of every hex checksum, as in
   * "{MD5}".
   */
  public static String DEFAULT_CHECKSUM_SCHEME = "MD5";
  /**
   * Width of a hex checksum: the 5 characters of "{MD5}" plus 32 hex digits for the 16-byte MD5
   * digest gives 37.
   */
  public static final int DEFAULT_CHECKSUM_LEN = 37;

  /**
   * A <code>MessageDigest</code> object to update as this stream is read
   */
  private MessageDigest md;

  private String checksum = null;

  private String checksumToCompare = null;

  /**
   * Constructor for FcsCheckSumInputStream.
   * @param in A InputStream to wrap in checksum
   * @param checksumToCompare a string represent the checksum to compare, if null or empty, no comparaison 
   * @throws Exception
   */
  public FcsCheckSumInputStream(InputStream in, String checksumToCompare)
      throws Exception {
    super(in);
    // Setting the FCS_BC property to "true" selects the "BC" provider; if it is not registered,
    // getInstance throws and the constructor fails.
    if (System.getProperty("FCS_BC", "false").equals("true")) {
           md = MessageDigest.getInstance(DEFAULT_CHECKSUM_SCHEME, "BC");
    } else {
      md = MessageDigest.getInstance(DEFAULT_CHECKSUM_SCHEME);
    }
    this.checksumToCompare = checksumToCompare;
  }

  /**
   * Constructor for FcsCheckSumInputStream.
   * @param in  A InputStream to wrap in checksum
   * @throws Exception
   */
  public FcsCheckSumInputStream(InputStream in) throws Exception {
    this(in, null);
  }

  /**
   * Closes this input stream and checksum will be available
   * if checksum comparaison is enable and failed , throw a FcsBadDBChecksumException 
   * @throws IOException
   */
  public void close() throws IOException {
    // The wrapped stream is closed before the digest is finalised, so a mismatch is thrown after
    // it is already closed.
    super.close();
    getDigestInHEX();
    // The check runs only when a non-empty checksum was given; it must include the "{MD5}" prefix
    // to match.
    if (checksumToCompare != null && checksumToCompare.length() > 0) {
      if (!checksumToCompare.equals(checksum)) {
        String message = "Checksums comparaison failed, DB checksum is "
            + checksumToCompare + ", runtime checksum is " + checksum;
        throw new FcsBadDBChecksumException(message);
      }
    }
  }

  /**
   * Skip n bytes from input
   * @param n Skip n bytes
   * @return	the actual number of bytes skipped.
   */
  public long skip(long n) throws IOException {
    long sk = 0;
    // Skipped bytes are read through this stream, at most 8 KB at a time, so that the digest
    // covers them; the result is below n only at end of stream.
    while (sk < n) {
      byte[] buff = new byte[8 * 1024];
      int amt = (int) Math.min(n - sk, buff.length);
      int bytesRead = read(buff, 0, amt);
      // end of stream reached
      if (bytesRead < 0) {
        break;
      }
      sk += bytesRead;
    }
    return sk;
  }

  /**
   * Mark is refused because a reset would feed the re-read bytes into the digest a second time.
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Reads some bytes from the contained input stream 
   * @param b to transfer bytes into
   * @return -1 if stream ended
   */
  public int read(byte[] b) throws IOException {
    int bytesRead = in.read(b);
    if (bytesRead != -1) {
      md.update(b, 0, bytesRead);
    }
    return bytesRead;
  }

  /**
  * Reads up to len bytes of data from the contained input stream into an array of bytes.
   * @param b to transfer bytes into
   * @return -1 if stream ended
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int bytesRead = in.read(b, off, len);
    if (bytesRead != -1) {
      md.update(b, off, bytesRead);
    }
    return bytesRead;
  }

  /**
   * Reads the next byte of data from this input stream. 
   * @return a byte
   */
  public int read() throws IOException {
    int s_byte = in.read();
    if (s_byte != -1) {
      md.update((byte) s_byte);
    }
    return s_byte;
  }

  /**
   * Function to retrieve digest in Hexadecimal form
   * @return String
   */
  public String getDigestInHEX() {
    // digest() resets the MessageDigest, so the first result is cached and every later call
    // returns that same string.
    if (checksum == null) {
      byte[] bytes = md.digest();
      StringBuffer sb = new StringBuffer("{"+DEFAULT_CHECKSUM_SCHEME+"}");
      for (int i = 0; i < bytes.length; i++) {
        // Adding 0x100 and dropping the first character keeps a leading zero: 0x0a gives "10a",
        // then "0a".
        sb.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
      }
      checksum = sb.toString();
    }
    return checksum;
  }
}
