package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor;
import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsFileMgmtUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides the largefile implementation to allow large size files to be
 * checked in and checked out to/from the FCS server.
 * 
 */
public class FcsClientLargeFile {

	/**
	 * These keys are sent with FCS_LF_PARAM_PREFIX in front; the ones ending in an underscore also
	 * get the file index appended, e.g. "__lffcs__stageDir_0" for the first file.
	 */
	public static final String ARG_STEP                    = "step";
	public static final String ARG_CI_TYPE                 = "ciType";
	public static final String ARG_CO_TYPE                 = "coType";
	public static final String ARG_METHOD_PRECHECKIN       = "preCheckin";
	public static final String ARG_METHOD_CHECKIN          = "checkin";
	public static final String ARG_METHOD_POSTCHECKIN      = "postCheckin";
	public static final String ARG_METHOD_PRECHECKOUT      = "preCheckout";
	public static final String ARG_METHOD_CHECKOUT         = "checkout";
	public static final String ARG_STAGEBASEDIR            = "stageBaseDir";
	public static final String ARG_STAGEDIR                = "stageDir_";
	public static final String ARG_STAGEFILENUMBER         = "stageFileNumber";
	public static final String ARG_STAGEFILENAME           = "stageFilename_";
	public static final String ARG_STAGEORIFILENAME        = "stageOriginalFilename_";
	public static final String ARG_STAGEFILEFORMAT         = "stageFileFormat_";
	public static final String ARG_LOGICALFILENAME         = "logicalFilename_";
	public static final String ARG_LOGICALFILEFORMAT       = "logicalFileFormat_";
	public static final String ARG_ENOVIAUSER              = "enoUser";
	public static final String ARG_OSCLTUSER               = "osCltUser";
	public static final String ARG_OSSRVUSER               = "osSrvUser";
	public static final String ARG_TSTFILE_PREFIX          = "tstFileprefix";

	/**
	 * The large-file action names also replace "checkin" and "checkout" in the action URL before
	 * the staged request is sent.
	 */
	public static final String CHECKIN_LF_ACTION           = "checkinLF";
	public static final String CHECKOUT_LF_ACTION          = "checkoutLF";

	public static final String FCS_LF_PARAM_PREFIX         = "__lffcs__";
	public static final String FCS_LF_TSTFILE_PREFIX       = "TST";

	public static final String CHECKINTYPE_COPY            = "copy";
	public static final String CHECKINTYPE_LINK            = "link";

	/**
	 * The check-in and check-out type values are the same strings; only the key, ciType or coType,
	 * tells them apart.
	 */
	public static final String CHECKOUTTYPE_COPY           = "copy";
	public static final String CHECKOUTTYPE_LINK           = "link";

	/**
	 * Replies are compared as whole strings after line breaks are stripped; only CK_RESPONSE_KO
	 * and CO_RESPONSE_KO are tested in this class.
	 */
	public static final String PCK_RESPONSE_OK             = "PCK_OK";
	public static final String PCK_RESPONSE_KO             = "PCK_KO";

	public static final String PCK_RESPONSE_OK_LR          = "PCK_OK_LR";
	public static final String PCK_RESPONSE_OK_LNR         = "PCK_OK_LNR";

	public static final String PCO_RESPONSE_OK             = "PCO_OK";
	public static final String PCO_RESPONSE_KO             = "PCO_KO";

	public static final String CK_RESPONSE_KO              = "CK_KO";
	public static final String CO_RESPONSE_KO              = "CO_KO";

	public static final String SENDTICKET_RESPONSE         = "SENDTICKET_RESPONSE";

	// for ODT probe : LF pre-operation is OK
	public static boolean _ODTProbe_IsFCSLFPreOperationOK = false;

	// for ODT probe : LF operation is OK
	public static boolean _ODTProbe_IsFCSLFOperationOK    = false;

	/**
	 * Low-level Method : Checkin a largefile from the client machine to FCS server (Read-Only)
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param srcDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsUrl
	 * @param monitor
	 * @param enoParallelCheck
	 * @return
	 * @throws Exception
	 */
	public static String checkinLargeFileRO(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String srcDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsUrl,
			StatusMonitor monitor,
			String enoParallelCheck) throws Exception {
		// Passing true makes the staged request ask for the "link" check-in type even when linking
		// into the staging area worked.
		return checkinLargeFile(fcsTicket, actionURL, userName, parameters, srcDirectory, fcsLFFileInfoColl, fcsLFStagingInfo,
				mcsUrl, monitor, enoParallelCheck, true);
	}

