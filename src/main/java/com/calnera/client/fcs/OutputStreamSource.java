package com.calnera.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * FCS client target of output streams: checkout asks it for one stream per file received.
 */
public interface OutputStreamSource {

	/**
	 * @param fileName the name of the file received
	 * @param zipped   true when the server sends the file as a zip
	 * @return the stream the file is written to
	 */
	public OutputStream getNextOutputStream(String fileName, boolean zipped) throws IOException;
}
