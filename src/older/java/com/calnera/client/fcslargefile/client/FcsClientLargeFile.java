/*
 * Moves a batch of large files to and from a file server through a shared staging area, and falls
 * back to a plain streamed transfer when that fails. Checkin puts each source file in its own
 * client-side staging directory, by a link or else a copy, then sends a ticket whose prefixed keys
 * tell the server where each staged file sits. Checkout sends its ticket first, lets the server
 * fill the reserved staging paths, then links, moves or copies them into the target directory.
 * Both directions delete staging directories in a finally block, and when staging is disabled or
 * fails they call FcsClient.checkin or FcsClient.checkout with a stream source instead. Two static
 * flags record how far the last staged operation got.
 */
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

public class FcsClientLargeFile
{
    // Variables to put information in the jobTicket
    public final static String ARG_STEP = "step";
    public final static String ARG_CI_TYPE = "ciType";
    public final static String ARG_CO_TYPE = "coType";
    public final static String ARG_METHOD_PRECHECKIN = "preCheckin";
    public final static String ARG_METHOD_CHECKIN = "checkin";
    public final static String ARG_METHOD_POSTCHECKIN = "postCheckin";
    public final static String ARG_METHOD_PRECHECKOUT = "preCheckout";
    public final static String ARG_METHOD_CHECKOUT = "checkout";
    public final static String ARG_STAGEBASEDIR = "stageBaseDir";
    /**
     * Keys ending in an underscore are per-file: the loops append the file's index, so with the
     * prefix the first file's staging directory goes under "__lffcs__stageDir_0", the second under
     * "__lffcs__stageDir_1", and so on, matching the count sent under stageFileNumber.
     */
    public final static String ARG_STAGEDIR = "stageDir_";
    public final static String ARG_STAGEFILENUMBER = "stageFileNumber";
    public final static String ARG_STAGEFILENAME = "stageFilename_";
    public final static String ARG_STAGEORIFILENAME = "stageOriginalFilename_";
    public final static String ARG_STAGEFILEFORMAT = "stageFileFormat_";
    public final static String ARG_LOGICALFILENAME = "logicalFilename_";
    public final static String ARG_LOGICALFILEFORMAT = "logicalFileFormat_";
    public final static String ARG_ENOVIAUSER = "enoUser";
    public final static String ARG_OSCLTUSER = "osCltUser";
    public final static String ARG_OSSRVUSER = "osSrvUser";
    public final static String ARG_TSTFILE_PREFIX = "tstFileprefix";

    // Command names for FCS's to perform the correct operation
    public final static String CHECKIN_LF_ACTION = "checkinLF";
    /**
     * These action names are also spliced into the server URL: the word "checkin" or "checkout" in
     * the caller's URL is replaced with the matching name before the staged ticket is sent.
     */
    public final static String CHECKOUT_LF_ACTION = "checkoutLF";

    // FCS large file params prefix
    public final static String FCS_LF_PARAM_PREFIX = "__lffcs__";
    public final static String FCS_LF_TSTFILE_PREFIX = "TST";

    // Checkin type
    public final static String CHECKINTYPE_COPY = "copy";
    public final static String CHECKINTYPE_LINK = "link";

    // Checkout type
    public final static String CHECKOUTTYPE_COPY = "copy";
    public final static String CHECKOUTTYPE_LINK = "link";

    // Responses from FCS
    public final static String PCK_RESPONSE_OK = "PCK_OK";
    public final static String PCK_RESPONSE_KO = "PCK_KO";
    public final static String PCK_RESPONSE_OK_LR = "PCK_OK_LR";
    public final static String PCK_RESPONSE_OK_LNR = "PCK_OK_LNR";
    public final static String PCO_RESPONSE_OK = "PCO_OK";
    public final static String PCO_RESPONSE_KO = "PCO_KO";
    public final static String CK_RESPONSE_KO = "CK_KO";
    public final static String CO_RESPONSE_KO = "CO_KO";
    public final static String SENDTICKET_RESPONSE = "SENDTICKET_RESPONSE";

    /*
     Status flags for performance measurements using the ODT framework,
     set by the large file checkin and checkout operations.
    */
    public static boolean _ODTProbe_IsFCSLFPreOperationOK = false;
    /**
     * Both flags are static and reset to false at the start of every checkin and checkout, so they
     * describe only the most recent call made through this class.
     */
    public static boolean _ODTProbe_IsFCSLFOperationOK = false;