	/**
	 * Low-level Method : Checkin a largefile from the client machine to FCS server (Read-Write)
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param srcDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsUrl
	 * @param monitor
	 * @param enoParallelCheck
	 * @return
	 * @throws Exception
	 */
	public static String checkinLargeFileRW(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String srcDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsUrl,
			StatusMonitor monitor,
			String enoParallelCheck) throws Exception {
		// Passing false asks for the "copy" check-in type unless staging had to fall back to
		// copying a file.
		return checkinLargeFile(fcsTicket, actionURL, userName, parameters, srcDirectory, fcsLFFileInfoColl, fcsLFStagingInfo,
				mcsUrl, monitor, enoParallelCheck, false);
	}

	/**
	 * Mid-level Checkin Method (Read-Write) : Allow a largefile from the client machine to FCS server
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param srcDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsUrl
	 * @param monitor
	 * @param enoParallelCheck
	 * @return
	 * @throws Exception
	 */
	public static String checkinLargeFile(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String srcDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsUrl,
			StatusMonitor monitor,
			String enoParallelCheck) throws Exception {
		// The overload without a read-only flag is the read-write form.
		return checkinLargeFileRW(fcsTicket, actionURL, userName, parameters, srcDirectory, fcsLFFileInfoColl, fcsLFStagingInfo,
				mcsUrl, monitor, enoParallelCheck);
	}

