package com.calnera.client.fcslargefile.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The "FcsLFOutputStream" class handles the streams to be checked-out from the FCS server to a target directory
 * 
 */
public class FcsLFOutputStream extends FileOutputStream {

	private final String _svFileFullPathName;
	private final boolean _bvIsreadOnly;

	public FcsLFOutputStream(String fileFullPathName, boolean isreadOnly) throws FileNotFoundException, IOException {
		super(fileFullPathName);
		_svFileFullPathName = fileFullPathName;
		_bvIsreadOnly = isreadOnly;
	}

	@Override
	public void close() throws IOException {
		// Closed first so all data is written before the file is made read-only.
		super.close();
		if (_bvIsreadOnly) {
			// mark the written file read-only once it is complete
			File file = new File(_svFileFullPathName);
			file.setReadOnly();
		}
	}

}