    /**
     * Checkin large file in read-only mode
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param srcDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @throws Exception
     */
    public static String checkinLargeFileRO(String ticketStr,
                                            String fcsURL,
                                            String fileXfrBasePath,
                                            Map <String, String> fileXfrInfo,
                                            String srcDirectory,
                                            Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                            FcsLFStagingInfo fcsLFStagingInfo,
                                            String mcsWsURL,
                                            StatusMonitor statusMonitor,
                                            String baseNamePrefix) throws Exception
    {
        // Delegates with readOnly true, so a checkin whose files were all linked tells the server
        // "link" rather than "copy".
        return checkinLargeFile(ticketStr, fcsURL, fileXfrBasePath, fileXfrInfo, srcDirectory, fcsLFFileInfoColl, 
        		fcsLFStagingInfo, mcsWsURL, statusMonitor, baseNamePrefix, true /*RO*/);
    }

    /**
     * Checkin large file in read-write mode
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param srcDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @throws Exception
     */
    public static String checkinLargeFileRW(String ticketStr,
                                            String fcsURL,
                                            String fileXfrBasePath,
                                            Map <String, String> fileXfrInfo,
                                            String srcDirectory,
                                            Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                            FcsLFStagingInfo fcsLFStagingInfo,
                                            String mcsWsURL,
                                            StatusMonitor statusMonitor,
                                            String baseNamePrefix) throws Exception
    {
        // Delegates with readOnly false; only in this mode, with every file linked, is the server
        // told "copy".
        return checkinLargeFile(ticketStr, fcsURL, fileXfrBasePath, fileXfrInfo, srcDirectory, fcsLFFileInfoColl, 
        		fcsLFStagingInfo, mcsWsURL, statusMonitor, baseNamePrefix, false /*RW*/);
    }

    /**
     * Checkin large file, same as the read-write mode
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param srcDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @throws Exception
     */
    public static String checkinLargeFile(String ticketStr,
                                            String fcsURL,
                                            String fileXfrBasePath,
                                            Map <String, String> fileXfrInfo,
                                            String srcDirectory,
                                            Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                            FcsLFStagingInfo fcsLFStagingInfo,
                                            String mcsWsURL,
                                            StatusMonitor statusMonitor,
                                            String baseNamePrefix) throws Exception
                                            {
        // Routes through checkinLargeFileRW, so this overload without a mode flag always behaves
        // as read-write.
        return checkinLargeFileRW(ticketStr, fcsURL, fileXfrBasePath, fileXfrInfo, srcDirectory, fcsLFFileInfoColl,
        		fcsLFStagingInfo, mcsWsURL, statusMonitor, baseNamePrefix);
                                            }

