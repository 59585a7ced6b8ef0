package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cursor-style source: getInputStream, getFileName, getFormat and getFileSize describe the current
 * file. next advances to the following file, and reset returns to the initial state.
 */
public interface InputStreamSource_2 {

	/**
	 * Get current file input stream
	 * @return current file input stream
	 */
	public InputStream getInputStream() throws IOException;
	
	/**
	 * Return the current file name. The InputStream SHOULD have the associated size
	 * available to avoid buffering the entire InputStream into memory. The file
	 * name should be fully qualified when possible as some adaptors require an
	 * input stream to be passed around together with fully qualified paths. The
	 * adaptor itself can strip paths when it needs to do so.
	 * 
	 * @return current file name
	 */
	public String getFileName();
	
	/**
	 * Is there more file(s) to upload?
	 * @return true, if there is more file(s) to upload; false, otherwise.
	 */
	public boolean hasNext();
	
	/**
	 * Get the file format of the current file. So the same InputStreamSource may contain several 
	 * formats (ASC_TextCAD, AutoCAD etc). This format value will be stored on Vault
	 * @return format or "generic" when not set.
	 */
	public String getFormat();
	
	/**
	 * get the file size of the current file.
	 * 
	 * @return file size or -1 if size can't be determined.
	 */
	public long getFileSize();
	
	/**
	 * 
	 * Go to next InputStream
	 */
	public void next();
	
	/**
	 * Reset the status of this InputStreamSource to initial state
	 */
	public void reset();
}
