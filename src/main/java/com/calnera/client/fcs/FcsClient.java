/*
 * Moves files between this client and a file service over HTTP. checkin uploads files as one
 * multipart form, checkout writes either a single file or a multipart/mixed set into
 * caller-supplied output streams, checkoutRange fetches one file as parallel byte ranges, and
 * sendTicket posts a form action and decodes a reply that carries progress digits. Each of these
 * starts a McsKeepAliveThread before the transfer and kills it in a finally block, and checkin and
 * checkout also record counts, sizes and waits in an FcsClientActivityLog. A null URL, or one
 * starting with "local", skips HTTP and goes to FcsClientUtils.invkokeServiceMethod under the
 * action name. Byte copying goes through transport, and one static Random feeds both multipart
 * boundaries and correlation ids.
 */
package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FCSSpnegoClientWrapper;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.client.fcs.http.FcsHttpResponseException;
import com.calnera.client.fcs.http.MxHttpConnection;
import com.calnera.client.fcs.streamer.ProbeClientInputStream;
import com.calnera.client.fcs.streamer.ProbeClientOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static members. The string constants are the protocol vocabulary (form field names,
 * header names, action names) shared by checkin, checkout and sendTicket and by callers that build
 * request argument maps.
 */
public class FcsClient {
	public static final String FCS_PARAM_PREFIX = "__fcs__";
	public static final String IMAGE_ACTION_ARG = "arg";
	public static final String CHUNK_KEY = "matrix.fcsClient.chunkingThreshold";
	public static final String FCS_FORCE_ZIP_HEADER = "__fcs_server_zip__";
	public static final String FCS_ENCODE_ZIP_FILENAMES = "__fcs_zip_encode_filenames__";
	/**
	 * FCS_PARAM_PREFIX is a compile-time constant, so it is already set when these initializers
	 * call resolveFcsParam; for example "format_" becomes "__fcs__format_".
	 */
	public static final String FORMAT_FIELD_NAME = resolveFcsParam("format_");
	public static final String FILENAME_FIELD_NAME = resolveFcsParam("filename_");
	public static final String JOB_TICKET_FIELD_NAME = resolveFcsParam("jobTicket");
	public static final String TOTAL_BYTES_HEADER = "__total_bytes__";
	public static final String FILE_COUNT = "__file_count__";
	public static final String FCS_VERSION_HEADER="fcsversion";
	/**
	 * The two spellings resolve to different names, "__fcs__corelation_" and
	 * "__fcs__correlation_", so a server reading one will not see the other.
	 */
	public static final String CORELATION_FIELD_NAME = resolveFcsParam("corelation_");
	public static final String CORRELATION_FIELD_NAME = resolveFcsParam("correlation_");


	public static final String HTTP_REDIRECTION_LOCATION_HEADER="Location";

	public static final String HTTP_WEB_AUTHENTICATE_HEADER= "WWW-Authenticate";
	public static final String HTTP_PROXY_AUTHENTICATE_HEADER= "Proxy-Authenticate";

	public static final String HTTP_AUTHORIZATION_HEADER= "Authorization";
	public static final String HTTP_PROXY_AUTHORIZATION_HEADER= "Proxy-Authorization";

	
	/**
	 * checkin reads these two keys from the caller's args map to set the chunk threshold and chunk
	 * size, and because every args entry is also written as a form field, the server receives them
	 * too.
	 */
	public static final String FCS_CHUNK_THRESHOLD = "__fcs_chunkThreshold__";
	public static final String FCS_CHUNK_SIZE = "__fcs_chunkSize__";

	/**
	 * sendTicket stores the server's fcsversion response header under this key in the caller's
	 * args map after a 200 reply, and pingVersion reads it back from there.
	 */
	public static final String FCS_VERSION_KEY="ds_fcsversion";
	public static final String FCS_ANTE_2012x="ANTE2012x";


	public static final String FCS_CKSUM="__fcs_cksum__";
	public static final String ZIPSTREAM="zipStream";
	public static final int MD5_CKSUM_LEN = 37;

	public static final String CHECKIN_ACTION = "checkin";
	public static final String ABOUT_ACTION = "about";
	public static final String CHECKOUT_ACTION = "checkout";
	public static final String COPY_ACTION = "copy";
	public static final String MULTIFILE_COPY_ACTION = "multiCopy";

	public static final String DELETE_ACTION = "delete";
	public static final String RECHECKSUM_ACTION = "rechecksum";

	public static final String CHECKOUT_AND_CHECKIN_ACTION = "checkoutAndCheckin";
	public static final String MERGE_RANGE_ACTION = "mergerange";
	public static final String PING_ACTION = "ping";
	public static final String KEY_RELOAD_ACTION ="keyreload";
	public static final String PRINT_KEY_ACTION = "printkey";
	public static final String FILE_PING_ACTION = "fileping";
	public static final String FILE_INDEX_ACTION = "fileindex";
	public static final String COPY_TENANT_FILE_ACTION = "copytenantfile";
	public static final String GET_PUBLIC_KEY_ACTION = "getpublickey";
	public static final String DELETE_TENANT_FILE_ACTION = "deletetenantfile";
	public static final String LIST_STORAGE_ACTION = "liststorage";
	public static final String REFRENCEFILE_ACTION = "refFile";
	public static final String DYNAMIC_IMAGE_ACTION = "dynamicImage";
	public static final String MEDIA_ACTION = "media";
	public static final String MEDIACAS_ACTION = "mediaCAS";
	public static final String ATIME_CHECK_ACTION = "atimeCheck";
	public static final String VALIDATE_FS_ACTION = "validateFS";
	public static final String VALIDATE_TRANSFER_ACTION = "validateTransfer";
	public static final String VALIDATE_TRANSFER_TARGET_ACTION = "validateTransferTarget";
	public static final String COMPARE_FILE = "compareFile";
	public static final String LINK_DIR_ACTION = "link_dir";
	public static final String MOVE_TENANT_ACTION = "move_tenant";
	public static final String EXEC_PROG_ACTION = "exec";
	public static final String INIT_FCS_ACTION = "fcsInit";
	public static final String GET_DISK_SPACE_STATUS_ACTION = "getDiskSpaceStatus";
	/**
	 * Per-file response header in checkout; when it is present and the sink is an
	 * OutputStreamSource_2, the file is routed by correlation id instead of by name.
	 */
	public static final String CORELATION_HEADER = "X-CorelationID";

	/**
	 * Shared by every thread that calls checkin or generateCorelationId; java.util.Random is
	 * thread-safe, so concurrent calls only contend on its seed.
	 */
	private static Random rand = new Random();
	private static final int BUFFSIZE = 1024;
	/**
	 * Mutable default, in bytes, for the total upload size above which checkin stops sending a
	 * Content-Length and streams chunked; a numeric FCS_CHUNK_THRESHOLD entry in args overrides it
	 * for one call.
	 */
	public static long CHUNK_THRESHOLD = 2040109465;
	public static long MCS_REFRESH_INTERVAL = 300000; // Refresh the MCS every five minutes
	public static final String CHECKSUM_FOOTER = "checksumfooter";
	public static final String NETWORK_CHECKIN_CHECKSUM_CONTROL = "networkcheckinchecksum";  // value must be the string true or false
	public static final String NETWORK_CHECKOUT_CHECKSUM_CONTROL = "networkcheckoutchecksum";  // value must be the string true or false
	public static final String DB_CHECKOUT_CHECKSUM_CONTROL_WARNONLY = "dbcheckoutchecksumwarnonly";  // value must be the string true or false

	// Support for Basic & Negotiate/NTLM Transparent Authentication
	public static final String HTTP_AUTH_SPNEGO= "Spnego";
	public static final String HTTP_AUTH_NEGOTIATE= "Negotiate";
	public static final String HTTP_AUTH_KERBEROS= "Kerberos";
	public static final String HTTP_AUTH_DIGEST= "Digest";
	
	public static final String HTTP_AUTH_NTLM= "NTLM";
	public static final String HTTP_AUTH_BASIC= "Basic";

	//Support fcsClientControl['FCSClientActivity']
	public static final String FCS_CLIENT_ACTIVITY = "FCSClientActivity";

	/**
	 * Used wherever a caller supplies no monitor, so the transfer code can call start, startFile,
	 * updateStatus and end without null checks.
	 */
	public static final StatusMonitor2 NULL_MONITOR = new StatusMonitor2() {
		@Override public void start(long size, int nbFiles) {}
		@Override public void startFile(String filename, long size) {}
		@Override public void endFile() {}
		@Override public void updateStatus(int count) {}
		@Override public void end() {}
		@Override public void debug(String s) {}
		@Override public void info(String s) {}
		@Override public void warn(String s) {}
	};