    /**
     * Checkin large file, use link to temporary space if available or fallback to copy to temporary space
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param srcDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @param readOnly
     * @throws Exception
     */
    public static String checkinLargeFile(String ticketStr,
                                          String fcsURL,
                                          String fileXfrBasePath,
                                          Map <String, String> fileXfrInfo,
                                          String srcDirectory,
                                          Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                          FcsLFStagingInfo fcsLFStagingInfo,
                                          String mcsWsURL,
                                          StatusMonitor statusMonitor,
                                      String baseNamePrefix,	 boolean readOnly
            ) throws Exception
    {
        // bStage starts true and is switched off by a missing prefix or staging path, a failed
        // copy into staging, or a failed ticket; once it is false the method ends with the normal
        // checkin. bCopy is set as soon as any one file had to be copied instead of linked.
        boolean bStage = true;
        boolean bCopy = false;
        FcsClientUniqueFile uniqueFile = null;
        // Starts empty; a staged path that completes returns the server's reply, while the
        // fallback overwrites it with FcsClient.checkin's result.
        String fcstk_response = "";
        long userTransferByte = 0;

        // Reset before validation so that a call which throws on bad arguments leaves both flags
        // false instead of carrying a previous call's result.
        _ODTProbe_IsFCSLFPreOperationOK = false;
        _ODTProbe_IsFCSLFOperationOK = false;

        // check parameters
        if (null == ticketStr || 0 == ticketStr.length())
        {
            throw new Exception("checkinLargeFile: invalid arg ticketStr: "+ticketStr);
        }

        if (null == fcsURL || 0 == fcsURL.length())
        {
            throw new Exception("checkinLargeFile: invalid arg fcsURL: "+fcsURL);
        }

        if (!(fcsURL.endsWith("checkin") || 
        	  fcsURL.endsWith(FcsClientLargeFile.CHECKIN_LF_ACTION) || 
        	  fcsURL.endsWith("local")))
        {
            throw new Exception("checkinLargeFile: invalid arg fcsURL: "+fcsURL);
        }

        if (null == mcsWsURL || 0 == mcsWsURL.length())
        {
            throw new Exception("checkinLargeFile: invalid arg mcsURL: "+mcsWsURL);
        }

        if (null == srcDirectory || 0 == srcDirectory.length())
        {
            throw new Exception("checkinLargeFile: invalid arg srcDirectory: "+srcDirectory);
        }

        // An empty list is rejected rather than treated as nothing to do.
        if (null == fcsLFFileInfoColl || 0 >= fcsLFFileInfoColl.size())
        {
        	throw new Exception("checkinLargeFile: invalid arg fcsLFFileInfoColl.");
        }

        // A missing prefix or staging path is not an error: it only disables staging, so the files
        // go through the normal streamed checkin.
        if (null == baseNamePrefix || 0 == baseNamePrefix.length())
        {
            bStage = false;
        }

        if (null == fcsLFStagingInfo || null == fcsLFStagingInfo.getClientStagingPath() || 
        		null == fcsLFStagingInfo.getServerStagingPath())
        {
            bStage = false;
        }

        // Substituting the no-op monitor lets the rest of the method call start, startFile and end
        // without null checks.
        if (null == statusMonitor)
        {
        	statusMonitor = FcsClient.NULL_MONITOR;
        }

        try
        {
            if (bStage)
            {
            	String fcsLFURL;
            	if (!fcsURL.endsWith(CHECKIN_LF_ACTION))
            		fcsLFURL = fcsURL.replaceAll("checkin", 
            				                   CHECKIN_LF_ACTION);
            	else
            		fcsLFURL = fcsURL;

                // The monitor is started with zero bytes and the list size; the per-file startFile
                // and endFile calls come later, in the finally block.
                statusMonitor.start(userTransferByte, fcsLFFileInfoColl.size());

            	// copy all files to staging
            	for (int i=0; i<fcsLFFileInfoColl.size(); i++)
            	{
            		FcsLFFileInfo fileInfo =  fcsLFFileInfoColl.elementAt(i);

            		// create unique file
            		uniqueFile = FcsFileMgmtUtils.generateUniqueFile(fcsLFStagingInfo.getClientStagingPath(), baseNamePrefix);
            		// The unique file is stored on the file info so the ticket loop below and the
            		// cleanup in finally find it by the same index.
            		fileInfo.setUniqueFile(uniqueFile);

                    File dstFile = new File(uniqueFile.getFullPathFile());
                    FcsFSTk fileSystemTk = FcsFSTk.getFcsFSTk();
                    // Traversal rights are granted on the staging path before the link or copy is
                    // created there.
                    fileSystemTk.giveDirectoryTraversalRights(dstFile);

                    // The source is resolved against srcDirectory with the file info's name, the
                    // same way the finally block measures its length.
                    File srcFile = new File(srcDirectory, fileInfo.getFileName());
                    try
                	{
                        // Linking is tried first; if it throws, the file is copied instead. A
                        // failure to make the link readable for the server is swallowed, and the
                        // pre-operation flag is set only when a link succeeds.
                        fileSystemTk.createLink(srcFile, dstFile);
                        try{
                           fileSystemTk.makeReadeableForServer(dstFile.getPath());
                        }catch(Throwable e){}
                        _ODTProbe_IsFCSLFPreOperationOK = true;
            		}
                    catch (Exception ex)
                    {
                        // link failed, try copy to temporary space
                        try
                        {
	                        // A copy that also fails turns staging off, yet the loop goes on
	                        // through the remaining files; the staged ticket is then skipped and
	                        // the normal checkin is used.
	                        fileSystemTk.copyFile(srcFile, dstFile, false);
		                    bCopy = true;
                            fileSystemTk.makeReadeableForServer(dstFile.getPath());
                        }
                        catch (Exception ex1)
                        {
			                bStage = false;
                        }
                    }
                }

            	if (bStage)
            	{
                    // send the staged files to FCS
                    try{
                        // The caller's transfer map is copied so the prefixed keys are added
                        // without changing it; a null map starts an empty one.
                        Map<String, String> stageXfrInfo;
                        if (null != fileXfrInfo)
                            stageXfrInfo = new HashMap<String, String>(fileXfrInfo);
                        else
                            stageXfrInfo = new HashMap<String, String>();

                        String fcsLFTypeToUse = FCS_LF_PARAM_PREFIX;

                        stageXfrInfo.put(fcsLFTypeToUse + ARG_STEP, ARG_METHOD_CHECKIN);
						// The checkin type depends on both flags: if every file was linked and the
						// mode is read-write, the server gets "copy"; if any file was copied, or
						// the mode is read-only, it gets "link". So read-only with all links gives
						// "link", and read-write with one copy also gives "link".
						if ( bCopy == false && readOnly == false ) {
							stageXfrInfo.put(fcsLFTypeToUse + ARG_CI_TYPE, CHECKINTYPE_COPY);
						} else {
							stageXfrInfo.put(fcsLFTypeToUse + ARG_CI_TYPE, CHECKINTYPE_LINK);
						}
                        stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEBASEDIR, fcsLFStagingInfo.getServerStagingPath());
                        stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEFILENUMBER,
                        		Integer.toString(fcsLFFileInfoColl.size()));

                        for (int i = 0; i < fcsLFFileInfoColl.size(); i++)
                        {
                            FcsLFFileInfo fileInfo = fcsLFFileInfoColl.elementAt(i);
                            FcsClientUniqueFile stagedFile = fileInfo.getUniqueFile();
                            // Each staging directory is given in server terms: server staging
                            // path, server separator, first subdirectory, separator, second
                            // subdirectory. With "/srv/stage", "/", "a1" and "b2" the value is
                            // "/srv/stage/a1/b2"; the client-side path of the same file is not
                            // sent.
                            stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEDIR+i, fcsLFStagingInfo.getServerStagingPath()+fcsLFStagingInfo.getFileSepServer()+stagedFile.getSubDir1()+fcsLFStagingInfo.getFileSepServer()+stagedFile.getSubDir2());
                            stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEFILENAME+i, stagedFile.getFileName());
                            // Besides the generated staged name, the server receives the file's
                            // path-trimmed original name, its format and its logical name.
                            stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEORIFILENAME+i, fileInfo.getPathTrimedFileName());
                            stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEFILEFORMAT+i, fileInfo.getFileFormat());
                            stageXfrInfo.put(fcsLFTypeToUse + ARG_LOGICALFILENAME+i, fileInfo.getLogicalFileName());
                        }

                        fcstk_response = FcsClient.sendTicket(CHECKIN_LF_ACTION,
                        											ticketStr,
                        											fcsLFURL,
                        											fileXfrBasePath,
                        											stageXfrInfo,
									                                mcsWsURL);

						if (null != fcstk_response) {
							// Line breaks are stripped so a "CK_KO" reply followed by a newline
							// still matches the comparison below; the stripped text is also what
							// the method returns.
							fcstk_response = fcstk_response.replaceAll("\r\n|\r|\n", "");
						}
						// Only the exact reply "CK_KO" counts as failure; any other reply,
						// including null, sets the operation flag and becomes the result.
						if ( null != fcstk_response && CK_RESPONSE_KO.equals(fcstk_response) ) {
	                        throw new Exception( "checkinLargeFile: wrong precheckin response: "+fcstk_response);
	                    }
                        _ODTProbe_IsFCSLFOperationOK = true;
                    }
                    catch (Exception e)
                    {
                        // try non staging mode
                        bStage = false;
                        // The monitor is ended here because bStage is now false, and the finally
                        // block ends it only while bStage is still true.
                        statusMonitor.end();
                    }
            	}
            }
        }
        finally
        {
            // Runs whether staging succeeded, failed or never began: each source file is reported
            // to the monitor with its local length, and each staging directory created above is
            // deleted. Entries that never received a unique file skip the delete.
            for (int i=0; i<fcsLFFileInfoColl.size(); i++)
            {
                FcsLFFileInfo fileInfo =  fcsLFFileInfoColl.elementAt(i);
                File currentFile = new File(srcDirectory, fileInfo.getFileName());
                statusMonitor.startFile(fileInfo.getFileName(), currentFile.length());

                // cleanup local staging
            	if (null != fileInfo.getUniqueFile())
            	{
            		FcsFSTk.getFcsFSTk().deleteDirAndContent(fileInfo.getUniqueFile());
            	}
                statusMonitor.endFile();
            }
            // For a staged checkin that completed, the monitor is ended here after every file has
            // been reported.
            if (bStage)
            {
                statusMonitor.end();
            }
        }

    	// Reached when staging was off from the start or failed at any step: the files are
    	// streamed from srcDirectory through a source built on the same file info list.
    	if (!bStage)
    	{
    		// normal checkin
            fcstk_response = FcsClient.checkin(ticketStr,
					                                    fcsURL,
					                                    fileXfrBasePath,
					                                    null,
					                                    new FcsLFInputStreamSource(srcDirectory, fcsLFFileInfoColl),
					                                    mcsWsURL,
					                                    statusMonitor);
    	}
    	
    	// Returns either the stripped reply to the staged ticket or the normal checkin's reply.
    	return fcstk_response;
    }

    /**
     * Checkout large file in read-only mode
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param targetDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @throws Exception
     */
    public static void checkoutLargeFileRO(String ticketStr,
                                         String fcsURL,
                                         String fileXfrBasePath,
                                         Map <String, String> fileXfrInfo,
                                         String targetDirectory,
                                         Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                         FcsLFStagingInfo fcsLFStagingInfo,
                                         String mcsWsURL,
                                         StatusMonitor statusMonitor,
                                         String baseNamePrefix) throws Exception
    {
      // readOnly true: staged files are linked into the target directory, or moved when linking
      // throws.
      checkoutLargeFile(ticketStr, fcsURL, fileXfrBasePath, fileXfrInfo, targetDirectory, 
    		  fcsLFFileInfoColl, fcsLFStagingInfo, mcsWsURL, statusMonitor, baseNamePrefix, true);
    }

    /**
     * Checkout large file in read-write mode
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param targetDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @throws Exception
     */
    public static void checkoutLargeFileRW(String ticketStr,
                                         String fcsURL,
                                         String fileXfrBasePath,
                                         Map <String, String> fileXfrInfo,
                                         String targetDirectory,
                                         Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                         FcsLFStagingInfo fcsLFStagingInfo,
                                         String mcsWsURL,
                                         StatusMonitor statusMonitor,
                                         String baseNamePrefix) throws Exception
    {
        // readOnly false: staged files are copied into the target directory, and the staged copies
        // are deleted by the cleanup.
        checkoutLargeFile(ticketStr, fcsURL, fileXfrBasePath, fileXfrInfo, targetDirectory, 
        		fcsLFFileInfoColl, fcsLFStagingInfo, mcsWsURL, statusMonitor, baseNamePrefix, false);
    }

    /**
     * Checkout large file, use link from temporary space if available or fallback to copy from temporary space
     * @param ticketStr
     * @param fcsURL
     * @param fileXfrBasePath
     * @param fileXfrInfo
     * @param targetDirectory
     * @param fcsLFFileInfoColl
     * @param fcsLFStagingInfo
     * @param mcsWsURL
     * @param statusMonitor
     * @param baseNamePrefix
     * @param readOnly
     * @throws Exception
     */
    private static void checkoutLargeFile(String ticketStr,
                                         String fcsURL,
                                         String fileXfrBasePath,
                                         Map <String, String> fileXfrInfo,
                                         String targetDirectory,
                                         Vector<FcsLFFileInfo> fcsLFFileInfoColl,
                                         FcsLFStagingInfo fcsLFStagingInfo,
                                         String mcsWsURL,
                                         StatusMonitor statusMonitor,
                                         String baseNamePrefix,
	                                     boolean readOnly
                                         ) throws Exception
    {
        // As in checkin, bStage decides between the staged exchange and the normal streamed
        // checkout; any exception inside the staged block turns it off.
        boolean bStage = true;
        FcsClientUniqueFile uniqueFile = null;
        String fcstk_response = null;
        long userTransferByte = 0;

        _ODTProbe_IsFCSLFPreOperationOK = false;
        _ODTProbe_IsFCSLFOperationOK = false;

        // check parameters
        if (null == ticketStr || 0 == ticketStr.length())
        {
            throw new Exception("checkoutLargeFile: invalid arg ticketStr: "+ticketStr);
        }

        if (null == fcsURL || 0 == fcsURL.length())
        {
            throw new Exception("checkoutLargeFile: invalid arg fcsURL: "+fcsURL);
        }

        // Mirrors the checkin check with "checkout" and "checkoutLF", so a checkin URL is rejected
        // here.
        if (!(fcsURL.endsWith("checkout") || 
        	  fcsURL.endsWith(FcsClientLargeFile.CHECKOUT_LF_ACTION) || 
        	  fcsURL.endsWith("local")))
        {
            throw new Exception("checkoutLargeFile: invalid arg fcsURL: "+fcsURL);
        }

        if (null == targetDirectory)
        {
            throw new Exception("checkoutLargeFile: invalid arg targetDirectory: "+targetDirectory);
        }

        if (null == mcsWsURL || 0 == mcsWsURL.length())
        {
            throw new Exception("checkoutLargeFile: invalid arg mcsURL: "+mcsWsURL);
        }

        // An empty target directory string is rejected too.
        if (null == targetDirectory || 0 == targetDirectory.length())
        {
            throw new Exception("checkoutLargeFile: invalid arg targetDirectory: "+targetDirectory);
        }

        if (null == fcsLFFileInfoColl || 0 >= fcsLFFileInfoColl.size())
        {
        	throw new Exception("checkoutLargeFile: invalid arg fcsLFFileInfoColl.");
        }

        if (null == baseNamePrefix || 0 == baseNamePrefix.length())
        {
            bStage = false;
        }

        if (null == fcsLFStagingInfo || null == fcsLFStagingInfo.getClientStagingPath() || null == fcsLFStagingInfo.getServerStagingPath())
        {
            bStage = false;
        }

        if (null == statusMonitor)
        {
        	statusMonitor = FcsClient.NULL_MONITOR;
        }

        try
        {
            if (bStage)
            {
            	String fcsLFURL;
            	if (!fcsURL.endsWith(CHECKOUT_LF_ACTION))
            		fcsLFURL = fcsURL.replaceAll("checkout", 
            				                   CHECKOUT_LF_ACTION);
            	else
            		fcsLFURL = fcsURL;

            	// Unlike checkin, the ticket is sent before anything is staged: the client only
            	// reserves unique paths and the server is asked to fill them.
            	try
                {
                    Map<String, String> stageXfrInfo;
                    if (null != fileXfrInfo)
                        stageXfrInfo = new HashMap<String, String>(fileXfrInfo);
                    else
                        stageXfrInfo = new HashMap<String, String>();

                    String fcsLFTypeToUse = FCS_LF_PARAM_PREFIX;

                    stageXfrInfo.put(fcsLFTypeToUse + ARG_STEP, ARG_METHOD_CHECKOUT);
                    // Checkout always asks for "link", whatever readOnly is; the mode only affects
                    // how files leave the staging area further down.
                    stageXfrInfo.put(fcsLFTypeToUse + ARG_CO_TYPE, CHECKOUTTYPE_LINK);
                    stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEBASEDIR, fcsLFStagingInfo.getServerStagingPath());
                    stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEFILENUMBER,
                    		Integer.toString(fcsLFFileInfoColl.size()));

                    for (int i = 0; i < fcsLFFileInfoColl.size(); i++)
                    {
                        // create unique file
                        FcsLFFileInfo fcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);

                        // Each file gets its own unique staging location, and only its directory
                        // and generated name go into the ticket under the file's index.
                        uniqueFile = FcsFileMgmtUtils.generateUniqueFile(fcsLFStagingInfo.getClientStagingPath(), baseNamePrefix);
                        File targetfile = new File(uniqueFile.getFullPathFile());
                        FcsFSTk.getFcsFSTk().giveDirectoryTraversalRights(targetfile);

                        fcsLFFileInfo.setUniqueFile(uniqueFile);
                        stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEDIR+i, fcsLFStagingInfo.getServerStagingPath()+fcsLFStagingInfo.getFileSepServer()+fcsLFFileInfo.getUniqueFile().getSubDir1()+fcsLFStagingInfo.getFileSepServer()+fcsLFFileInfo.getUniqueFile().getSubDir2());
                        stageXfrInfo.put(fcsLFTypeToUse + ARG_STAGEFILENAME+i, fcsLFFileInfo.getUniqueFile().getFileName());
                    }

                    // ask FCS to put the files into staging
                    fcstk_response = FcsClient.sendTicket(CHECKOUT_LF_ACTION,
															ticketStr,
															fcsLFURL,
															fileXfrBasePath,
															stageXfrInfo,
															mcsWsURL);

                    // The trimmed copy is used only for the "CO_KO" comparison; the tag parsing
                    // below works on the raw reply.
                    String trimmedResponse = null;
                    if ( null != fcstk_response )
                    	trimmedResponse = fcstk_response.replaceAll("\r\n|\r|\n", "");

                    // A "CO_KO" reply clears bStage and throws; the catch below does the same, so
                    // the staged path is abandoned and the normal checkout runs.
                    if ( null != fcstk_response && CO_RESPONSE_KO.equals(trimmedResponse) ) {
                        bStage = false;
                        throw new Exception("checkoutLargeFile: wrong checkout response: "+fcstk_response);
                    }
                    // Marks that the server accepted the request; it stays true even if a later
                    // step falls back to the normal checkout.
                    _ODTProbe_IsFCSLFPreOperationOK = true;

                    for (int i = 0; i < fcsLFFileInfoColl.size(); i++)
                    {
                        // Every index needs a filename_i=" tag in the reply, e.g. filename_0=" and
                        // filename_1=" for two files; a missing one abandons staging before any
                        // file is moved. A null reply throws here as well and is caught the same
                        // way.
                        if (fcstk_response.indexOf("filename_" + i + "=\"") < 0) {
                            bStage = false;
                            throw new Exception("checkoutLargeFile: wrong checkout response: "+fcstk_response);
                        }
                    }

                    // read totals from the response
                    final String totalFileCountTag = "totalfilecount=\"";
                    String totalFileCountStr = null;
                    // Values are read as tag="value": for a reply holding totalfilecount="3" the
                    // tag is 16 characters, the value starts 16 past the tag, and the substring up
                    // to the next quote is "3". A missing tag leaves the string null and parseInt
                    // throws, which drops to the normal checkout.
                    int countIdx = fcstk_response.indexOf(totalFileCountTag);
                    int countIdxEnd = fcstk_response.indexOf("\"", countIdx + totalFileCountTag.length() + 1);
                    if (countIdx >= 0) {
                        totalFileCountStr = fcstk_response.substring(countIdx + totalFileCountTag.length(), countIdxEnd);
                    }
                    int totalFileCount = Integer.parseInt(totalFileCountStr);

                    // total transfer bytes are read but not used
                    final String totalBytesTag = "totaltransferbytes=\"";
                    int bytesIdx = fcstk_response.indexOf(totalBytesTag);
                    int bytesIdxEnd = fcstk_response.indexOf("\"", bytesIdx + totalBytesTag.length() + 1);
                    if (bytesIdx >= 0) {
                        fcstk_response.substring(bytesIdx + totalBytesTag.length(), bytesIdxEnd);
                    }

                    // Unlike checkin, the monitor's file count comes from the server's reply, not
                    // from the list size.
                    statusMonitor.start(userTransferByte, totalFileCount);

                    // move the staged files to the target directory
                    for (int i = 0; i < fcsLFFileInfoColl.size(); i++)
                    {
                        FcsLFFileInfo fcsLFFileInfo = fcsLFFileInfoColl.elementAt(i);
                        String fileName = fcsLFFileInfo.getFileName();
                        // A name from the file info wins; only when it is null is the name taken
                        // from the reply, and only such names are checked against the target
                        // directory below.
                        boolean nameFromResponse = (null == fileName);
                        if (null == fileName) {
                            String fileNameTag = "filename_" + i + "=\"";
                            int nameIdx = fcstk_response.indexOf(fileNameTag);
                            int nameIdxEnd = fcstk_response.indexOf("\"", nameIdx + fileNameTag.length() + 1);
                            if (nameIdx >= 0) {
                                String rawName = fcstk_response.substring(nameIdx + fileNameTag.length(), nameIdxEnd);
                                // The reply's characters are turned back into bytes, one per
                                // character, and decoded as UTF-8, so a name sent as the two
                                // characters "Ã©" becomes "é".
                                fileName = new String(rawName.getBytes("ISO-8859-1"), "UTF8");
                            }
                        }

                        String fileSizeTag = "filesize_" + i + "=\"";
                        String fileSizeStr = null;
                        int sizeIdx = fcstk_response.indexOf(fileSizeTag);
                        int sizeIdxEnd = fcstk_response.indexOf("\"", sizeIdx + fileSizeTag.length() + 1);
                        if (sizeIdx >= 0) {
                            fileSizeStr = fcstk_response.substring(sizeIdx + fileSizeTag.length(), sizeIdxEnd);
                        }
                        // The filesize_i tag is required: without it the string stays null,
                        // parseLong throws, and the staged path is abandoned for the whole batch.
                        long fileSize = Long.parseLong(fileSizeStr);

                        File targetFile = new File(targetDirectory, fileName);
                        // A name taken from the reply, such as "../x", that resolves outside
                        // targetDirectory throws; that exception is caught below like any other,
                        // so the files then go through the normal checkout.
                        if (nameFromResponse && null != fileName &&
                                !isInsideDirectory(new File(targetDirectory), targetFile)) {
                            throw new Exception("checkoutLargeFile: invalid file name in checkout response: "+fileName);
                        }
                        File stagedFile = new File(fcsLFFileInfo.getUniqueFile().getFullPathFile());
                        statusMonitor.startFile(fileName, fileSize);
                        // In read-only mode the staged file is linked, or moved if linking fails;
                        // one that can be neither goes through the normal checkout. In read-write
                        // mode it is always copied.
                        if (readOnly) {
                            try {
                                // If the link throws, a rename is tried; after a successful rename
                                // the cleanup in finally finds only the emptied staging directory.
                                FcsFSTk.getFcsFSTk().createLink(stagedFile, targetFile);
                            } catch (Throwable e) {
                                if (!stagedFile.renameTo(targetFile))
                                    throw new Exception("checkoutLargeFile: cannot link or move " + stagedFile + " to " + targetFile);
                            }
                        } else {
                            // In read-write mode the target receives an independent copy of the
                            // staged file.
                            FcsFSTk.getFcsFSTk().copyFile(stagedFile, targetFile, false);
                        }
                        statusMonitor.endFile();
                    }
                    // Set only after every file has reached the target directory.
                    _ODTProbe_IsFCSLFOperationOK = true;
                }
                catch (Exception e)
                {
                    // try non staging mode
                    bStage = false;
                }
            }
        }
        finally
        {
            // Each staging directory is deleted whether the staged path completed, failed or was
            // never entered.
            for (int i=0; i<fcsLFFileInfoColl.size(); i++)
            {
                FcsFSTk.getFcsFSTk().deleteDirAndContent(fcsLFFileInfoColl.elementAt(i).getUniqueFile());
            }

            // The monitor is ended only when the staged path completed; the normal checkout below
            // is not given the monitor.
            if (bStage)
            {
                statusMonitor.end();
            }
        }

        // The fallback writes straight into targetDirectory with the same readOnly mode, and the
        // file info list is handed to the stream source through setAlternativeFileNameColl.
        if (!bStage)
        {
            // normal checkout
            FcsLFOutputStreamSource fcsLFOutputStreamSource = new FcsLFOutputStreamSource(targetDirectory, readOnly);

            fcsLFOutputStreamSource.setAlternativeFileNameColl(fcsLFFileInfoColl);
            FcsClient.checkout(ticketStr, fcsURL, fileXfrBasePath, null, fcsLFOutputStreamSource, mcsWsURL);
        }
    }

    /**
     *
     * @param ipath
     */
    public static void setCmdPath(String ipath)
    {
        // Only forwards the path to FcsFSTk.setCmdPath; this class keeps no copy of it.
        FcsFSTk.setCmdPath(ipath);
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The trailing separator stops
     * a sibling with the same prefix from passing: with dir "/tmp/out", "/tmp/outside/a" fails
     * while "/tmp/out/a" passes. The directory itself also fails, since its canonical path lacks
     * the separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
