/*
 * Wraps an input stream so every byte read, including bytes consumed by skip(), updates an MD5
 * digest. On close it compares the resulting "{MD5}"-prefixed hex string with an expected checksum
 * when one was given. A mismatch raises FcsBadDBChecksumException from close(), after the
 * underlying stream has already been closed.
 */
package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FcsCheckSumInputStream extends FilterInputStream
{
	  public static String DEFAULT_CHECKSUM_SCHEME = "MD5";
	  /**
	   * Length of the formatted checksum: the five characters of "{MD5}" plus 32 hex digits for a
	   * 16-byte digest give 37.
	   */
	  public final static int DEFAULT_CHECKSUM_LEN = 37;

	  private MessageDigest md;
	  private String checksum = null;
	  private String checksumToCompare = null;
	  
	  public FcsCheckSumInputStream(InputStream in,String checksum) throws Exception  {
	    super(in);
	    md = MessageDigest.getInstance(DEFAULT_CHECKSUM_SCHEME);
	    checksumToCompare = checksum;
	  }
	  
	  public FcsCheckSumInputStream(InputStream in) throws Exception  {
		  this(in,null);
	  }

	  
	  /**
	   * With no expected checksum, or an empty one, close() only computes and caches the digest.
	   */
	  public void close() throws IOException {
	    super.close();
	    getDigestInHEX();
	    if(checksumToCompare != null && checksumToCompare.length()>0){
	      if(!checksumToCompare.equals(checksum)){
	        String msg = "Checksums comparaison failed, DB checksum is " + checksumToCompare + ", runtime checksum is " + checksum;
	        throw new FcsBadDBChecksumException(msg);
	      }
	    }
	  }

	  public long skip(long n) throws IOException
	  {
	      long toSkip = n;
	      // Skipped bytes are read through this stream so that the digest covers them.
	      long numSkipped = 0;
	      while (numSkipped < toSkip)
	      {
	          byte[] b = new byte[8192];
	          int sizeToRead = (int) Math.min((toSkip - numSkipped), 8192);
	          int numRead = read(b, 0, sizeToRead);
	          // end of stream reached
	          if (numRead < 0)
	              break;
	          numSkipped += numRead;
	      }
	      return numSkipped;
	  }

	  /**
	   * Resetting would replay bytes already fed to the digest, so marking is not offered.
	   */
	  public boolean markSupported()
	  {
	      return false;
	  }
	  
	  public int read(byte[] b) throws IOException {
	    int retval = in.read(b);
	    if(retval != -1){
	    	md.update(b, 0, retval);
	    }
	    return retval;
	  }

	  public int read(byte[] b, int off, int len) throws IOException {
	    int retval = in.read(b, off, len);
	    if(retval != -1){
	    	md.update(b, off, retval);
	    }
	    return retval;
	  }

	  public int read() throws IOException {
	    int retval = in.read();
	    if(retval != -1){
	    	md.update((byte)retval);
	    }
	    return retval;
	  }	
	  
	  /**
	   * Finishes the digest on the first call and caches the text; MessageDigest.digest() resets
	   * the digest, so later calls return the cached value. Each byte maps to exactly two hex
	   * digits: 0x0a plus 0x100 is 0x10a, printed "10a", and dropping the first character gives
	   * "0a".
	   */
	  public String getDigestInHEX(){
	    if(checksum == null){
	    	byte[] digest = md.digest();
	    	StringBuffer sb = new StringBuffer("{" + DEFAULT_CHECKSUM_SCHEME + "}");
	    	for (int i = 0; i < digest.length; i++){
		      sb.append(Integer.toString((digest[i]&0xff) + 0x100,16).substring(1));
	    	}
	    	checksum = sb.toString();
	    }
	    
	    return checksum;
	  }
}
