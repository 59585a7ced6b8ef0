/*
 * Write-side counterpart of FcsCheckSumInputStream: every byte passed to the wrapped stream also
 * updates an MD5 digest. close() compares the final "{MD5}"-prefixed hex text with the expected
 * checksum and throws FcsBadDBChecksumException on a mismatch.
 */
package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FcsCheckSumOutputStream extends FilterOutputStream
{
	  private MessageDigest md;
	  private String checksum = null;
	  private String checksumToCompare = null;
	  
	  public FcsCheckSumOutputStream(OutputStream out,String checksum) throws Exception  {
	    super(out);
	    md = MessageDigest.getInstance(FcsCheckSumInputStream.DEFAULT_CHECKSUM_SCHEME);
	    checksumToCompare = checksum;
	  }
	  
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
	  
	  public void write(byte[] b) throws IOException {
	    this.write(b, 0, b.length);
	  }

	  /**
	   * Forwards the whole range to the wrapped stream in one call, rather than byte by byte as
	   * FilterOutputStream would.
	   */
	  public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	    if(md != null){
	      md.update(b, off, len);
	    }
	  }

	  public void write(int b) throws IOException{
	    out.write(b);
	    if(md != null){
	    	md.update((byte)b);
	    }
	  }	  
	  
	  /**
	   * After the first call md is set to null, so the write methods stop digesting and later
	   * calls return the cached text.
	   */
	  public String getDigestInHEX(){
	    if(checksum == null){
	    	byte[] digest = md.digest();
	    	StringBuffer sb = new StringBuffer("{" + FcsCheckSumInputStream.DEFAULT_CHECKSUM_SCHEME + "}");
	    	for (int i = 0; i < digest.length; i++){
		      sb.append(Integer.toString((digest[i]&0xff) + 0x100,16).substring(1));
	    	}
	    	checksum = sb.toString();
	    	md = null;
	    }
	    
	    return checksum;
	  }
}
