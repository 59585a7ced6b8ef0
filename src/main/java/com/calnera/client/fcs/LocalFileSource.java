package com.calnera.client.fcs;

import java.util.HashMap;

/**
 * read header part of MLC native collect buffer that has name of folders and
 * file names, it calls fileAvailale method for each file embedded in this
 * collect buffer
 * 
 */
public interface LocalFileSource {

	final public static String PATH = "path";
	final public static String FILENAME = "filename";
	final public static String HASHNAME = "hashname";
	final public static String CORELATIONID = "corelationid";

	/**
	 * called when start of a file
	 */
	default public void fileStart(String fullFileName, long fileSize) {
	}

	/**
	 * called when a file is available, @param hashName relative path of file
	 */
	public void fileAvailable(String hashName);

	/**
	 * called when a file is available, this gives the full path of file
	 * 
	 * @param hashName
	 *          relative path of file
	 */
	default public void fileAvailable(String fullFilename, String hashName) {
		// Drops the full name, so implementations that override only the one-argument
		// fileAvailable are still notified.
		fileAvailable(hashName);
	}

	/**
	 * when a file collection is in errors, called for each file in this
	 * collection
	 */
	public void fileError(HashMap<String, String> fileInfo, Exception er);

}
