package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;

import java.io.File;

/**
 * The "FcsLFFileInfo" class provides the attributes and validation requirements for the large file
 * to be checked-in and checked-out out from/to the FCS Server
 * 
 */
public class FcsLFFileInfo {

	private String _fileName;
	private String _logicalFileName;
	private String _fileFormat;
	private FcsClientUniqueFile _fscUniqueFile;
	private File _stagingFile;

	/* ---------------------------------------- */
	/* Constructors */
	/* ---------------------------------------- */

	/**
	 * Constructor
	 * 
	 * @param fileName
	 * @param fileFormat
	 */
	public FcsLFFileInfo(String fileName, String fileFormat) {
		super();
		this._fileName = fileName;
		this._fileFormat = fileFormat;

		// The default logical name is the file name without its directory part; a null file name
		// gives a null logical name.
		this._logicalFileName = this.getPathTrimedFileName();
	}

	/**
	 * Constructor
	 * 
	 * @param fileName
	 * @param fileFormat
	 * @param logicalFileName
	 * @param stagingFile
	 */
	public FcsLFFileInfo(String fileName, String fileFormat, String logicalFileName, File stagingFile) {
		this(fileName, fileFormat, logicalFileName);

		this._stagingFile = stagingFile;
	}

	/**
	 * Constructor
	 * 
	 * @param fileName
	 * @param fileFormat
	 * @param logicalFileName
	 */
	public FcsLFFileInfo(String fileName, String fileFormat, String logicalFileName) {
		this(fileName, fileFormat);

		// Logical file name specific assignment
		if (null != logicalFileName && 0 < logicalFileName.length()) {
			// A null or empty logical name keeps the default set by the two-argument constructor.
			this._logicalFileName = logicalFileName;
		}
	}

	/* ---------------------------------------- */
	/* Accessors */
	/* ---------------------------------------- */

	public String getFileName() {
		return _fileName;
	}

	public String getLogicalFileName() {
		return this._logicalFileName;
	}

	public String getPathTrimedFileName() {
		String fileName = this._fileName;
		if (null != this._fileName) {
			// - keep the name of file removing the path
			int separatorPos = Math.max(_fileName.lastIndexOf('/'), _fileName.lastIndexOf('\\'));
			if (separatorPos > -1) {
				fileName = _fileName.substring(separatorPos + 1);
			}
		}
		return fileName;
	}

	public String getFileFormat() {
		return _fileFormat;
	}

	public void setUniqueFile(FcsClientUniqueFile uniqueFile) {
		this._fscUniqueFile = uniqueFile;
	}

	public FcsClientUniqueFile getUniqueFile() {
		return this._fscUniqueFile;
	}

	public File getStagingFile() {
		return _stagingFile;
	}

}
