package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 	
 * 	Wrap a OutputStream with this class, and when stream closed, a digest will be
 * 	available.
 * 
 */
public class FcsCheckSumOutputStream extends FilterOutputStream {

  /** A <code>MessageDigest</code> object to update as this stream is written
   */
  private MessageDigest md;

  private String checksum = null;

  private String checksumToCompare = null;

  /**
   * Constructor for FcsCheckSumOutputStream.
   * @param out A OutputStream to wrap in checksum
   * @param checksumToCompare a string represent the checksum to compare, if null or empty, no comparaison 
   * @throws Exception
   */
  public FcsCheckSumOutputStream(OutputStream out, String checksumToCompare) throws Exception {
    super(out);
    if (System.getProperty("FCS_BC", "false").equals("true")) {
           md = MessageDigest.getInstance(FcsCheckSumInputStream.DEFAULT_CHECKSUM_SCHEME, "BC");
    } else {
      md = MessageDigest.getInstance(FcsCheckSumInputStream.DEFAULT_CHECKSUM_SCHEME);
    }
    this.checksumToCompare = checksumToCompare;
  }

  /**
   * FilterOutputStream.close flushes and closes the wrapped stream first; the checksum is then
   * finalised, and a mismatch is thrown only after the data is already written.
   */
  public void close() throws IOException {
    super.close();
    getDigestInHEX();
    if (checksumToCompare != null && checksumToCompare.length() > 0) {
      if (!checksumToCompare.equals(checksum)) {
        String message = "Checksums comparaison failed, DB checksum is "
            + checksumToCompare + ", runtime checksum is " + checksum;
        throw new FcsBadDBChecksumException(message);
      }
    }
  }

  /**
   * Function to write to the OutputStream, and checksum will be updated accordingly
   * @param b bytes to write
   */
  public void write(byte[] b) throws IOException {
    // Sends whole arrays through the three-argument write so each byte is hashed exactly once.
    write(b, 0, b.length);
  }

  /**
   * Function to write to the OutputStream, and checksum will be updated accordingly
   * @param b bytes to write
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The data is written before hashing, so a failed write leaves the digest unchanged.
    out.write(b, off, len);
    // md is null once the checksum has been taken; later writes still reach the stream but are not
    // hashed.
    if (md != null)
      md.update(b, off, len);
  }

  /**
   * Function to write to the OutputStream, and checksum will be updated accordingly
   * @param b the byte to write
   */
  public void write(int b) throws IOException {
    out.write(b);
    if (md != null)
      md.update((byte) b);
  }

  /**
   * Function to retrieve digest in Hexadecimal form
   * @return String
   */
  public String getDigestInHEX() {
    if (checksum == null) {
      byte[] bytes = md.digest();
      StringBuffer sb = new StringBuffer("{"+FcsCheckSumInputStream.DEFAULT_CHECKSUM_SCHEME+"}");
      for (int i = 0; i < bytes.length; i++) {
        sb.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
      }
      checksum = sb.toString();
      // Dropping the digest keeps the cached checksum fixed, whatever is written afterwards.
      md = null;
    }
    return checksum;
  }
}
