/*
 * Presents the files of a FcsLFFileInfo collection one at a time, with the cursor _pos picking
 * which entry the name, format, size and stream methods describe. FcsClientLargeFile passes one to
 * FcsClient.checkin as its classical check-in path.
 */
package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.StatusMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class FcsLFInputStreamSource implements InputStreamSource_2 {

	/**
	 * Becomes true inside next() when _pos reaches the collection size. For two files, the second
	 * next() call sets _pos to 2 and ends the iteration.
	 */
	private boolean _done = false; // set once all files have been iterated
	private String _srcDirectory = null;
	private Vector<FcsLFFileInfo> _fcsLFFileInfoColl = null;
	private int _pos = 0;

	public FcsLFInputStreamSource(String srcDirectory, Vector<FcsLFFileInfo> fcsLFFileInfoColl) {
		this._srcDirectory = srcDirectory;
		this._fcsLFFileInfoColl = fcsLFFileInfoColl;
	}

	public InputStream getInputStream() throws IOException {
		return new BufferedInputStream(new FileInputStream(getFile()));
	}

	/**
	 * Falls back to the physical path when the logical name is null or empty.
	 */
	public String getFileName() {
		String fileName = _fcsLFFileInfoColl.elementAt(_pos).getLogicalFileName();

		if (null == fileName || 0 >= fileName.length()) {
			fileName = this.getPhysicalFileName();
		}
		return fileName;
	}

	/**
	 * Prefixes the source directory with the platform separator only when that directory is
	 * non-empty.
	 */
	public String getPhysicalFileName() {
		String fileName = null;
		if (null != _srcDirectory && 0 < _srcDirectory.length()) {
			fileName = _srcDirectory + File.separator + _fcsLFFileInfoColl.elementAt(_pos).getFileName();
		} else {
			fileName = _fcsLFFileInfoColl.elementAt(_pos).getFileName();
		}
		return fileName;
	}

	public boolean hasNext() {
		return !_done;
	}

	public void next() {
		_pos++;
		if (null != this._fcsLFFileInfoColl) {
			if (_pos == _fcsLFFileInfoColl.size()) {
				_done = true;
			}
		} else {
			_done = true;
		}
	}

	public void reset() {
		_pos = 0;
		_done = false;
	}

	public StatusMonitor getMonitor() {
		return null;
	}

	/**
	 * Reads the length from disk on each call, so a missing file reports 0.
	 */
	public long getFileSize() {
		return getFile().length();
	}

	private File getFile() {
		return new File(this.getPhysicalFileName());
	}

	public String getFormat() {
		return _fcsLFFileInfoColl.elementAt(_pos).getFileFormat();
	}
}