	/**
	 * Mid-level Checkin Method : Allow a largefile from the client machine to FCS server
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param srcDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsUrl
	 * @param monitor
	 * @param enoParallelCheck
	 * @param isreadOnly
	 * @return
	 * @throws Exception
	 */
	public static String checkinLargeFile(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String srcDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsUrl,
			StatusMonitor monitor,
			String enoParallelCheck,
			boolean isreadOnly) throws Exception {

		// - Step 1 - Intitialization of monitoring variables
		boolean bIsOk = true;
		// Only the file count is known before staging, so the monitor starts with no volume.
		final long INIT_VOLUME = 0;
		// Set when any file had to be copied instead of linked and never reset, so one copied file
		// makes the whole request use the link type.
		boolean bCopySucceed = false;
		// Kept when the staged path succeeds; replaced by the classical check-in reply when bIsOk
		// ends false.
		String fcsReply = "";

		// - Step 2 - Initialize the probe variables
		_ODTProbe_IsFCSLFPreOperationOK = false;
		// The probes are static and shared by every call, so concurrent calls overwrite each
		// other's results.
		_ODTProbe_IsFCSLFOperationOK = false;

		// - Step 3 - Make a deep validation of all input parameters
		// Step 3.1 - Validate Security Context
		if (null == fcsTicket || 0 == fcsTicket.length()) {
			// A missing ticket, URL, source directory or file list throws; a missing unique key or
			// staging info only turns staging off (steps 3.6 and 3.7) and leads to the classical
			// check-in.
			throw new Exception("checkinLargeFile: invalid arg ticketStr: " + fcsTicket);
		}

		// Step 3.2 - Validate FCS Server URL
		if (null == actionURL || 0 == actionURL.length()) {
			throw new Exception("checkinLargeFile: invalid arg fcsURL: " + actionURL);
		}
		// The URL must end with "checkin", "checkinLF" or "local"; anything else is rejected
		// before any staging.
		if (!actionURL.endsWith("checkin") && !actionURL.endsWith(FcsClientLargeFile.CHECKIN_LF_ACTION) && !actionURL.endsWith("local")) {
			throw new Exception("checkinLargeFile: invalid arg fcsURL: " + actionURL);
		}

		// Step 3.3 - Validate MCS Server URL
		if (null == mcsUrl || 0 == mcsUrl.length()) {
			throw new Exception("checkinLargeFile: invalid arg mcsURL: " + mcsUrl);
		}

		// Step 3.4 - Validate Source Directory
		if (null == srcDirectory || 0 == srcDirectory.length()) {
			throw new Exception("checkinLargeFile: invalid arg srcDirectory: " + srcDirectory);
		}

		// Step 3.5- Validate Collection of Large Files infos
		if (null == fcsLFFileInfoColl || 0 >= fcsLFFileInfoColl.size()) {
			throw new Exception("checkinLargeFile: invalid arg fcsLFFileInfoColl.");
		}

		// Step 3.6 - Test Unique Key
		if (null == enoParallelCheck || 0 == enoParallelCheck.length()) {
			// Without a unique key no staged path can be generated, so staging is skipped and the
			// classical check-in is used.
			bIsOk = false;
		}

		// Step 3.7 - Test Staging Directory
		if (null == fcsLFStagingInfo || null == fcsLFStagingInfo.getClientStagingPath() || null == fcsLFStagingInfo.getServerStagingPath()) {
			bIsOk = false;
		}

		// - Step 4 - Prepare the monitor
		if (null == monitor) {
			// Replaced so every later monitor call can run without null checks.
			monitor = FcsClient.NULL_MONITOR;
		}

		// - Step 5 - Make Pre-operation on the client staging area
		try {
			// Step 5.1 - Prepare the URL so that it targets the large file check-in action
			String myActionURL = null;
			// replaceAll treats "checkin" as a regular expression and replaces every occurrence in
			// the URL, e.g. ".../checkin" becomes ".../checkinLF".
			if (!actionURL.endsWith(CHECKIN_LF_ACTION)) {
				myActionURL = actionURL.replaceAll("checkin", CHECKIN_LF_ACTION);
			} else {
				myActionURL = actionURL;
			}

			// Step 5.2 - Initialize the monitor
			monitor.start(INIT_VOLUME, fcsLFFileInfoColl.size());

			// Step 5.3 - Generate the File Path to be Staged
			if (bIsOk) {
				for (int i = 0; i < fcsLFFileInfoColl.size(); i++) {
					FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);

					// - Generate the sub directory path
					FcsClientUniqueFile currentFSCUniqueFile = FcsFileMgmtUtils.generateUniqueFile(fcsLFStagingInfo.getClientStagingPath(), enoParallelCheck);
					currentFcsLFFileInfo.setUniqueFile(currentFSCUniqueFile);

					// - Start staging
					File destFile = new File(currentFSCUniqueFile.getFullPathFile());
					FcsFSTk.getFcsFSTk().giveDirectoryTraversalRights(destFile);
					File srcFile = new File(srcDirectory, currentFcsLFFileInfo.getFileName());

					// - Create a link from srcDirectory to local stage path
					try {
						// A link avoids copying the data; if creating it throws, the file is
						// copied into the staging area instead.
						FcsFSTk.getFcsFSTk().createLink(srcFile, destFile);

						try {
							FcsFSTk.getFcsFSTk().makeReadeableForServer(destFile.getPath());
						} catch (Throwable ex) {
							// ignore a failure to change the permissions
						}

						FcsClientLargeFile._ODTProbe_IsFCSLFPreOperationOK = true; // for ODT
					} catch (Exception eLink) {
						// - Linking failed, fall back to a copy into the staging area
						try {
							// Unlike the link branch, a failure to make the copy readable also
							// counts as a staging failure.
							FcsFSTk.getFcsFSTk().copyFile(srcFile, destFile, false);
							bCopySucceed = true; // Mark then final operation of
							// staging as succesfull

							FcsFSTk.getFcsFSTk().makeReadeableForServer(destFile.getPath());
						} catch (Exception eCopy) {
							// The loop still stages the remaining files; all are deleted in the
							// finally block and the whole collection goes through the classical
							// check-in.
							bIsOk = false; // darn
						}
					}
				}
			}

			// Step 5.4 - Process the check-in request to FCS - staging is done
			if (bIsOk) {
				try {
					// Step 5.4.1 - Build the final argument string to be additionnaly posted by the client
					Map<String, String> myargs = null;
					if (null != parameters) {
						// The caller's map is copied, so the entries added below do not change it;
						// a caller entry with the same prefixed key is replaced.
						myargs = new HashMap<String, String>(parameters);
					} else {
						myargs = new HashMap<String, String>();
					}

					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STEP, FcsClientLargeFile.ARG_METHOD_CHECKIN); // final check-in
					// operation
					if (bCopySucceed || isreadOnly) {
						// a staged copy or a read-only check-in asks for the "link" check-in type
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_CI_TYPE, FcsClientLargeFile.CHECKINTYPE_LINK); // sign
																																					// requested
																																					// to
																																					// make
																																					// link
					} else {
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_CI_TYPE, FcsClientLargeFile.CHECKINTYPE_COPY); // sign
																																					// requested
																																					// to
																																					// make
																																					// copy
					}
					// Server paths are joined with the server's file separator, which can differ
					// from this client's File.separator.
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEBASEDIR, fcsLFStagingInfo.getServerStagingPath()); // pass
																																					// base
																																					// staging
																																					// path
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEFILENUMBER, "" +
							fcsLFFileInfoColl.size()); // pass number of file

					// Per-file keys carry the index, e.g. two files give
					// "__lffcs__stageFilename_0" and "__lffcs__stageFilename_1"; stageFileNumber
					// tells the server how many indexes to read.
					for (int i = 0; i < fcsLFFileInfoColl.size(); i++) // for each large file
					{
						FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i); // get the
						// corresponding
						// element
						FcsClientUniqueFile currentFSCUniqueFile = currentFcsLFFileInfo.getUniqueFile(); // get the
						// unique
						// file
						// path
						// identifier

						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEDIR + i,
								fcsLFStagingInfo.getServerStagingPath() + fcsLFStagingInfo.getFileSepServer() +
										currentFSCUniqueFile.getSubDir1() + fcsLFStagingInfo.getFileSepServer() +
										currentFSCUniqueFile.getSubDir2()); // pass the unique large file path
						// (subdir1/subdir2)
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEFILENAME + i,
								currentFSCUniqueFile.getFileName()); // pass the unique large file name
						// The original name is sent without its directory part, e.g. "dir/a.txt"
						// is sent as "a.txt".
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEORIFILENAME + i,
								currentFcsLFFileInfo.getPathTrimedFileName()); // pass the
						// corresponding
						// orig file
						// name
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEFILEFORMAT + i,
								currentFcsLFFileInfo.getFileFormat()); // pass the
						// corresponding
						// file format
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_LOGICALFILENAME + i,
								currentFcsLFFileInfo.getLogicalFileName()); // pass the
						// corresponding
						// logical
						// file name
					}

					// - Step 5.4.2 - Send the argument string to FCS for the check-in step
					// **********************************************
					fcsReply = FcsClient.sendTicket(
							FcsClientLargeFile.CHECKIN_LF_ACTION,
							fcsTicket,
							myActionURL,
							userName,
							myargs, // parameter needed by FCS-Client to
							// drive FCS
							mcsUrl); // use FCS Client/Server comm.

					// - Note: Remove possible Carriage Return and New Line of the reply for later test
					if (null != fcsReply) {
						// Stripped because the whole reply is compared, and "CK_KO" followed by a
						// line break would not match.
						fcsReply = fcsReply.replaceAll("\r\n|\r|\n", "");
					}

					// - Analyse the response of sendTicket operation
					if (fcsReply != null && FcsClientLargeFile.CK_RESPONSE_KO.equals(fcsReply)) {
						// Any reply other than CK_KO, null included, counts as success.
						throw new Exception("checkinLargeFile: wrong precheckin response: " + fcsReply);
					}

					FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK = true; // for ODT
				} catch (Exception eCheckinTicket) {
					// The monitor is ended here because the finally block ends it only when bIsOk
					// is true; the files are then sent again by the classical check-in below.
					bIsOk = false;

					// - Stop the monitor
					monitor.end();
				}
			}

		} finally // start the post-step - it is going to be done in finally to delete all staged files
		{
			// Step 6.0 - Post operation on client: clean the staging zone
			for (int i = 0; i < fcsLFFileInfoColl.size(); i++) {
				// Cleanup runs whether staging worked or not; entries whose staging never started
				// have no unique file and are skipped.
				FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);
				File filetemp = new File(srcDirectory, currentFcsLFFileInfo.getFileName());
				// The size is read from the source file, since the staged one is deleted next.
				monitor.startFile(currentFcsLFFileInfo.getFileName(), filetemp.length());

				// - Delete the file from the client staging area
				if (null != currentFcsLFFileInfo.getUniqueFile()) {
					FcsFSTk.getFcsFSTk().deleteDirAndContent(currentFcsLFFileInfo.getUniqueFile());
				}

				monitor.endFile();
			}

			// Step 6.1 - Stop the monitor
			if (bIsOk) {
				// Skipped on failure: either the check-in catch has ended the monitor, or the
				// classical check-in below still uses it.
				monitor.end();
			}
		}

		// Step 6.2 - Process the classical check-in request to FCS
		if (!bIsOk) {
			// The fallback reads the files straight from srcDirectory and does not send the
			// caller's parameters; its reply replaces fcsReply.
			fcsReply = FcsClient.checkin(fcsTicket, actionURL, userName, null, new FcsLFInputStreamSource(srcDirectory,
					fcsLFFileInfoColl), mcsUrl, monitor);
		}

		return fcsReply;
	}

	/**
	 * Low-level Checkout Method (Read-Only) : Allow a largefile to be transferred from the FCS server to the client
	 * machine
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param targetDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsURL
	 * @param monitor
	 * @param enoParallelCheck
	 * @throws Exception
	 */
	public static void checkoutLargeFileRO(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String targetDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsURL,
			StatusMonitor monitor,
			String enoParallelCheck) throws Exception {
		// Read-only: the staged file is linked, or moved, into the target directory.
		checkoutLargeFile(fcsTicket, actionURL, userName, parameters, targetDirectory, fcsLFFileInfoColl, fcsLFStagingInfo,
				mcsURL, monitor, enoParallelCheck, true);
	}

	/**
	 * Low-level Checkout Method (Read-Write): Allow a largefile to be transferred from the FCS server to the client
	 * machine
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param targetDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsURL
	 * @param monitor
	 * @param enoParallelCheck
	 * @throws Exception
	 */
	public static void checkoutLargeFileRW(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String targetDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsURL,
			StatusMonitor monitor,
			String enoParallelCheck) throws Exception {
		// Read-write: the staged file is copied into the target directory.
		checkoutLargeFile(fcsTicket, actionURL, userName, parameters, targetDirectory, fcsLFFileInfoColl, fcsLFStagingInfo,
				mcsURL, monitor, enoParallelCheck, false);
	}

	/**
	 * Mid-level Checkout Method: Allow a largefile to be transferred from the FCS server to the client machine
	 * 
	 * @param fcsTicket
	 * @param actionURL
	 * @param userName
	 * @param parameters
	 * @param targetDirectory
	 * @param fcsLFFileInfoColl
	 * @param fcsLFStagingInfo
	 * @param mcsURL
	 * @param monitor
	 * @param enoParallelCheck
	 * @param isreadOnly
	 * @throws Exception
	 */
	private static void checkoutLargeFile(String fcsTicket,
			String actionURL,
			String userName,
			Map<String, String> parameters,
			String targetDirectory,
			Vector<FcsLFFileInfo> fcsLFFileInfoColl,
			FcsLFStagingInfo fcsLFStagingInfo,
			String mcsURL,
			StatusMonitor monitor,
			String enoParallelCheck,
			boolean isreadOnly) throws Exception {
		// - Step 1 - Intitialization of monitoring variables
		boolean bIsOk = true;

		// - Step 2 - Initialize the probe variables
		_ODTProbe_IsFCSLFPreOperationOK = false;
		// As in check-in, the probes are static and shared by every call.
		_ODTProbe_IsFCSLFOperationOK = false;

		// - Step 3 - Make a deep validation of all input parameters
		// Step 3.1 - Validate Security Context
		if (null == fcsTicket || 0 == fcsTicket.length()) {
			throw new Exception("checkoutLargeFile: invalid arg ticketStr: " + fcsTicket);
		}

		// Step 3.2 - Validate FCS Server URL
		if (null == actionURL || 0 == actionURL.length()) {
			throw new Exception("checkoutLargeFile: invalid arg fcsURL: " + actionURL);
		}
		// The URL must end with "checkout", "checkoutLF" or "local".
		if (!actionURL.endsWith("checkout") && !actionURL.endsWith(FcsClientLargeFile.CHECKOUT_LF_ACTION) && !actionURL.endsWith("local")) {
			throw new Exception("checkoutLargeFile: invalid arg fcsURL: " + actionURL);
		}

		// Step 3.3 - Validate Target Directory
		if (null == targetDirectory) {
			throw new Exception("checkoutLargeFile: invalid arg targetDirectory: " + targetDirectory);
		}

		// Step 3.4 - Validate MCS Server URL
		if (null == mcsURL || 0 == mcsURL.length()) {
			throw new Exception("checkoutLargeFile: invalid arg mcsURL: " + mcsURL);
		}

		// Step 3.5 - Validate Target Directory
		if (null == targetDirectory || 0 == targetDirectory.length()) {
			throw new Exception("checkoutLargeFile: invalid arg targetDirectory: " + targetDirectory);
		}

		// Step 3.6- Validate Collection of Large Files infos
		if (null == fcsLFFileInfoColl || 0 >= fcsLFFileInfoColl.size()) {
			throw new Exception("checkoutLargeFile: invalid arg fcsLFFileInfoColl.");
		}

		// Step 3.7 - Test Unique Key
		if (null == enoParallelCheck || 0 == enoParallelCheck.length()) {
			bIsOk = false;
		}

		// Step 3.8 - Test Staging Directory
		if (null == fcsLFStagingInfo || null == fcsLFStagingInfo.getClientStagingPath() || null == fcsLFStagingInfo.getServerStagingPath()) {
			bIsOk = false;
		}

		// - Step 4 - Prepare the monitor
		if (null == monitor) {
			monitor = FcsClient.NULL_MONITOR;
		}

		// - Step 5 - Make Pre-operation on the client staging area
		try {

			// Step 5.1 - Start the large file checkout steps if possible
			if (bIsOk) {
				// Step 5.1.1 - Prepare the URL so that it targets the large file check-out action
				String myActionURL = null;
				if (!actionURL.endsWith(CHECKOUT_LF_ACTION)) {
					// As in check-in, every occurrence of "checkout" in the URL is replaced by
					// "checkoutLF".
					myActionURL = actionURL.replaceAll("checkout", CHECKOUT_LF_ACTION);
				} else {
					myActionURL = actionURL;
				}

				try {
					// Step 5.2.1 - Build the final argument string to be additionnaly posted by the client
					Map<String, String> myargs = null;
					if (null != parameters) {
						myargs = new HashMap<String, String>(parameters);
					} else {
						myargs = new HashMap<String, String>();
					}

					// Unlike check-in, the link type is always requested, whatever isreadOnly is.
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STEP, FcsClientLargeFile.ARG_METHOD_CHECKOUT); // checkout
																																				// operation
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_CO_TYPE, FcsClientLargeFile.CHECKOUTTYPE_LINK); // sign
																																				// requested
																																				// to
																																				// make
																																				// link
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEBASEDIR, fcsLFStagingInfo.getServerStagingPath()); // pass
																																						// base
																																						// staging
																																						// path
					myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEFILENUMBER, "" + fcsLFFileInfoColl.size()); // pass
																																				// number
																																				// of
																																				// file
					for (int i = 0; i < fcsLFFileInfoColl.size(); i++) // for each large file
					{
						FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i); // get the li element
						// The unique path is set before the request so the server learns where to
						// place each file and the finally cleanup can delete it.
						currentFcsLFFileInfo.setUniqueFile(FcsFileMgmtUtils.generateUniqueFile(fcsLFStagingInfo.getClientStagingPath(), enoParallelCheck));
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEDIR + i,
								fcsLFStagingInfo.getServerStagingPath() + fcsLFStagingInfo.getFileSepServer() +
										currentFcsLFFileInfo.getUniqueFile().getSubDir1() + fcsLFStagingInfo.getFileSepServer() +
										currentFcsLFFileInfo.getUniqueFile().getSubDir2()); // pass the unique large file path
																															// (subdir1/subdir2)
						myargs.put(FcsClientLargeFile.FCS_LF_PARAM_PREFIX + FcsClientLargeFile.ARG_STAGEFILENAME + i,
								currentFcsLFFileInfo.getUniqueFile().getFileName()); // pass the unique large file name
					}

					// - Step 5.2.2 - Send the argument string to FCS for the checkout step
					// **********************************************
					String fcsReply = FcsClient.sendTicket(
							FcsClientLargeFile.CHECKOUT_LF_ACTION,
							fcsTicket,
							myActionURL,
							userName,
							myargs, // parameter needed by FCS-Client to
							// drive FCS
							mcsURL); // use FCS Client/Server comm.

					String flatReply = null;
					if (null != fcsReply) {
						// Line breaks are stripped only for the CO_KO comparison; the fields below
						// are read from the unstripped reply.
						flatReply = fcsReply.replaceAll("\r\n|\r|\n", "");
					}
					// - Analyse the response of sendTicket operation
					if (flatReply != null && FcsClientLargeFile.CO_RESPONSE_KO.equals(flatReply)) {
						bIsOk = false;
						// Thrown into the catch below, which turns it into the classical
						// check-out.
						throw new Exception("checkoutLargeFile: wrong checkout response: " + fcsReply);
					} else {
						FcsClientLargeFile._ODTProbe_IsFCSLFPreOperationOK = true; // for ODT
					}

					// Check if each file as been give a result by the FCS Server
					for (int i = 0; i < fcsLFFileInfoColl.size(); i++) // for each large file
					{
						// Every index must appear as filename_i="..." in the reply; one missing
						// index sends the whole collection to the fallback.
						String encodedfilenametemp = "filename_" + i + "=\"";
						if (fcsReply.indexOf(encodedfilenametemp) < 0) {
							bIsOk = false;
							throw new Exception("checkoutLargeFile: wrong checkout response: " + fcsReply);
						}
					}

					// initialize totalfilecount & totaltransferbytes
					int totalfilecount = 0;
					String totalfilecount_tmp = null;
					String totalfilecountheaderfield = "totalfilecount=\"";
					// Fields have the form name="value"; the value runs from after the opening
					// quote to the next quote, e.g. totalfilecount="2" gives "2".
					int fieldIdx = fcsReply.indexOf(totalfilecountheaderfield);
					int fieldIdxEnd = fcsReply.indexOf("\"", fieldIdx + totalfilecountheaderfield.length() + 1);
					if (fieldIdx >= 0) {
						totalfilecount_tmp = fcsReply.substring(fieldIdx + totalfilecountheaderfield.length(), fieldIdxEnd);
					}

					// A missing field leaves the text null, so parseInt throws and the catch leads
					// to the fallback.
					totalfilecount = Integer.parseInt(totalfilecount_tmp);
					long totaltransferbytes = 0;
					String totaltransferbytes_tmp = null;
					String totaltransferbytesheaderfield = "totaltransferbytes=\"";
					fieldIdx = fcsReply.indexOf(totaltransferbytesheaderfield);
					fieldIdxEnd = fcsReply.indexOf("\"", fieldIdx + totaltransferbytesheaderfield.length() + 1);
					if (fieldIdx >= 0) {
						totaltransferbytes_tmp = fcsReply.substring(fieldIdx + totaltransferbytesheaderfield.length(), fieldIdxEnd);
						totaltransferbytes = Long.parseLong(totaltransferbytes_tmp);
					}

					// Started only after the reply has been checked, with the file count reported
					// by the server.
					monitor.start(totaltransferbytes, totalfilecount);
					// Checkout the file(s) from the client staging area to the target directory
					for (int i = 0; i < fcsLFFileInfoColl.size(); i++) {
						FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);

						// - Initialize the file information
						// - Get the original filename to be used to create the target file
						String originalfilename = currentFcsLFFileInfo.getFileName();

						// - If the original filename is not defined, get it now from the reply of the checkout operation
						if (null == originalfilename) {
							// Look for the original filename in the check-out reply
							// Only a name taken from the reply is decoded and checked against the
							// target directory; a name given by the caller is used as is.
							String originalfilenameheaderfield = "filename_" + i + "=\"";
							String originalfilename_encoded = null;

							fieldIdx = fcsReply.indexOf(originalfilenameheaderfield);
							fieldIdxEnd = fcsReply.indexOf("\"", fieldIdx + originalfilenameheaderfield.length() + 1);
							if (fieldIdx >= 0) {
								// The reply carries the name's UTF-8 bytes as ISO-8859-1
								// characters; re-encoding as ISO-8859-1 and decoding as UTF-8
								// restores it, e.g. "Ã©" back to "é".
								originalfilename_encoded = fcsReply.substring(fieldIdx + originalfilenameheaderfield.length(), fieldIdxEnd);

								// Decode the original filename from the check-out reply
								originalfilename = new String(originalfilename_encoded.getBytes("ISO-8859-1"), "UTF8");

								// The target file must stay inside the target directory
								if (!isInsideDirectory(new File(targetDirectory), new File(targetDirectory, originalfilename))) {
									// Names like "../x" or an absolute path resolve outside
									// targetDirectory; the catch turns this into the classical
									// check-out.
									throw new Exception("checkoutLargeFile: invalid filename in checkout response: " + originalfilename);
								}
							}
						}

						// Look for the filesize in the check-out reply
						long filesize = 0;
						String filesize_tmp = null;
						String filesizeheaderfield = "filesize_" + i + "=\"";
						fieldIdx = fcsReply.indexOf(filesizeheaderfield);
						fieldIdxEnd = fcsReply.indexOf("\"", fieldIdx + filesizeheaderfield.length() + 1);
						if (fieldIdx >= 0) {
							filesize_tmp = fcsReply.substring(fieldIdx + filesizeheaderfield.length(), fieldIdxEnd);
						}

						// A missing filesize field makes parseLong throw, which also leads to the
						// fallback.
						filesize = Long.parseLong(filesize_tmp);

						// Done - starts initializing the target file
						File trgFile = new File(targetDirectory, originalfilename);
						// The server placed the file at the server-side path sent for this index;
						// this is the same file seen from the client staging path.
						File srcFile = new File(currentFcsLFFileInfo.getUniqueFile().getFullPathFile());

						monitor.startFile(originalfilename, filesize); // start the monitor on the target file
						// Read-only links or moves the staged file, read-write copies it; either
						// way the staging directory is deleted in finally.
						if (isreadOnly) {
							// - Create a link from staging path to target directory
							// for read-only mode
							try {
								FcsFSTk.getFcsFSTk().createLink(srcFile, trgFile);
							} catch (Throwable ex) {
								// if link fails, move the staged file instead; a file that can be neither
								// linked nor moved goes through the classical check-out below
								if (!srcFile.renameTo(trgFile))
									throw new Exception("checkoutLargeFile: cannot link or move " + srcFile + " to " + trgFile);
							}
						} else {
							// - Copy the staged file to the target directory
							FcsFSTk.getFcsFSTk().copyFile(srcFile, trgFile, false);
						}
						monitor.endFile(); // terminate the monitor on the target file
					}

					FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK = true; // for ODT

				} catch (Exception eCheckoutTicket) {
					// Any failure after the request, including one part way through the transfer
					// loop, sends the whole collection through the classical check-out.
					bIsOk = false;
				}
			}

		} finally // start the post-step - it is going to be done in finally to delete all staged files
		{
			// Step 6.0 - Pre-operation staging cleaning
			for (int i = 0; i < fcsLFFileInfoColl.size(); i++) {
				// Runs on success and failure, so no staged file is left behind.
				FcsLFFileInfo currentFcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);
				// - Delete the file from the client staging area
				FcsFSTk.getFcsFSTk().deleteDirAndContent(currentFcsLFFileInfo.getUniqueFile());
			}

			// Step 6.1 - Stop the monitor
			if (bIsOk) {
				monitor.end();
			}
		}

		// Step 6.2 - Process the classical check-out request to FCS
		if (!bIsOk) {
			// The fallback writes into targetDirectory, passes isreadOnly on to the output stream
			// source and does not send the caller's parameters.
			FcsLFOutputStreamSource outputStreamSource = new FcsLFOutputStreamSource(targetDirectory, isreadOnly);
			outputStreamSource.setAlternativeFileNameColl(fcsLFFileInfoColl); // attach the collection of stage file
			// information
			FcsClient.checkout(fcsTicket, actionURL, userName, null, outputStreamSource, mcsURL);
		}
	}

	/**
	 * Set the command path used by the file system toolkit
	 * 
	 * @param cmdPath
	 */
	public static void setCmdPath(String cmdPath) {
		// This is a static setting on FcsFSTk, not a per-call one.
		FcsFSTk.setCmdPath(cmdPath);
	}

	/**
	 * Tell whether a file lies inside the given base directory
	 * 
	 * @param baseDir
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links before comparing, e.g.
		// "/t/../etc/x" becomes "/etc/x".
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator stops a sibling with the same prefix from matching, e.g.
			// "/data/out2/f" against base "/data/out"; the base itself does not count as inside.
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
