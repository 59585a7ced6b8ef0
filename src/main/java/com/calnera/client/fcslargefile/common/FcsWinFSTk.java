/*
 * Maps each permission request to a command line built from icacls, cacls or an ENOChgOwn.exe
 * helper and runs it through cmd.exe /c. CheckArgs rejects any file path containing a double
 * quote. The user name for cacls is resolved lazily, preferring the helper's output over the JVM's
 * user.name. Setting a file writable and granting directory traversal do nothing on this platform.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;

public class FcsWinFSTk extends FcsFSTk {

	private enum Permission {
		PERM_GRANT_R_ALL, PERM_GRANT_R_D_WA_ALL, PERM_REVOKE_OTHER_ALL, PERM_RWX_USER, PERM_FORCE_INHERITANCE,
	}

	private static String _fcsUserName = null;
	private final String _caclsCmd = "cacls.exe ";
	private final String _icaclsCmd = "icacls.exe ";

	public FcsWinFSTk() {

	}

	/**
	 * Builds, for example, " icacls.exe  \"C:\f\" /grant *S-1-1-0:(R)"; getPerm and getchmodCmd
	 * must agree on the same constant.
	 */
	public void changeMod(Permission pvPermission, String pvFilePath)
			throws Exception {

		String perm = getPerm(pvPermission);
		String chmodCmd = getchmodCmd(pvPermission);

		systemCall(new String[] { chmodCmd }, new String[] { pvFilePath },
				new String[] { perm });

	}

	private ProcExec systemCall(String[] systemCallRawParams, String[] systemCallQuotedParams,
			String[] systemCallCompleteLeftParams) throws Exception {

		String systemCallParams = CheckArgs(systemCallRawParams, systemCallQuotedParams,
				systemCallCompleteLeftParams);

		return ProcExec.exec(new ProcessBuilder("cmd.exe", "/c", "\"" + systemCallParams + "\""));
	}

	private String systemCall(String cmd) throws Exception {

		return ProcExec.exec(new ProcessBuilder("cmd.exe", "/c", "\"" + cmd + "\"")).stdout;
	}

	private String getPerm(Permission pvPermission) {
		String ret = null;

		switch (pvPermission) {
			case PERM_FORCE_INHERITANCE : {
				ret = "/inheritance:e";
				break;
			}
			case PERM_GRANT_R_ALL : {

				// S-1-1-0 is the well-known SID for Everyone; (R) grants read.
				ret = "/grant *S-1-1-0:(R)";
				break;
			}
			case PERM_GRANT_R_D_WA_ALL : {

				// Grants Everyone read, delete and write-attributes.
				ret = "/grant *S-1-1-0:(R,D,WA)";
				break;
			}

			case PERM_REVOKE_OTHER_ALL : {

				ret = "/remove:g *S-1-1-0";
				break;
			}
			case PERM_RWX_USER : {

				// cacls /P sets the named user's entry to full control (F).
				ret = "/P " + getFcsUserName() + ":F";

				break;
			}
		}

		return ret;
	}

	private String getchmodCmd(Permission pvPermission) {
		String tmpCmd = null;

		switch (pvPermission) {
			case PERM_FORCE_INHERITANCE :
			case PERM_GRANT_R_ALL :
			case PERM_GRANT_R_D_WA_ALL :
			case PERM_REVOKE_OTHER_ALL : {

				tmpCmd = _icaclsCmd;
				break;

			}
			case PERM_RWX_USER : {

				// cacls asks for confirmation when it replaces an ACL, so "Y" is piped in as the
				// answer.
				tmpCmd = "echo \"Y\" | " + _caclsCmd;
				break;

			}
			default : {

				tmpCmd = _caclsCmd;
				break;
			}

		}
		return tmpCmd;

	}

	/**
	 * With a command path "C:\tools", "ENOChgOwn.exe" becomes "C:\tools\ENOChgOwn.exe"; without
	 * one, the bare name is left for cmd to find.
	 */
	private static String getFullCmdPath(String pvCmd) {
		String ret = null;

		if (null != pvCmd) {

			if (null != getCmdPath()) {

				ret = getCmdPath() + File.separator + pvCmd;
			}
			else {

				ret = pvCmd;
			}
		}
		return ret;
	}

	public void takeOwnership(String pvFilePath) throws Exception {

		// Takes ownership with the helper's -f option before any ACL change.
		systemCall(new String[] { "\"" + getFullCmdPath("ENOChgOwn.exe") + "\"", " -f " },
				new String[] { pvFilePath }, null);

		changeMod(Permission.PERM_GRANT_R_D_WA_ALL, pvFilePath);
		changeMod(Permission.PERM_RWX_USER, pvFilePath);
		// cacls without /E replaces the whole ACL, so the Everyone grant that the preceding line
		// removed is applied again.
		changeMod(Permission.PERM_GRANT_R_D_WA_ALL, pvFilePath);

	}

	/**
	 * The chown command argument is ignored on this platform.
	 */
	public void takeOwnership(String pvFilePath, String pvDefChownCmd)
			throws Exception {

		takeOwnership(pvFilePath);
	}

	public String getFcsUserName() {

		if (null == _fcsUserName) {

			setFcsUserName();
		}

		return _fcsUserName;

	}

	public synchronized void setFcsUserName() {

		// The JVM's user.name is the fallback; non-empty helper output replaces it, and any
		// failure keeps the fallback.
		_fcsUserName = System.getProperty("user.name");

		try {
			String tmpStr = systemCall("\"" + getFullCmdPath("ENOChgOwn.exe") + "\" -uid");

			if (null != tmpStr) {

				if (!tmpStr.isEmpty()) {

					_fcsUserName = tmpStr;
				}
			}
		}
		catch (Throwable e) {
			// keep the system user name as fallback
		}

	}

	public void allowRead(String pvFilePath) throws Exception {

		// Grants Everyone read, delete and write-attributes, not read alone.
		changeMod(Permission.PERM_GRANT_R_D_WA_ALL, pvFilePath);

	}

	public void setWritable(String pvFilePath) throws Exception {

	}

	public void makeReadeableForServer(String pvFilePath) throws Exception {
		// Enables ACL inheritance, so the file takes its permissions from its parent directory.
		changeMod(Permission.PERM_FORCE_INHERITANCE, pvFilePath);

	}

	public void giveDirectoryTraversalRights(File pvFileObj)
			throws Exception {
	}

}
