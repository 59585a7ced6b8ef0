/*
 * Provides a platform file-system toolkit whose single instance is chosen when the class loads,
 * based on the local separator. Copy, hard-link and delete operations live here and use java.io
 * and NIO directly. Ownership and permission changes are abstract, and subclasses carry them out
 * by running shell commands. The static command path and CheckArgs are shared helpers for building
 * those command lines.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public abstract class FcsFSTk {

	private static FcsFSTk fcsFSTk = null;

	static {

		if (null == fcsFSTk) {

			// A "/" separator selects the POSIX implementation, and any other separator selects
			// the Windows one.
			if (File.separator.equals("/")) {

				fcsFSTk = new FcsUnixFSTk();
			}
			else {
				fcsFSTk = new FcsWinFSTk();
			}
		}
	}

	private static String _cmdPath = null;

	public static FcsFSTk getFcsFSTk() {
		return fcsFSTk;
	}

	public abstract void takeOwnership(String pvFilePath) throws Exception;

	public abstract void takeOwnership(String pvFilePath, String pvDefChownCmd)
			throws Exception;

	public void createLink(File src, File target) throws Exception {
		this.createLink(src, target, false);
	}
	public void createLink(File src, File target, boolean overwrite)
			throws Exception {
		Path srcPath = src.toPath();
		Path destPath = target.toPath();

		// Creates a hard link at target pointing to src; if target already exists, NIO throws
		// FileAlreadyExistsException.
		Files.createLink(destPath, srcPath);

	}

	/**
	 * Deletes the file, then its directory, then that directory's parent; File.delete removes a
	 * directory only when it is empty and returns false otherwise.
	 */
	public void deleteDirAndContent(FcsClientUniqueFile pvFile)
			throws Exception {

		if (null == pvFile) {
			return;
		}

		File file = new File(pvFile.getFullPathFile());
		file.delete();

		file = file.getParentFile();

		file.delete();
		// For a path with fewer than two parent levels, getParentFile returns null and this throws
		// NullPointerException.
		file.getParentFile().delete();

	}

	public void deleteFile(String pvFile)
			throws Exception {

		File file = new File(pvFile);
		file.delete();
	}

	// Returns the elapsed copy time in seconds
	public String copyFile(File src, File target, boolean overwrite)
			throws Exception {

		long start = System.currentTimeMillis();
		Path srcPath = src.toPath();
		Path destPath = target.toPath();

		if (overwrite) {

			Files.copy(srcPath, destPath,
					StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			Files.copy(srcPath, destPath);
		}

		long end = System.currentTimeMillis();

		// Integer division truncates, so 1999 ms gives "1" and anything under a second gives "0".
		long time = (end - start) / 1000L;
		return Long.toString(time);

	}

	/**
	 * A value containing a double quote is ignored and the previous path is kept; null is ignored
	 * too.
	 */
	public static void setCmdPath(String pvCmdPath) {
		if (null != pvCmdPath) {

			if (pvCmdPath.indexOf('\"') < 0) {

				_cmdPath = pvCmdPath;
			}
		}
	}

	public static String getCmdPath() {
		return _cmdPath;
	}

	// Builds a command line; quoted values must not contain double quotes
	public static String CheckArgs(String[] systemCallRawParams, String[] systemCallQuotedParams,
			String[] systemCallCompleteLeftParams) throws Exception {

		// Each piece is prefixed by a space, so raw {"icacls.exe "}, quoted {"C:\a"} and left
		// {"/grant x"} give " icacls.exe  \"C:\a\" /grant x".
		String systemCallParams = "";

		if (null != systemCallRawParams) {

			for (int i = 0; i < systemCallRawParams.length; ++i) {
				systemCallParams += " " + systemCallRawParams[i];
			}
		}

		if (null != systemCallQuotedParams) {

			for (int i = 0; i < systemCallQuotedParams.length; ++i) {

				if (systemCallQuotedParams[i].indexOf('\"') < 0) {
					systemCallParams += " \"" + systemCallQuotedParams[i]
							+ "\"";
				}
				else {
					throw new Exception(
							"input value contains forbidden character");

				}
			}
		}

		if (null != systemCallCompleteLeftParams) {

			for (int i = 0; i < systemCallCompleteLeftParams.length; ++i) {
				systemCallParams += " " + systemCallCompleteLeftParams[i];
			}
		}

		return systemCallParams;
	}

	public abstract void allowRead(String pvFilePath) throws Exception;

	public abstract void setWritable(String pvFilePath) throws Exception;

	public abstract void makeReadeableForServer(String pvFilePath)
			throws Exception;

	public abstract void giveDirectoryTraversalRights(File pvFileObj)
			throws Exception;

}