	/** This method is legacy because it uses StatusMonitor instead of StatusMonitor2. Use the new method instead **/
	@Deprecated
	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource srcIn, String mcsURL) throws Exception{
		// Passes NULL_MONITOR, so the wrapper below gets a non-null monitor and the transfer
		// reports to nothing.
		return checkin(ticket, url, userCookie, args, srcIn, mcsURL, NULL_MONITOR);
	}
	
	/** This method is legacy because it uses StatusMonitor instead of StatusMonitor2. Use the new method instead **/
	@Deprecated
	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource srcIn, String mcsURL, StatusMonitor monitor) throws Exception{
		// Copies the loose parameters into an options object; the fields not set here, such as
		// retry, zip and networkchecksum, keep their FcsClientCheckinOptions defaults.
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		options.monitor = monitor;
		// checkin walks the source through the InputStreamSource_2 interface, so the legacy source
		// is adapted before the call.
		InputStreamSource_2 adaptedSrc = new InputStreamSourceAdapter(srcIn);
		return checkin(ticket, url, adaptedSrc, options);
	}
	
	/** New method to be used.  
	 * 
	 * @param ticket     the job ticket
	 * @param url        the service URL
	 * @param userCookie the session cookie
	 * @param args       map of the parameters sent to the server
	 * @param srcIn      the source of the files to upload
	 * @param mcsURL     the MCS URL kept alive during the transfer
	 * @return             the ticket returned by the server after the checkin
	 * @throws Exception
	 */
	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource_2 srcIn, String mcsURL) throws Exception{
		// No monitor is set here, so checkin falls back to NULL_MONITOR when it sees
		// options.monitor is null.
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		return checkin(ticket, url, srcIn, options);
	}
	
	/**
	 * Retry is on by default, so one recoverable failure (401, 407, redirect or
	 * HttpRetryException) leads to a second attempt.
	 */
	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource_2 srcIn, String mcsURL, StatusMonitor monitor) throws Exception{
		return checkin(ticket, url, userCookie, args, srcIn, mcsURL, monitor, true);
	}

	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource_2 srcIn, String mcsURL, StatusMonitor monitor, boolean retry) throws Exception{
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		options.monitor = monitor;
		options.retry = retry;
		return checkin(ticket, url, srcIn, options);
	}

	/**
	 * Zip is off by default, so files travel as plain multipart parts.
	 */
	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource_2 srcIn, String mcsURL, StatusMonitor monitor, boolean retry, Map<String, String> fcsClientControl) throws Exception  {
		return checkin(ticket, url, userCookie, args, srcIn, mcsURL, monitor, retry, fcsClientControl, false);
	}

	public static String checkin(String ticket, String url, String userCookie, Map<String, String> args, InputStreamSource_2 srcIn, String mcsURL, StatusMonitor monitor, boolean retry, Map<String, String> fcsClientControl, boolean zip) throws Exception  {

		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		options.monitor = monitor;
		options.retry = retry;
		options.fcsClientControl = fcsClientControl;
		options.zip = zip;
		// The control map overrides networkchecksum only when the key is present;
		// Boolean.parseBoolean treats any value other than "true" in any letter case, including
		// "yes", as false.
		if (fcsClientControl!=null && fcsClientControl.get(NETWORK_CHECKIN_CHECKSUM_CONTROL)!=null) {
			options.networkchecksum = Boolean.parseBoolean(fcsClientControl.get(NETWORK_CHECKIN_CHECKSUM_CONTROL));
		} 
		return checkin(ticket, url, srcIn, options);
	}

	/**
	 * Uses all-default options: no cookie, no args, no monitor and no keep-alive URL.
	 */
	public static String checkin(String ticket, String url, InputStreamSource_2 srcIn) throws Exception {
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		return checkin(ticket, url, srcIn, options);	  
	}
	
	/**
	 * Uploads every file of srcIn in one POST and returns the receipt from the server. The source
	 * is walked twice: once to build part headers and sizes, then after reset to stream the data.
	 * It must therefore give the same files, names and sizes in the same order both times.
	 */
	public static String checkin(String ticket, String url, InputStreamSource_2 srcIn, FcsClientCheckinOptions options) throws Exception {
		String action = CHECKIN_ACTION;

		// Only a non-null URL that does not start with "local" goes over HTTP; anything else falls
		// through to the reflective service call at the end.
		if( (url != null) && !url.startsWith("local")){
			FcsClientActivityLog checkinActivity = new FcsClientActivityLog(action);
			
			// Legacy StatusMonitor objects are wrapped as StatusMonitor2 so the rest of the method
			// can use one interface.
			StatusMonitor2 monitor = NULL_MONITOR;
			if (options.monitor!=null)
				monitor = StatusMonitor2Wrapper.getStatusMonitor2(options.monitor);

			boolean proxyLogin = false;
			boolean webLogin = false;
			String proxyLoginCredential = null;
			String webLoginCredential = null;
			Class instreamFilterClass = null;

			if (options.fcsClientControl != null) {

				// The filter class is loaded and checked before any network work. asSubclass
				// throws ClassCastException if the class is not a FilterInputStream, and
				// getConstructor throws NoSuchMethodException if it has no (InputStream)
				// constructor, so a misconfigured filter fails fast.
				String streamFilterClassName = options.fcsClientControl.get(FcsClientUtils.INSTREAM_FILTER);

				if(null != streamFilterClassName) {
					instreamFilterClass = Class.forName(streamFilterClassName).asSubclass(FilterInputStream.class);
					instreamFilterClass.getConstructor(InputStream.class); // check if constructor exists
				}

				// Credentials already in the control map become request headers. The retry path
				// writes fresh Negotiate tokens under these same two keys, so the recursive call
				// picks them up here.
				String proxyAuthenticateHeader = options.fcsClientControl.get(HTTP_PROXY_AUTHORIZATION_HEADER);	
				if(null != proxyAuthenticateHeader && proxyAuthenticateHeader.length()>0)
				{
					proxyLogin = true;
					proxyLoginCredential = proxyAuthenticateHeader;
				}
				
				String webAuthenticateHeader = options.fcsClientControl.get(HTTP_AUTHORIZATION_HEADER);
				if(null != webAuthenticateHeader && webAuthenticateHeader.length()>0)
				{	
					webLogin = true;
					webLoginCredential = webAuthenticateHeader;
				}
			}
			
			// Works on a local copy so that switching to zstd does not change options.zip for a
			// retry.
			boolean zip = options.zip;
			
			// pingZstd runs first because of the && order, so every HTTP checkin makes a ping
			// request, and a failing ping aborts the checkin before any upload. When zstd is
			// usable it replaces zip.
			boolean isZstd = false;
			if( pingZstd(url, options.cookieStr)
					&& options.zstd) {
				zip = false;
				isZstd = true;
			}
			// The zip path writes no per-file checksum footer, so the checksum request header is
			// dropped to keep the body consistent with what is announced.
			if (zip)
				options.networkchecksum = false;

			int readTimeout = FcsClientUtils.getCheckinReadTimeout();

			// Built here but started only after the body size is known, and killed in the finally
			// block.
			McsKeepAliveThread mcsKeepAliveThread = new McsKeepAliveThread(options.mcsURL, options.cookieStr);   

			// Unless the FCS_CHECK_NO_XML environment variable is set, "?xml_answer=true" is
			// appended to the URL so the reply can be parsed by FcsXMLResponse.
			URL mxHttpURL = new URL(System.getenv("FCS_CHECK_NO_XML")==null ? url+"?xml_answer=true" : url);

			// Uniqueness comes from the current millis plus a random int. The int may be negative,
			// so the boundary can contain a '-', for example "mx1234-567".
			String boundary = "mx" + System.currentTimeMillis() + rand.nextInt();
			String boundEnd = "--" + boundary + "--";
			MxHttpConnection httpConnection;

			httpConnection = new MxHttpConnection(mxHttpURL);

			httpConnection.setReadTimeout(readTimeout); 
			httpConnection.setRequestProperty("Accept-Language", "en-us");
			httpConnection.setRequestProperty("User-Agent", "Enovia/MatrixOne");
			httpConnection.setRequestProperty(FCS_VERSION_HEADER, FcsVersion.getCurrentVersionString());

			httpConnection.setRequestProperty("Accept", "text/xml");

			if (options.networkchecksum) 
				httpConnection.setRequestProperty(NETWORK_CHECKIN_CHECKSUM_CONTROL, "true");
			
			if(proxyLogin)
				httpConnection.setRequestProperty(HTTP_PROXY_AUTHORIZATION_HEADER,  proxyLoginCredential);
			
			if(webLogin)
				httpConnection.setRequestProperty(HTTP_AUTHORIZATION_HEADER,  webLoginCredential);
			
			if (options.cookieStr != null && options.cookieStr.length() > 0) {
				httpConnection.setRequestProperty("Cookie",options.cookieStr);
			}
			httpConnection.setRequestProperty("x-MxEncoding", "UTF8");

			String contentType = "multipart/form-data; boundary=" + boundary;  //Can't send gzipped multipart/x-form-data
			// The zip variant announces that the body carries a zip archive part instead of one
			// part per file.
			if (zip)
				contentType = ("multipart/x-form-data-zip; boundary=" + boundary);
			
			httpConnection.setContentType(contentType);

			// The ticket is put into the caller's own args map, which keeps the entry after the
			// call; a null map is replaced by a new one stored back into options.
			if (options.args == null) options.args = new HashMap<String, String>();
			options.args.put(JOB_TICKET_FIELD_NAME, ticket);

			String chunkThresholdStr = options.args.get(FCS_CHUNK_THRESHOLD);
			String chunkSizeStr = options.args.get(FCS_CHUNK_SIZE);

			// A non-numeric chunk size is ignored and the connection keeps its own default.
			try {
				if(chunkSizeStr!=null && chunkSizeStr.length()>0) { 
					httpConnection.setChunkSize(Integer.parseInt(chunkSizeStr));
				}
			} catch(NumberFormatException e) {

			}

			if(isZstd) {
				httpConnection.setRequestProperty("Content-Encoding", "zstd");
			}

			// Form fields are buffered in memory first so their exact byte count can go into the
			// Content-Length computed below.
			int lenTmp = 0;
			ByteArrayOutputStream tmpFormOutputStream = new ByteArrayOutputStream();
			Iterator<Map.Entry<String, String>> argIterator = options.args.entrySet().iterator();

			while(argIterator.hasNext()) {
				Map.Entry<String,String> entry= argIterator.next();
				FcsClientUtils.writeFormField(tmpFormOutputStream, boundary, entry.getKey(), entry.getValue());
			}

			ArrayList<String> headerList = new ArrayList<String>();
			StringBuffer sbtmp = new StringBuffer();
			int nbFiles=0;

			int filenameCount=0;
			long totalFileSize = 0;

			// First pass: for each file this builds the part header text and writes its format
			// field (plus filename and correlation fields when they apply), but reads no file
			// data. The names in the headers are fileData_0, fileData_1 and so on, in source
			// order.
			while(srcIn.hasNext()){
				String filename = srcIn.getFileName();
				sbtmp.setLength(0);
				sbtmp.append("--");
				sbtmp.append(boundary);
				sbtmp.append("\r\n");
				// The file name goes into the header as given, between double quotes, with no
				// escaping.
				sbtmp.append("Content-Disposition: form-data; name=\"fileData_"+filenameCount+"\"; filename=\"");
				sbtmp.append(filename);
				sbtmp.append("\"\r\n");

				sbtmp.append("Content-Type: application/octet-stream\r\n\r\n");

				String format = srcIn.getFormat();
				// A null format is sent as an empty field value, so the server sees a format field
				// for every file index.
				FcsClientUtils.writeFormField(tmpFormOutputStream, boundary, FcsClientUtils.getFormatFieldName(filenameCount),  (format == null) ? "" : format);
				//In case of zip handling the size can not be known because compression is done on the fly.
				if(zip) {
					// In zip mode the per-file part headers are never sent, so this field is the
					// only place the server gets the name for index N.
					FcsClientUtils.writeFormField(tmpFormOutputStream, boundary, FcsClientUtils.getFilenameFieldName(filenameCount),  filename);
				}
				// Only sources that implement InputStreamSource_3 add a correlation field, and a
				// null id is sent as an empty value.
				if (srcIn instanceof InputStreamSource_3) {
					String corelationId = ((InputStreamSource_3)srcIn).getCorelationID();
					FcsClientUtils.writeFormField(tmpFormOutputStream, boundary, FcsClientUtils.getCorelationIDName(filenameCount),  (corelationId == null) ? "" : corelationId);
				}
				String headerString = sbtmp.toString();
				headerList.add(headerString);
				// Headers are counted in UTF-8 bytes, not chars, because file names may be
				// non-ASCII and Content-Length must count bytes.
				lenTmp += headerString.getBytes(StandardCharsets.UTF_8).length;
				totalFileSize += srcIn.getFileSize();
				srcIn.next();
				nbFiles++;
				filenameCount++;
			}

			// An invalid threshold string is ignored. For example, with a threshold of 1000, files
			// totalling 1500 bytes are sent chunked, and so is a 10-byte upload when zip or zstd
			// is on, because the compressed length is not known in advance.
			long threshold = CHUNK_THRESHOLD;

			try {
				if(chunkThresholdStr!=null && chunkThresholdStr.length()>0) {
					threshold = Long.parseLong(chunkThresholdStr); 
				}
			} catch(NumberFormatException e) {

			}

			//Chunk the file if the size is unknown (ziping is on the fly)
			boolean chunking = totalFileSize > threshold || zip || isZstd ; 
			
			// The monitor gets the uncompressed total and file count even when the bytes on the
			// wire end up compressed.
			monitor.start(totalFileSize, nbFiles);

			String receipt=null;

			//buffer is ready now. need to set content length
			byte[] tmpFormOutputStreamByteArray = tmpFormOutputStream.toByteArray();
			// Closing a ByteArrayOutputStream has no effect, so the byte array taken just above is
			// still complete.
			tmpFormOutputStream.close();

			if(!chunking) {

				// The length adds the form-field bytes, the part-header bytes, the file bytes, two
				// bytes for the line end after each file, the closing boundary and its two-byte
				// line end. Example: 300 field bytes, one 120-byte header, one 100-byte file and
				// boundEnd "--mxAB--" (8 chars) give 300+120+100+2+8+2 = 532.
				long finalLen=  tmpFormOutputStreamByteArray.length + lenTmp + totalFileSize + 2*nbFiles + boundEnd.length() + 2;
				if (options.networkchecksum) {
					// Each file is followed by a checksum footer field, whose size depends only on
					// the boundary, so one footer length is added per file.
					finalLen +=  FcsClientUtils.getFooterLength(boundary) * nbFiles ;
				}

				httpConnection.setContentLength((int)finalLen);
			} else {
				// -1 is passed in place of a length for chunked uploads, and the doneWithFile
				// field is written before the closing boundary.
				httpConnection.setContentLength(-1);
			}
			checkinActivity.nbFile(nbFiles);
			checkinActivity.addReadSize(totalFileSize);
			if(zip || isZstd)
				checkinActivity.zipped();
			
			// The keep-alive thread runs only while data is being streamed, and the finally block
			// kills it on every exit path.
			mcsKeepAliveThread.start();
			InputStream is = null;
			ProbeClientOutputStream pcos = null;
			OutputStream os = null;
			try{
				// pcos measures the bytes written and the write wait on the raw connection stream,
				// which are logged at success. os may be wrapped in a zstd encoder built by
				// reflection, and since all later writes go through os, the form fields are
				// compressed too.
				pcos = new ProbeClientOutputStream(httpConnection.getOutputStream());			
				os = pcos;
				
				// Content-Encoding zstd was already set, so the server expects the whole body to
				// be compressed.
				if(isZstd) {
					os = FcsClientUtils.getZstdoutctor().newInstance(os);
				}
				
				// The buffered form fields go first, before any file part.
				os.write(tmpFormOutputStreamByteArray);
				// Rewinds the source for the second pass, which streams data in the order of
				// headerList.
				srcIn.reset();
				Iterator<String> headerIterator = headerList.iterator();
				FcsCheckSumInputStream checksumInputStream = null;
				String headerToWrite = null;
				ZipOutputStream zos = null;
				OutputStream fos = os;
				int fileNumber=0;
				// In zip mode the body gets a zipStream=true field and then a single part named
				// fileData with file name "mxzip", and every file becomes one entry of a zip
				// archive inside that part.
				if(zip){
					FcsClientUtils.writeFormField(os, boundary, resolveFcsParam(ZIPSTREAM),  "true");
					sbtmp.setLength(0);
					sbtmp.append("--");
					sbtmp.append(boundary);
					sbtmp.append("\r\n");
					sbtmp.append("Content-Disposition: form-data; name=\"fileData\"; filename=\"mxzip");
					sbtmp.append("\"\r\n");

					sbtmp.append("Content-Type: application/zip\r\n\r\n");

					os.write(sbtmp.toString().getBytes(StandardCharsets.UTF_8));

					// fos is where file bytes go: the zip stream in zip mode, otherwise os
					// directly.
					fos=zos = new ZipOutputStream(os,StandardCharsets.UTF_8);
				}
				while(headerIterator.hasNext()){
					headerToWrite=headerIterator.next();
					long fileSize = srcIn.getFileSize();
					String filename = srcIn.getFileName();
					if(zip) {
						// Entry names are the file indexes 0, 1, 2 and so on, matching the index
						// used for the filename and format fields in the first pass.
						ZipEntry ze = new ZipEntry(Integer.toString(fileNumber));
						fileNumber++;
						// ZipOutputStream checks this declared size against the bytes actually
						// deflated when closeEntry runs and throws ZipException if they differ, so
						// a source whose size changed between passes fails there.
						ze.setSize(fileSize);
						ze.setMethod(ZipEntry.DEFLATED);
						zos.putNextEntry(ze);
					} else
						os.write(headerToWrite.getBytes(StandardCharsets.UTF_8));

					monitor.startFile(filename, fileSize);
					is = srcIn.getInputStream();
					
					// Wrapping order is source, then checksum, then filter, so the digest covers
					// the bytes read from the source before any filter changes them.
					if (options.networkchecksum) {
						is = checksumInputStream = new FcsCheckSumInputStream(is);
					}
					if (instreamFilterClass != null)
						is = FcsClientUtils.filterFactory(instreamFilterClass, is);
					// No size limit is passed, so transport copies until the stream reports its
					// end.
					transport(monitor, is, fos, checkinActivity);
					is.close();
					// Zip entries are closed individually; plain parts instead need a line end
					// before the next boundary, plus the checksum footer when enabled.
					if(zip){
						zos.closeEntry();
					} else {
						// The footer holds the hex digest of this file's source bytes, matching
						// the per-file footer length counted into Content-Length.
						FcsClientUtils.writeln(os, "");
						if (options.networkchecksum) {
							FcsClientUtils.writeFormField(os, boundary, CHECKSUM_FOOTER, checksumInputStream.getDigestInHEX());
						}
					}
					monitor.endFile();

					srcIn.next();
				}
				// finish writes the zip central directory without closing os, so the closing
				// fields and boundary can still be written after it.
				if(zip) {
					zos.finish();
					FcsClientUtils.writeln(os, "");
				}
				monitor.end();
				// Written only for chunked bodies, after the last file and before the closing
				// boundary.
				if(chunking)
					FcsClientUtils.writeFormField(os, boundary, resolveFcsParam("doneWithFile"),  "true");
				FcsClientUtils.writeln(os, boundEnd);
				// Closing os flushes the zstd encoder when present and ends the request body; the
				// response can be read only after this.
				os.close();

				// The time spent waiting for the status line includes server-side processing and
				// is added to the logged write wait.
				long start = System.nanoTime();
				int respCode = httpConnection.getResponseCode();
				long responseTime = System.nanoTime() - start;
				if(respCode == 200){
					
					// build may return null, in which case the raw result text of the connection
					// is used as the receipt.
					FcsXMLResponse fcsResponse = FcsXMLResponse.build(httpConnection);
					if(fcsResponse!=null) {
						// A 200 reply can still carry a non-zero status in its XML, which is
						// reported as an FcsHttpResponseException carrying that status and
						// message.
						if (fcsResponse.getStatusCode() != 0) 
							throw new FcsHttpResponseException(httpConnection.getURL().toString(),
									httpConnection.getResponseCode(),
									httpConnection.getResponseMessage(),
									fcsResponse.getErrorMessage(),
									fcsResponse.getStatusCode());
						receipt = fcsResponse.getReceipt();
					} else {
						receipt=httpConnection.getResultString();
					}
					// An empty or missing receipt counts as failure even with HTTP 200.
					if (receipt == null || receipt.length() == 0) throw new Exception("Receipt is empty");
					// A receipt whose next-to-last character is '.' is rejected as unexpected
					// server output, and at most its first 10000 characters go into the message.
					if (receipt!=null && receipt.length()>1 && receipt.charAt(receipt.length()-2)=='.') {
						String buff = receipt.substring(0,receipt.length()>10000? 10000 : receipt.length());
						throw new Exception("Unexpected response of the server\n" + buff);
					}
					// Activity write size is the count of bytes that went to the socket,
					// compressed or not, as measured by pcos.
					checkinActivity.addWriteSize(pcos.getWriteSize());
					checkinActivity.addWriteWait(pcos.getWriteWait() + responseTime);
					checkinActivity.success();
				}else{
					throw new FcsHttpResponseException(httpConnection);
				}
			} catch (Throwable t) {
				// Recoverable failures are an HttpRetryException (thrown by HttpURLConnection when
				// it cannot resend a streamed body for an authentication challenge or redirect), a
				// 407 or 401 response, or a redirection response.
				boolean shouldRecover = (t instanceof HttpRetryException) || 
						(t instanceof FcsHttpResponseException && 
								(((FcsHttpResponseException)t).getResponseCode() == 407 ||
										((FcsHttpResponseException)t).getResponseCode() == 401	|| 
										((FcsHttpResponseException)t).isRedirection()));
				// options.retry is cleared before the recursive call, so at most one extra attempt
				// is made; any failure of that attempt, recoverable or not, is wrapped as "Failure
				// in second checkin attempt".
				if (options.retry && shouldRecover) {
					try {
						// For Negotiate challenges a GSS token is obtained for the failing URL and
						// stored under the proxy key for 407 or the web key for 401, which the
						// recursive call reads back and sends as headers.
						if (t instanceof FcsHttpResponseException && ((FcsHttpResponseException)t).isNegotiate()) {
							
							if(null == options.fcsClientControl)
								options.fcsClientControl = new HashMap<String, String>();
							
							String token = FCSSpnegoClientWrapper.getGSSToken (((FcsHttpResponseException)t).getURL());
							
							if(((FcsHttpResponseException)t).getResponseCode() == 407)
								options.fcsClientControl.put(HTTP_PROXY_AUTHORIZATION_HEADER, token);
							
							if(((FcsHttpResponseException)t).getResponseCode() == 401)
								options.fcsClientControl.put(HTTP_AUTHORIZATION_HEADER, token);
							
						} else if (t instanceof FcsHttpResponseException && ((FcsHttpResponseException)t).isRedirection()) {
							// A redirection retries against the URL the server named; other
							// recoverable cases first send a ping to the same URL.
							url = ((FcsHttpResponseException)t).getRedirection();
						} else
							ping(url, options.cookieStr);
						// The source is rewound so the recursive call can run both passes from the
						// start, which also puts the ticket into args again.
						srcIn.reset();
						options.retry = false; // Try it only once
						return checkin(ticket, url, srcIn, options);
					} catch (Exception e) {
						throw new Exception("Failure in second checkin attempt", e);
					}
				} 
				// Connection refusals are rethrown as IOException with the target URL added to the
				// message; everything else propagates unchanged.
				if (t instanceof ConnectException) {
					throw new IOException(t.getMessage() + " for url " + mxHttpURL, t);
				} else throw t;
			} finally {
				// On retry the inner call's finally runs first, then this one. Stream close errors
				// are ignored here so they cannot replace the original exception.
				checkinActivity.end();
				if (is != null) try { is.close(); } catch (IOException e) {}
				if (os != null) try { os.close(); } catch (IOException e) {}
				if (pcos!=null) try {pcos.close();}catch(IOException e) {}
				FcsClientUtils.killThread(mcsKeepAliveThread);
			}
			return receipt;
		}
		// Local mode: the service method named by the action is invoked by reflection with
		// (String, InputStreamSource_2).
		return (String) 
				FcsClientUtils.invkokeServiceMethod(action, new Object[] { ticket, srcIn },
						new Class[] { String.class, InputStreamSource_2.class });
	}

	/**
	 * Uses NULL_MONITOR, so any progress encoded in the reply is decoded but not reported.
	 */
	public static String sendTicket(String action, String mainTicket, String url, String cookieStr, Map<String, String> args, String mcsURL) throws Exception{
		return sendTicket(action, mainTicket, url, cookieStr, args, mcsURL, NULL_MONITOR);
	}

	public static String sendTicket(String action, String mainTicket, String url, String cookieStr, Map<String, String> args, String mcsURL, boolean mxTransfer, StatusMonitor2 monitor) throws Exception{
		return sendTicket(action, mainTicket, url, cookieStr, args, mcsURL, monitor);
	}
	
	public static String sendTicket(String action, String mainTicket, String url, String cookieStr, Map<String, String> args, String mcsURL, boolean mxTransfer) throws Exception{
		return sendTicket(action, mainTicket, url, cookieStr, args, mcsURL, NULL_MONITOR);
	}
	
	/**
	 * Posts args as a url-encoded form and returns the text of the reply with the progress digits
	 * stripped. A 200 reply also writes output values back into the caller's args map, which is
	 * how pingVersion and pingZstd get their results.
	 */
	public static String sendTicket(String action, String mainTicket, String url, String cookieStr, Map<String, String> args, String mcsURL, StatusMonitor2 monitor) throws Exception{

		if((url != null) && !url.startsWith("local")){
			InputStream is = null;
			// A negative timeout from FcsClientUtils leaves the connection's default read timeout
			// in place.
			int socketReadTimeout = FcsClientUtils.getSendTicketReadTimeout();
			MxHttpConnection httpConnection = new MxHttpConnection(new URL(url));
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestProperty("Accept-Language", "en-us");
			httpConnection.setRequestProperty("x-MxEncoding", "UTF8");
			httpConnection.setRequestProperty(FCS_VERSION_HEADER,  FcsVersion.getCurrentVersionString());
			if (cookieStr != null && cookieStr.length() > 0) {
				httpConnection.setRequestProperty("Cookie", cookieStr);
			}
			if(socketReadTimeout >= 0){
				httpConnection.setReadTimeout(socketReadTimeout);
			}			
			ByteArrayOutputStream tmpFormOutputStream = new ByteArrayOutputStream();
			// When the caller passes null, a private map is used, so the output values written
			// after the reply are not visible to the caller.
			if(args == null){
				args = new HashMap<String,String>();
			}          		               
			// Started before any write and killed in the finally block.
			McsKeepAliveThread mcsKeepAliveThread = new McsKeepAliveThread(mcsURL, cookieStr);   
			mcsKeepAliveThread.start();

			// An empty ticket, as sent by about and ping, adds no job ticket field.
			if (mainTicket != null && mainTicket.length() > 0) {
				args.put(JOB_TICKET_FIELD_NAME, mainTicket);
			}
			try {
				// With an empty map the body written below is zero bytes long, but the POST is
				// still sent.
				if(args.size() > 0)
					FcsClientUtils.addPostFormParams(tmpFormOutputStream, args);			 
				httpConnection.getOutputStream().write(tmpFormOutputStream.toByteArray());				
				int respCode = httpConnection.getResponseCode();
				if(respCode == 200){
					// The version value may be null if the server sends no fcsversion header.
					args.put(FCS_VERSION_KEY, httpConnection.getHeaderField(FCS_VERSION_HEADER));
					// "zstd" is stored as "true" only when the server's Accept-Encoding mentions
					// zstd and a local zstd encoder constructor is available; checkin relies on
					// this through pingZstd.
					String acceptEncoding = httpConnection.getHeaderField("Accept-Encoding");
					args.put("zstd", Boolean.toString(null != acceptEncoding && 
														acceptEncoding.contains("zstd") && 
														null != FcsClientUtils.getZstdoutctor()));
					is = httpConnection.getInputStream();
					ByteArrayOutputStream tmpOutputBuffer = new ByteArrayOutputStream();
					StringBuffer resultBuffer  = new StringBuffer();
					byte[] buff =  tmpOutputBuffer.toByteArray();
					int n=0;
					// Each line starts with progress digits (one byte per decimal digit, least significant first), followed by result text
					while ((n = is.read()) >= 0 ) {
						if( n== 10) {
							buff = tmpOutputBuffer.toByteArray();
							int zeroCount = 0;
							int i = 0;
							long val=0l;
							// Leading bytes below 10 are digit values, weighted by powers of ten
							// from the left. Example: bytes 3,2,1 then "OK" give val = 3 + 20 +
							// 100 = 123 and append "OK". zeroCount is the length of the trailing
							// run of zero digits, so 5,0,0 gives val 5 and two endFile calls.
							while(i < buff.length && buff[i] < 10) {
								if (buff[i]==0)
									zeroCount++;
								else zeroCount = 0;
								val += buff[i] * Math.pow(10, i);
								i++;
							}
							//remove ended files.
							for(int j=0; j<zeroCount; j++)
								monitor.endFile();
							// updateStatus takes an int, so larger totals are split; for example
							// Integer.MAX_VALUE + 5 becomes one call with Integer.MAX_VALUE and
							// one with 5.
							while(val > Integer.MAX_VALUE ) {
								val = val - Integer.MAX_VALUE;
								monitor.updateStatus(Integer.MAX_VALUE);
							}
							monitor.updateStatus((int)val);
							// Text after the digits is appended without the line break, so results
							// from consecutive lines are concatenated, and a line holding only
							// digits adds nothing.
							if(i < buff.length )
								resultBuffer.append(new String(buff, i, buff.length - i,StandardCharsets.UTF_8));
							tmpOutputBuffer.reset();
						} else {
							tmpOutputBuffer.write(n);
						}
					}
					monitor.end();
					// Bytes after the last line feed are appended as text without digit decoding.
					buff =  tmpOutputBuffer.toByteArray();
					resultBuffer.append(new String(buff, StandardCharsets.UTF_8 )); 

					return resultBuffer.toString();
				}else{
					throw new FcsHttpResponseException(httpConnection);
				}
			} catch (ConnectException e) {
				// Adds the target URL to connection-refused errors.
				throw new IOException(e.getMessage() + " for url " + url, e);
			} finally {
				// Runs on success and on failure, after the return value is computed.
				FcsClientUtils.killThread(mcsKeepAliveThread);
				if( is != null) try{ is.close(); } catch(Exception ex){}
			}
		}

			// The parameter types are chosen so the reflective lookup matches either a (String,
			// String, HashMap) or a (String, String) service method, depending on whether there
			// are args.
			Object[] arguments = null;
			Class[] parameters = null;
			if (null != args && args.size() > 0) {
				arguments = new Object[]{ action, mainTicket, args };
				parameters = new Class[]{ String.class, String.class, HashMap.class };
			} else {
				arguments = new Object[]{ action, mainTicket };
				parameters = new Class[]{ String.class, String.class};
			}
		return (String)FcsClientUtils.invkokeServiceMethod("sendTicket", arguments, parameters );
	}

	/**
	 * Uses default options, so there is no monitor and no unzipping; the server's defaults decide
	 * zipping.
	 */
	public static void checkout(String ticket, String url, String userCookie, Map<String, String> args, OutputStreamSource outSrc, String mcsURL) throws Exception {
		FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		checkout(ticket, url, outSrc, options);
	}

	public static void checkout(String ticket, String url, String userCookie, Map<String, String> args, OutputStreamSource outSrc, String mcsURL, StatusMonitor monitor) throws Exception{
		// unzipFiles defaults to false, so a server-zipped reply is handed to the sink whole.
		checkout(ticket, url, userCookie, args, outSrc, mcsURL, monitor, false);
	}

	public static void checkout(String ticket, String url, String userCookie, Map<String, String> args, OutputStreamSource outSrc, String mcsURL, StatusMonitor monitor, boolean unzipFiles) throws Exception {
		FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		options.monitor = monitor;
		options.unzipFiles = unzipFiles;
		checkout(ticket, url, outSrc, options);
	}

	public static void checkout(String ticket, String url, String userCookie, Map<String, String> args, OutputStreamSource outSrc, String mcsURL, StatusMonitor monitor, boolean unzipFiles, Map<String, String> fcsClientControl) throws Exception {
		FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();
		options.cookieStr = userCookie;
		options.args = args;
		options.mcsURL = mcsURL;
		options.monitor = monitor;
		options.fcsClientControl=fcsClientControl;
		options.unzipFiles =unzipFiles;
		// As in checkin, the control map overrides the default only when the key is present.
		if (fcsClientControl!=null && fcsClientControl.get(NETWORK_CHECKOUT_CHECKSUM_CONTROL)!=null) {
			options.networkchecksum = Boolean.parseBoolean(fcsClientControl.get(NETWORK_CHECKOUT_CHECKSUM_CONTROL));
		}
		checkout(ticket, url, outSrc, options);
	}

	/**
	 * Posts the ticket and writes each returned file to a stream from outSrc. A multipart/mixed
	 * reply is parsed part by part from one shared input stream, and any other reply is treated as
	 * a single file, optionally a server-made zip that is unpacked entry by entry.
	 */
	public static void checkout(String ticket, String url, OutputStreamSource outSrc, FcsClientCheckoutOptions options) throws Exception
	{
		String action = CHECKOUT_ACTION;

		// Null or "local" URLs fall through to the reflective service call at the end.
		if( (url != null) && !url.startsWith("local")){
			FcsClientActivityLog checkoutActivity = new FcsClientActivityLog(action);
			StatusMonitor2 monitor = NULL_MONITOR;
			if (options.monitor!=null)
				monitor = StatusMonitor2Wrapper.getStatusMonitor2(options.monitor);
			McsKeepAliveThread mcsKeepAliveThread = null;
			boolean dbcheckoutchecksumwarnonly = false;
			Class instreamFilterClass = null;

			if (options.fcsClientControl != null) {
				// When true, a database checksum failure reported while closing an output stream
				// becomes a monitor warning instead of an IOException; see
				// handleDBChecksumException.
				String dbcheckoutchecksumwarn = options.fcsClientControl.get(DB_CHECKOUT_CHECKSUM_CONTROL_WARNONLY);
				if (dbcheckoutchecksumwarn!=null)
					dbcheckoutchecksumwarnonly = Boolean.valueOf(dbcheckoutchecksumwarn);
				// Loaded and checked before connecting, as in checkin, so a bad class name fails
				// before any transfer.
				String streamFilterClassName = options.fcsClientControl.get(FcsClientUtils.INSTREAM_FILTER);
				if(null != streamFilterClassName)  {
					instreamFilterClass = Class.forName(streamFilterClassName).asSubclass(FilterInputStream.class);
					instreamFilterClass.getConstructor(InputStream.class); // check if constructor exists
				}
			}

			// Declared outside the try block so the timeout handler can report the size of the
			// file being read when the timeout hit.
			long fileSize = -1;
			OutputStream formOs = null;
			OutputStream os = null;
			ProbeClientInputStream pcis = null;
			InputStream is = null;
			mcsKeepAliveThread = new McsKeepAliveThread(options.mcsURL, options.cookieStr);   
			mcsKeepAliveThread.start();
			try {
				int socketReadTimeout = FcsClientUtils.getCheckoutReadTimeout();	 
				// Uses a plain HttpURLConnection, unlike checkin's MxHttpConnection.
				HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
				httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				httpConnection.setRequestProperty("User-Agent", "Enovia/MatrixOne");
				httpConnection.setRequestProperty(FCS_VERSION_HEADER, FcsVersion.getCurrentVersionString());
				if (options.networkchecksum) httpConnection.setRequestProperty(NETWORK_CHECKOUT_CHECKSUM_CONTROL, "true");
				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				httpConnection.setUseCaches (false);
				if(socketReadTimeout >=0 ){ 
					httpConnection.setReadTimeout(socketReadTimeout);
				} 
				httpConnection.setRequestMethod("POST");
				if (options.cookieStr != null) {
					httpConnection.setRequestProperty("Cookie", options.cookieStr);
				}
				// Asks the server to encode zip entry names; they are decoded with Mime64 when
				// entries are unpacked below.
				if(options.unzipFiles) {
					httpConnection.setRequestProperty(FCS_ENCODE_ZIP_FILENAMES, "true");
				}
				
				// Ask for zstd only when a zstd decoder is available
				if(null != FcsClientUtils.getZstdinctor()) {
					// zstd is requested only when the caller chose ZSTD and a decoder constructor
					// exists, so a zstd reply can always be decoded.
					if(options.zipFiles == FcsClientCheckoutOptions.ZipHandler.ZSTD) {
						httpConnection.setRequestProperty("Accept-Encoding", "zstd");
					}
				}
				
				httpConnection.connect();
				formOs = httpConnection.getOutputStream();
				
				// Works on a copy, so the ticket and zipStream entries are not added to the
				// caller's args map.
				HashMap<String,String> formParams = new HashMap<String,String>();
				
				if(options.args!= null)
					formParams.putAll(options.args);
				
				formParams.put(JOB_TICKET_FIELD_NAME, ticket);
				// ZIP sends zipStream=true and UNZIP sends false; any other choice sends no field
				// and leaves the decision to the server.
				if (options.zipFiles == FcsClientCheckoutOptions.ZipHandler.ZIP)
					formParams.put(resolveFcsParam(ZIPSTREAM), "true"); 
				if (options.zipFiles == FcsClientCheckoutOptions.ZipHandler.UNZIP)
					formParams.put(resolveFcsParam(ZIPSTREAM), "false"); 

				FcsClientUtils.addPostFormParams(formOs, formParams);

				// Closing the form stream ends the request body; the response is read after this.
				formOs.close();

				// The time until the status line arrives is passed to ProbeClientInputStream as
				// part of the read wait.
				long connectionTimeStart = System.nanoTime();
				if(httpConnection.getResponseCode() == 200){
					long responseTime = System.nanoTime() - connectionTimeStart;
					long totalSize = -1L;
					int nbFile = -1; 

					// Missing or non-numeric headers leave -1. If the total parses but the file
					// count does not, the total is kept and the count stays -1.
					try {
						totalSize = Long.parseLong(httpConnection.getHeaderField(TOTAL_BYTES_HEADER));
						nbFile = Integer.parseInt(httpConnection.getHeaderField(FILE_COUNT));
					} catch (Exception ex) {};

					// Footers are read only if the server echoes the checksum header as "true",
					// whatever the client asked for.
					boolean networkchecksum = "true".equals(httpConnection.getHeaderField(NETWORK_CHECKOUT_CHECKSUM_CONTROL));
					monitor.start(totalSize,nbFile);

					String mimeType = httpConnection.getContentType().trim();
					String boundary="";

					// The probe sits under any zstd decoder, so the read size it logs is the
					// compressed byte count from the wire.
					pcis = new ProbeClientInputStream(httpConnection.getInputStream(), responseTime);
					is = pcis;
					String contentEncoding = httpConnection.getHeaderField("Content-Encoding");
					if(null != contentEncoding && 
							contentEncoding.equals("zstd")) {
						is = FcsClientUtils.getZstdinctor().newInstance(is);
					}
					
					// Multipart/mixed holds several files. The boundary is the text after the
					// first '=' following "boundary", up to the end of the content type; for
					// example "multipart/mixed; boundary=abc" gives "--abc".
					if(mimeType.startsWith("multipart/mixed")){
						//get boundary
						int posboundary = mimeType.indexOf("boundary");
						if(posboundary < 0 )
							throw new Exception("No boundary found");
						String boundValue = mimeType.substring(posboundary+"boundary".length());
						int equalsPosition=boundValue.indexOf("=");
						if(equalsPosition < 0)
							throw new Exception("No boundary found");
						boundary = "--"+ boundValue.substring(equalsPosition + 1);

						String line;
						String fileName = null;
						String corelationID = null;
						//first line should be -boundary or line emtpy and 2nd line =-boundary
						LineBufReader reader = new LineBufReader(is,StandardCharsets.ISO_8859_1);
						// The reader built just above decodes ISO-8859-1, so each byte becomes one
						// char. File bodies below are read from is directly, between readLine
						// calls on this reader. One empty line before the first boundary is
						// tolerated.
						line = reader.readLine();
						if (line.isEmpty())
							line = reader.readLine();
						// Each pass handles one part; the loop ends only at the closing boundary,
						// the boundary followed by "--".
						while(true) {
							if(!line.startsWith(boundary))
								throw new Exception("Boundary before file not found, got : \"" + line + "\"");
							// Lines that start with the boundary but carry other trailing text are
							// treated as an opening boundary.
							if(line.equals(boundary+"--"))
								break;

							//getting header.
							while (!(line=reader.readLine()).isEmpty()) {
								// Headers run until an empty line. Unparsable ones only cause a
								// warning, and Content-type is accepted but not used.
								String[] hl = FcsClientUtils.getHeader(line);
								if (hl==null)
									monitor.warn("Failed to parse header " + line);
								else if(hl[0].compareToIgnoreCase("Content-length")==0)
									fileSize = Long.parseLong(hl[1]);
								else if (hl[0].compareToIgnoreCase("Content-type")==0) {
									//no value found so far
								} else if (hl[0].compareToIgnoreCase(CORELATION_HEADER)==0) {
									corelationID = hl[1];
								}
								else if (hl[0].compareToIgnoreCase("Content-Disposition")==0) {
									String contentDisposition = hl[1];

									//skip part before ';' if present
									int sp = contentDisposition.indexOf(";");
									// Text up to the first ';' is dropped. The name runs from
									// after filename=" to the next-to-last char, which assumes the
									// quoted filename ends the header; for example attachment;
									// filename="a b.txt" gives a b.txt.
									if (sp>0)
										contentDisposition = contentDisposition.substring(sp+1);

									int start = contentDisposition.indexOf("filename=\"");
									if (start<0)
										throw new Exception("Can't find filename in content disposition:"+contentDisposition);
									fileName = contentDisposition.substring(start+"filename=\"".length(),contentDisposition.length()-1);
								}
							}
							// A part must carry both a file name and a length. The name was read
							// as ISO-8859-1, so its chars map back to the original bytes, which
							// are then decoded as UTF-8; bytes C3 A9 read as "Ã©" become "é".
							if (fileName == null)
								throw new Exception("Missing file name");
							if (fileSize < 0)
								throw new Exception("Missing Length");
							//conversion to compare to monitor which needs UTF-8
							String fileNameUTF8 = new String (fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							// Routing by correlation id needs both the header and an
							// OutputStreamSource_2 sink; otherwise the sink is asked by name with
							// the not-zipped flag.
							if (corelationID!=null && outSrc instanceof OutputStreamSource_2)
								os = ((OutputStreamSource_2)outSrc).getNextCorelatedOutputStream(corelationID);
							else os = outSrc.getNextOutputStream(fileNameUTF8, false);
							os = new BufferedOutputStream(os);
							monitor.startFile(fileNameUTF8, fileSize);

							// The filter and checksum wrappers are built per file around the
							// shared stream and are not closed, so the shared stream stays open
							// for the next part.
							InputStream isTmp = is;
							if (instreamFilterClass != null)
								isTmp = FcsClientUtils.filterFactory(instreamFilterClass, isTmp);
							// transport gets the Content-length as a limit so it never reads into
							// the next part's bytes; a short read means the stream ended early and
							// raises IOException.
							if (networkchecksum) {
								FcsCheckSumInputStream dis = new FcsCheckSumInputStream(isTmp);
								isTmp=dis;
								long sizeRead = 0;

								if((sizeRead = transport(monitor, isTmp, os, fileSize, checkoutActivity)) != fileSize){
									throw new IOException("Bad size of file for " + fileName + " : Expecting " + fileSize + ", Get " + sizeRead);
								}	 
								// A database checksum error from closing the sink is held back, so
								// a network checksum mismatch is reported first and takes
								// precedence.
								FcsBadDBChecksumException e = null;
								try {
									os.close();
								} catch(FcsBadDBChecksumException ex) {
									e=ex; // keep ex and rethrow later. preserve DB checksum nominal error code vs network checksum error
								}	  
								String computedChecksumHEX = dis.getDigestInHEX();
								long times = System.nanoTime();
								// The footer is read through the line reader after the data, and
								// the time spent waiting for it counts as read wait.
								String readFooterChkSum = FcsClientUtils.getFooterCKSum(reader,false);
								checkoutActivity.addReadWait(System.nanoTime() - times);
								if (readFooterChkSum == null)
									throw new RuntimeException("CKSUM footer missing !");
								if (!readFooterChkSum.equals(computedChecksumHEX))
									throw new RuntimeException("Network Checksum Error, \n client checksum is "+computedChecksumHEX+"\n server checksum is "+readFooterChkSum+"\n corrupted stream: "+fileNameUTF8);
								if (e!=null) {
									handleDBChecksumException(dbcheckoutchecksumwarnonly, e, fileNameUTF8, monitor);
								}
							} else {
								// Same bounded copy without a digest; after the data, the line end
								// that precedes the next boundary is read and discarded.
								long sizeRead = 0;
								if((sizeRead = transport(monitor, isTmp, os, fileSize, checkoutActivity)) != fileSize){
									throw new IOException("Bad size of file for " + fileName + " : Expecting " + fileSize + ", Get " + sizeRead);
								}
								try {
									os.close();
								} catch(FcsBadDBChecksumException e) {
									handleDBChecksumException(dbcheckoutchecksumwarnonly, e, fileNameUTF8, monitor);
								}
								// Get end of file marker
								reader.readLine();
							}
							checkoutActivity.addWriteSize(fileSize);
							monitor.endFile();

							// This line is the next boundary (or the closing one) and is checked
							// at the top of the loop.
							line = reader.readLine();
							//clean headers.
							fileName = null;
							corelationID = null;
						}

					} else {
						// Single-file reply: the size comes from MxContentSize and the name from
						// Content-Disposition. The name is taken from one char after "filename="
						// up to the next-to-last char, so filename="x.pdf" gives x.pdf, and it is
						// re-decoded from ISO-8859-1 to UTF-8 as in the multipart case.
						String contentSizeStr = httpConnection.getHeaderField("MxContentSize");
						String corelationID = httpConnection.getHeaderField(CORELATION_HEADER);
						String disposition = httpConnection.getHeaderField("Content-Disposition"); 
						String tmpName = disposition.substring(disposition.indexOf("filename=")+"filename=".length()+1,disposition.length()-1);
						//decode the tmpname from ISO-8859-1 to get the original bytes from the header
						tmpName = new String (tmpName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
						//test server zip.
						boolean isServerZipped = "true".equals(httpConnection.getHeaderField(FCS_FORCE_ZIP_HEADER));
						// Entries are unpacked only when the caller asked for it and the server
						// says the body is zipped; otherwise a zipped body goes to the sink whole,
						// with the zipped flag set.
						if(options.unzipFiles && isServerZipped){
							checkoutActivity.zipped();
							ZipInputStream zipInputStream = new ZipInputStream(is);
							is = zipInputStream;
							ZipEntry ze;
							// Important: Call getNextEntry before accessing ze.getName()
							while( (ze = zipInputStream.getNextEntry()) != null){
								// Entry names are Mime64-encoded UTF-8. The size is unknown (-1),
								// and transport copies until ZipInputStream signals the end of the
								// entry.
								tmpName = new String(Mime64.decode(ze.getName()),StandardCharsets.UTF_8);
								os = new BufferedOutputStream(outSrc.getNextOutputStream(tmpName,false));

								monitor.startFile(tmpName, -1);
								long bytesTransferred=transport(monitor, zipInputStream, os, checkoutActivity);
								checkoutActivity.addWriteSize(bytesTransferred);
								try {
									os.close();
								} catch (FcsBadDBChecksumException e) {
									handleDBChecksumException(dbcheckoutchecksumwarnonly, e, tmpName, monitor);
								}
								monitor.endFile();
							}
						}else{
							// Same correlation-or-name routing as the multipart path, passing the
							// server-zip flag to the sink.
							if (corelationID!=null && outSrc instanceof OutputStreamSource_2) 
								os=((OutputStreamSource_2)outSrc).getNextCorelatedOutputStream(corelationID);
							else os = outSrc.getNextOutputStream(tmpName,isServerZipped);
							os = new BufferedOutputStream(os);

							// Here the filter wraps the whole response stream, because there is
							// only one file.
							if (instreamFilterClass != null)
								is = FcsClientUtils.filterFactory(instreamFilterClass, is);

							// Without MxContentSize the size stays -1, and the length check after
							// the copy is skipped.
							if (contentSizeStr != null) {
								fileSize = Long.parseLong(contentSizeStr);
							}

							monitor.startFile(tmpName, fileSize);
							// The copy is unbounded here; the count is compared with the announced
							// size only after the sink is closed.
							long bytesTransferred=transport(monitor, is, os, checkoutActivity);
							try {
								os.close();
							} catch (FcsBadDBChecksumException e) {
								handleDBChecksumException(dbcheckoutchecksumwarnonly, e, tmpName, monitor);
							}
							if (fileSize != -1 && bytesTransferred != fileSize) {
								throw new IOException("Bad size of file for " + tmpName
										+ " : Expecting " + fileSize + ", Get "
										+ bytesTransferred);
							}
							checkoutActivity.addWriteSize(bytesTransferred);
							monitor.endFile();
						}
					}
					// Logged read size and wait come from the probe, so they reflect bytes on the
					// wire rather than decoded file bytes.
					checkoutActivity.addReadSize(pcis.getReadSize());
					checkoutActivity.addReadWait(pcis.getReadWait());
					checkoutActivity.nbFile(nbFile);
					checkoutActivity.success();
					monitor.end();
					// Cleared so the finally block does not close the last sink a second time.
					os=null;
				}else{
					// A 301 or 302 carries the Location header inside the exception so a caller
					// can follow it; other codes carry the body of the error stream.
					if(httpConnection.getResponseCode() == 302 || httpConnection.getResponseCode() == 301)
						throw new FcsHttpResponseException(url,
								httpConnection.getResponseCode(),
								httpConnection.getResponseMessage(),
								httpConnection.getHeaderField(HTTP_REDIRECTION_LOCATION_HEADER));
					else
						throw new FcsHttpResponseException(url,
								httpConnection.getResponseCode(),
								httpConnection.getResponseMessage(),
								getErrorMessage(httpConnection));
				}
			} catch (SocketTimeoutException soToEx) {
				// A new timeout exception is built that names the current file size when known,
				// keeps the original as its cause, and is logged through dumpException before
				// being thrown.
				IOException exthrown;
				if (fileSize != -1)
					exthrown = new SocketTimeoutException("FcsClient:checkout: current file size: " + fileSize);
				else exthrown = new SocketTimeoutException();
				exthrown.initCause(soToEx);
				FcsClientUtils.dumpException(exthrown);
				throw exthrown;
			} catch (ConnectException e) {
				// Connection refusals keep their type but gain the target URL in the message.
				ConnectException sse = new ConnectException(e.getMessage() + " for url " + url);
				sse.initCause(e);
				throw sse;
			} finally {
				// The keep-alive thread is killed and the streams closed on every path. formOs was
				// already closed after the form was written, and os is null after a full success.
				checkoutActivity.end();
				FcsClientUtils.killThread(mcsKeepAliveThread);
				if( formOs != null) formOs.close();
				if (pcis != null) pcis.close();
				if( is != null) is.close();
				if (os != null) try{ os.close();} catch(IOException ex){}
			}

			return;
		}
		// Local mode calls the service method by reflection with (String, OutputStreamSource).
		Object[] arguments = new Object[]{ticket, outSrc};
		Class[] parameters = new Class[]{String.class, OutputStreamSource.class};
		FcsClientUtils.invkokeServiceMethod(action, arguments, parameters );
	}

	/**
	 * Used after a sink's close throws FcsBadDBChecksumException. With warnOnly the problem
	 * becomes a monitor warning and the checkout goes on; otherwise it becomes an IOException
	 * naming the file, with the checksum exception as cause.
	 */
	private static void handleDBChecksumException(boolean warnOnly, FcsBadDBChecksumException e, String fileName, StatusMonitor2 monitor) throws IOException {
		if (warnOnly) {
			monitor.warn(e.getMessage()+" for file "+fileName);
			return;
		}
		throw new IOException("Error in the checkout of "+fileName,e);
	}

	/**
	 * Downloads one file of sizeFile bytes as numberOfChannel byte ranges in parallel. Range i is
	 * written to tmpOutputStreams.get(i), and after every thread ends, tmpInputStreams.get(i) is
	 * copied in order into the stream outSrc gives for filename. Each input stream is expected to
	 * read back what its matching output stream received.
	 */
	public static void checkoutRange(String ticket, String userCookie, OutputStreamSource outSrc,String filename,
			String mcsURL, StatusMonitor monitor, long sizeFile, ArrayList<OutputStream> tmpOutputStreams, ArrayList<InputStream> tmpInputStreams, int numberOfChannel,boolean zip, Map<String, String> controls ) throws Exception{

		// Both lists must hold exactly one stream per channel.
		if(tmpOutputStreams.size()!=numberOfChannel){
			throw new Exception("Size of tmpOutputStreams is not equal to numberOfChannel");
		}
		if(tmpInputStreams.size()!=numberOfChannel){
			throw new Exception("Size of tmpInputStreams is not equal to numberOfChannel");
		}
		if(outSrc==null){
			throw new Exception("outSrc is null");
		}
		OutputStream os = null;      
		StatusMonitor2 monitor2 = NULL_MONITOR;
		if (monitor!=null)
			monitor2 = StatusMonitor2Wrapper.getStatusMonitor2(monitor);
		monitor2.start(sizeFile, 1);
		monitor2.startFile(filename, sizeFile);
		// The destination is opened before the keep-alive thread starts, and the finally block
		// closes it if reassembly did not finish.
		os = outSrc.getNextOutputStream(filename, zip);
		// Checksum settings come from the controls map, and only keys that are present change the
		// defaults.
		boolean networkchecksum = false;
		boolean dbcheckoutchecksumwarnonly = false;
		if (controls!=null) {
			String networkcheckoutchecksum = controls.get(NETWORK_CHECKOUT_CHECKSUM_CONTROL);
			if (networkcheckoutchecksum!=null)
				networkchecksum = Boolean.valueOf(networkcheckoutchecksum);
			String dbcheckoutchecksumwarn = controls.get(DB_CHECKOUT_CHECKSUM_CONTROL_WARNONLY);
			if (dbcheckoutchecksumwarn!=null)
				dbcheckoutchecksumwarnonly = Boolean.valueOf(dbcheckoutchecksumwarn);
		}
		McsKeepAliveThread mcsKeepAliveThread = new McsKeepAliveThread(mcsURL, userCookie);   
		mcsKeepAliveThread.start();

		try{

			// Ranges are equal slices, and the last one also takes the remainder. Example:
			// sizeFile 10 with 3 channels gives chunkSize 3, boundaries 0,3,6,10 and inclusive
			// ranges [0,2], [3,5], [6,9]. A numberOfChannel of zero passes the list checks with
			// empty lists and then throws ArithmeticException here.
			long chunkSize = sizeFile / numberOfChannel;
			ArrayList<Long> stepArray = new ArrayList<Long>();
			long minRange=0;

			for(int i=0; i<numberOfChannel; i++){
				stepArray.add(minRange);
				minRange += chunkSize;
			}

			stepArray.add(sizeFile);
			Thread[] arrayThreadRangeCheckout = new Thread[numberOfChannel];
			ArrayList<FcsRangeCheckout> listRangeCheckout = new ArrayList<FcsRangeCheckout>();
			FcsRangeCheckout rangeCheckout = null;
			for( int i =0; i < numberOfChannel; i++){
				// Range ends are inclusive: each range stops one byte before the next start. All
				// threads share monitor2.
				rangeCheckout = new FcsRangeCheckout(stepArray.get(i),stepArray.get(i+1)-1,ticket,userCookie, monitor2,tmpOutputStreams.get(i),filename, zip,networkchecksum);
				Thread rangeThread = new Thread(rangeCheckout);
				arrayThreadRangeCheckout[i] = rangeThread;
				listRangeCheckout.add(rangeCheckout);
				rangeThread.start();
			}

			// Every thread is joined before errors are checked, so one failing range does not stop
			// the others.
			for(int i = 0; i<numberOfChannel; i++){
				arrayThreadRangeCheckout[i].join();
			}
			monitor2.debug("checkoutRange: End of the Download, start of reconstruction");
			// The first failing channel in index order aborts reassembly, with its stored
			// throwable as the cause; earlier channels may already have been copied to the
			// destination.
			for(int i=0; i<numberOfChannel; i++){
				if( listRangeCheckout.get(i).rangeCheckoutThrowable != null) { 
					throw new Exception(listRangeCheckout.get(i).rangeCheckoutThrowable);
				}
				// A null monitor is passed, so the copy reports no progress.
				transport(null, tmpInputStreams.get(i),os);
			}
			// Closing the destination can report a database checksum problem, handled as in
			// checkout.
			try {
				os.close();
			} catch (FcsBadDBChecksumException e) {
				if (dbcheckoutchecksumwarnonly)
					monitor2.warn(e.getMessage()+" for file "+filename);
				else  
					throw new IOException("Error in the checkout of "+filename,e);
			}
			monitor2.endFile();
			monitor2.end();
			os=null;

		} finally {
			// Runs even when a range failed, so the temporary streams are always closed.
			FcsClientUtils.killThread(mcsKeepAliveThread);
			// We need to close the list tmpinputStream in order to delete the temporary file.
			for( int i=0; i<numberOfChannel; i++){
				try{
					tmpInputStreams.get(i).close();
				}catch(Exception e){}
			}
			try {
				if (os!=null) os.close();
			} catch (Exception e) {
			}
		}

	} 

	/**
	 * -1 means no size limit, and a fresh activity log is created for this call only.
	 */
	public static long transport(StatusMonitor statusMonitor, InputStream inputStream, OutputStream output) throws IOException {	
		return transport(statusMonitor, inputStream, output, -1, new FcsClientActivityLog());
	}

	public static long transport(StatusMonitor statusMonitor, InputStream inputStream, OutputStream output, FcsClientActivityLog activity) throws IOException {	
		return transport(statusMonitor, inputStream, output, -1,activity);
	}

	public static long transport(StatusMonitor statusMonitor, InputStream inputStream, OutputStream output, long sizeFile) throws IOException {	
		return transport(statusMonitor, inputStream, output, sizeFile,new FcsClientActivityLog());
	}


	/**
	 * Copies in 8192-byte blocks and returns the byte count. With a known size, each read asks for
	 * no more than the bytes still expected, so a shared stream is not read past this file.
	 * Example: sizeFile 10000 reads up to 8192, then at most 1808, then a request of 0 returns 0
	 * and ends the loop; a sizeFile of 0 copies nothing.
	 */
	public static long transport(StatusMonitor statusMonitor, InputStream inputStream, OutputStream output, long sizeFile, FcsClientActivityLog activity) throws IOException {	
		int bufferSize = 8192;
		int writeSize = (int)(sizeFile == -1 ? bufferSize : Math.min(bufferSize, sizeFile));
		long totalCount = 0;        
		byte[] buffer = new byte[bufferSize];       
		try {
			// The loop stops when a read returns 0 or -1, that is, at the end of the stream or
			// when the size limit is reached.
			for (int count = inputStream.read(buffer, 0, writeSize); count > 0;) {
				output.write(buffer, 0, count);
				totalCount += count;
				writeSize=(int)(sizeFile == -1 ? bufferSize : Math.min(bufferSize, sizeFile - totalCount));
				if(statusMonitor != null){
					try {
						// A monitor can cancel a transfer by throwing a RuntimeException from
						// updateStatus; it is rethrown as "Aborted by user" with the original as
						// cause.
						statusMonitor.updateStatus(count);
					} catch (RuntimeException e) {
						throw new RuntimeException("Aborted by user", e);
					}
				}
				count = inputStream.read(buffer, 0, writeSize);
			}
		} catch(SocketTimeoutException soToEx){            
			// The new message gives the bytes copied so far and the bytesTransferred field of the
			// original exception, which stays attached as the cause.
			SocketTimeoutException exthrown;
			exthrown = new SocketTimeoutException("FcsClient:transport: current size read for file: "+totalCount+" - total bytes transferred: "+soToEx.bytesTransferred);
			exthrown.initCause(soToEx);
			throw exthrown;
		}
		return totalCount;
	}

	/**
	 * Idempotent: "jobTicket" becomes "__fcs__jobTicket", and a name that already starts with
	 * "__fcs__" is returned unchanged.
	 */
	public static String resolveFcsParam(String fcsParamName){
		if (fcsParamName.startsWith(FCS_PARAM_PREFIX))
			return fcsParamName;
		return FCS_PARAM_PREFIX + fcsParamName;
	}

	/**
	 * The URL is rewritten by aboutURLFixUp before posting; with an empty ticket and null args,
	 * the server's output values are discarded and only the reply text is returned.
	 */
	public static String about(String url, String userCookie) throws Exception {
		url = FcsClientUtils.aboutURLFixUp(url);
		return FcsClient.sendTicket(FcsClient.ABOUT_ACTION, "", url, userCookie, null, null, false);
	}

	/**
	 * Returns the ping reply text; checkin calls this before its retry when no redirect or
	 * Negotiate token applies.
	 */
	public static String ping(String inurl, String userCookie) throws Exception {
		String url = FcsClientUtils.pingURLFixUp(inurl);
		return FcsClient.sendTicket(FcsClient.PING_ACTION, "", url, userCookie, null, null, false);
	}
	
	/**
	 * Returns the body of the error stream, or "" for a null connection or a missing stream. Each
	 * 1024-byte chunk is decoded separately with the platform default charset.
	 */
	public static String getErrorMessage(HttpURLConnection httpConnection) throws Exception {
		StringBuffer errorBuffer = new StringBuffer();
		if (httpConnection == null){ 
			return "";
		}		
		InputStream errorStream = null;
		try{
			errorStream = httpConnection.getErrorStream();  
			if(errorStream != null){	          
				byte[] buf = new byte[BUFFSIZE];
				int n = 0;
				while ((n = errorStream.read(buf,0,BUFFSIZE)) > 0) {
					errorBuffer.append(new String(buf,0,n));
				}
			}
		}finally{
			// Any exception from closing the stream is ignored so it cannot hide the result or the
			// original failure.
			try{errorStream.close(); } catch(Exception ex){}
		}
		return errorBuffer.toString();
	}
	
	/**
	 * Returns null when the server sent no fcsversion header, because sendTicket then stores null
	 * under FCS_VERSION_KEY.
	 */
	public static String pingVersion(String url, String userCookie) throws Exception {
		url = FcsClientUtils.pingURLFixUp(url);
		Map<String,String> argResult = new HashMap<String,String>();
		FcsClient.sendTicket(FcsClient.PING_ACTION, "", url, userCookie, argResult, null, false);
		return argResult.get(FCS_VERSION_KEY);
	}
	
	/**
	 * Returns true only when the server advertises zstd and a local zstd encoder constructor
	 * exists; a failed ping throws instead of returning false.
	 */
	public static boolean pingZstd(String url, String userCookie) throws Exception {
		url = FcsClientUtils.pingURLFixUp(url);
		Map<String,String> argResult = new HashMap<String,String>();
		FcsClient.sendTicket(FcsClient.PING_ACTION, "", url, userCookie, argResult, null, false);
		return Boolean.parseBoolean(argResult.get("zstd"));
	}
	
	/**
	 * The id is the decimal sum of the current millis and a random int, so it can be smaller than
	 * the clock value; for example 1000 plus -5 gives "995".
	 */
	public static String generateCorelationId() {
		return "" + (System.currentTimeMillis() + rand.nextInt());
	}
}
