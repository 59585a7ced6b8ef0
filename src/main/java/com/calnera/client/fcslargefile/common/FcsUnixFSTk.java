/*
 * Applies POSIX permissions through NIO's PosixFileAttributeView using three fixed permission
 * sets. Ownership changes run "sudo chown uid:gid path" through sh -c, falling back to an
 * ENOChgOwn command if that fails. The uid and gid are read once from "id -u" and "id -g" and
 * cached in static fields shared by all instances.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.Set;

public class FcsUnixFSTk extends FcsFSTk {

	private static String _svUid = null;
	private static String _svGid = null;
	private static final String _svDefChownCmd = " chown ";

	/**
	 * The sets are: owner full and others read; owner full and others traverse only; read-only for
	 * everyone.
	 */
	private Set<PosixFilePermission> posixPerms_RWX_USER_R_ALL, posixPerms_RWX_USER_X_ALL, posixPerms_R_ALL;
	public FcsUnixFSTk() {

		posixPerms_RWX_USER_R_ALL = PosixFilePermissions.fromString("rwxr--r--");
		posixPerms_RWX_USER_X_ALL = PosixFilePermissions.fromString("rwx--x--x");
		posixPerms_R_ALL = PosixFilePermissions.fromString("r--r--r--");

	}

	/**
	 * With add false, the file's permissions are replaced by perms; with add true, they become the
	 * union of perms and the current permissions.
	 */
	private void changeMod(Set<PosixFilePermission> perms, String path, boolean add) throws Exception {

		Path targetPath = Paths.get(path);

		if (add) {

			Set<PosixFilePermission> tmp = Files.getFileAttributeView(targetPath, PosixFileAttributeView.class).readAttributes().permissions();
			// Copying first keeps the shared field set from being permanently widened by addAll.
			perms = new HashSet<PosixFilePermission>(perms);
			perms.addAll(tmp);

		}

		Files.getFileAttributeView(targetPath, PosixFileAttributeView.class).setPermissions(perms);
	}

	private ProcExec systemCall(String[] systemCallRawParams,
			String[] systemCallQuotedParams, String[] systemCallCompleteLeftParams) throws Exception {

		StringBuilder systemCallParams = new StringBuilder();

		if (null != systemCallRawParams) {

			for (int i = 0; i < systemCallRawParams.length; ++i) {
				systemCallParams.append(' ').append(systemCallRawParams[i]);
			}
		}

		if (null != systemCallQuotedParams) {

			for (int i = 0; i < systemCallQuotedParams.length; ++i) {
				systemCallParams.append(' ').append(shellQuote(systemCallQuotedParams[i]));
			}
		}

		if (null != systemCallCompleteLeftParams) {

			for (int i = 0; i < systemCallCompleteLeftParams.length; ++i) {
				systemCallParams.append(' ').append(systemCallCompleteLeftParams[i]);
			}
		}

		// Raw and trailing pieces are interpreted by sh, while quoted pieces pass through
		// shellQuote and are taken literally.
		return ProcExec.exec(new ProcessBuilder("sh", "-c", systemCallParams.toString()));

	}

	// Wraps a value in single quotes so that sh takes it literally
	private static String shellQuote(String pvValue) {
		// For example, it's becomes 'it'\''s': the quote is closed, an escaped quote is emitted,
		// and the quoting reopens.
		return "'" + pvValue.replace("'", "'\\''") + "'";
	}

	private String systemCall(String cmd) throws Exception {

		// Output lines are joined with "\n" and the trailing newline is dropped, so "1000\n"
		// yields "1000".
		return ProcExec.exec(new ProcessBuilder("sh", "-c", cmd)).stdout;
	}

	public void takeOwnership(String pvFilePath) throws Exception {
		takeOwnership(pvFilePath, _svDefChownCmd);
	}

	public void takeOwnership(String pvFilePath, String pvDefChownCmd)
			throws Exception {

		// Any Throwable from the chown path triggers the fallback; if the fallback also fails, the
		// thrown exception carries both messages.
		try {
			String tchownCmd = pvDefChownCmd;

			String uid = getUid();
			String gid = getGid();

			if (null == tchownCmd || tchownCmd.length() == 0) {
				tchownCmd = _svDefChownCmd;
			}

			// Produces a command such as " sudo   chown  '1000:1000' '/the/path'".
			systemCall(new String[] { "sudo ", tchownCmd },
					new String[]{uid + ":" + gid, pvFilePath}, null);
		}
		catch (Throwable e) {

			try {

				systemCall(new String[] { "ENOChgOwn " },
						new String[]{pvFilePath}, null);

			}
			catch (Exception se) {
				throw new Exception(se.getMessage()
						+ "\nOriginal Error was : " + e.toString(), se);
			}
		}

		// Runs after either ownership path succeeds and replaces the permissions with owner full,
		// others read.
		changeMod(posixPerms_RWX_USER_R_ALL, pvFilePath, false);
	}

	public String getUid() throws Exception {

		if (null == _svUid) {

			// Only the first call spawns a process; later calls from any instance reuse the cached
			// string.
			_svUid = systemCall("id -u");
		}
		return _svUid;
	}

	public String getGid() throws Exception {

		if (null == _svGid) {
			_svGid = systemCall("id -g");
		}
		return _svGid;
	}

	public void allowRead(String pvFilePath) throws Exception {
		changeMod(posixPerms_RWX_USER_R_ALL, pvFilePath, false);
	}

	public void setWritable(String pvFilePath) throws Exception {
		changeMod(posixPerms_RWX_USER_R_ALL, pvFilePath, false);
	}

	public void makeReadeableForServer(String pvFilePath) throws Exception {
		changeMod(posixPerms_R_ALL, pvFilePath, true);
	}

	/**
	 * The grandparent directory is changed first and then the parent, both to owner full, others
	 * traverse; a missing parent level throws NullPointerException.
	 */
	public void giveDirectoryTraversalRights(File pvFileObj) throws Exception {

		changeMod(posixPerms_RWX_USER_X_ALL, pvFileObj.getParentFile()
				.getParent(), false);
		changeMod(posixPerms_RWX_USER_X_ALL, pvFileObj.getParent(), false);

	}

}
