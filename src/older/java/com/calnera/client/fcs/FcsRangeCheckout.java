/*
 * Downloads one byte range of a file over HTTP on its own thread and writes it to the given output
 * stream. run() sends a GET with a Range header, checks the returned Content-Range and file name,
 * optionally unpacks a single zip entry, and optionally compares an MD5 of the data with a
 * checksum footer sent after it. A failure is stored in rangeCheckoutThrowable instead of being
 * thrown, and the output stream is closed whether or not run() fails. The caller must therefore
 * inspect that field after the thread finishes.
 */
package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsHttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FcsRangeCheckout implements Runnable {

	/**
	 * Inclusive byte offsets, with -1 meaning unbounded; run() replaces them with the range the
	 * server reports.
	 */
	private long start;
	private long end;
	private String urlStr;
	private String cookieStr;
	private StatusMonitor monitor;
	private OutputStream os;
	private String fileName;
	private boolean zip;
	private boolean networkChecksum;
	
	/**
	 * Null after run() means the range was written and the stream closed without error.
	 */
	public Throwable rangeCheckoutThrowable;
	
	public FcsRangeCheckout(long start, long end, String urlStr, String cookieStr, StatusMonitor monitor, OutputStream os, String fileName, boolean zip, boolean networkChecksum) {
		super();
		this.start = start;
		this.end = end;
		this.urlStr = urlStr;
		this.cookieStr = cookieStr;
		this.fileName = fileName;
		this.os = os;
		this.monitor = monitor;
		this.zip = zip;
		this.networkChecksum = networkChecksum;
	}


	@SuppressWarnings("deprecation")
	public void run() {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setRequestProperty("User-Agent", "Enovia/MatrixOne");
			urlConn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			if (zip) {
				urlConn.setRequestProperty("__fcs_server_zip__", "true");
				urlConn.setRequestProperty("__fcs_zip_encode_filenames__", "true");
			}
			if (networkChecksum) {
				urlConn.setRequestProperty("networkcheckoutchecksum", "true");
			}
			if(cookieStr != null)
			    urlConn.setRequestProperty("Cookie", cookieStr);
			
			urlConn.setRequestMethod("GET");
			// start 100 and end 199 send bytes=100-199; only start sends bytes=100-; only end
			// sends bytes=-199, which HTTP reads as the last 199 bytes.
			if (start != -1 && end != -1) {
				urlConn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			} else if (start != -1) {
				urlConn.setRequestProperty("Range", "bytes=" + start + "-");
			} else if (end != -1)
				urlConn.setRequestProperty("Range", "bytes=-" + end);
			
			urlConn.connect();
			
			if (urlConn.getResponseCode() == 200 || urlConn.getResponseCode()==206) {
				
				// The response headers, not the requested options, decide whether the body is
				// zipped and carries a checksum footer.
				zip = "true".equals(urlConn.getHeaderField("__fcs_server_zip__"));
				networkChecksum = "true".equals(urlConn.getHeaderField("networkcheckoutchecksum"));
				
				String contentRange = urlConn.getHeaderField("Content-Range");
				if (contentRange == null)
					throw new Exception("Missing Content-Range header");
				
				// "bytes 100-199/1000" splits into [bytes, 100, 199, 1000], so indexes 1 and 2
				// hold the bounds.
				String[] contentRangeTab = contentRange.split("[-/ ]");
				long rangeStart = Long.parseLong(trimOWS(contentRangeTab[1]));
				long rangeEnd = Long.parseLong(trimOWS(contentRangeTab[2]));
				// A mismatch is only an error when both bounds were requested; open-ended requests
				// accept whatever range comes back.
				if (start != -1 && end != -1 && (rangeStart != start || rangeEnd != end))
					throw new Exception("Server return an unexpected range : " + trimOWS(contentRangeTab[1]) + "-" 
						+ trimOWS(contentRangeTab[2]) + "instead of " + start + "-" + end);
				
				start = rangeStart;
				end = rangeEnd;
				
				String contentDisposition = urlConn.getHeaderField("Content-Disposition");
				if (contentDisposition != null)
				{
					String fileNameToken = "filename=";
					int fileNameIndex = contentDisposition.indexOf(fileNameToken);
					if (fileNameIndex == -1)
						throw new Exception("Unable to retrieve filename in Content-Disposition: \"" + contentDisposition + "\"");
						
					String token = contentDisposition.substring(fileNameIndex + fileNameToken.length());
					if (token.startsWith("\"") && token.endsWith("\"")) {
						token = token.substring(1, token.length()-1);
					}
					
					// Header text arrives with one character per byte, so re-encoding as
					// ISO-8859-1 and decoding as UTF-8 recovers non-ASCII names.
					String utf8Filename = new String(token.getBytes("ISO-8859-1"), "UTF8");
					
					if (!zip) 
					{
						if (!utf8Filename.equals(fileName))
							throw new Exception("Incorrect file name, expecting : " + fileName + ", get : " + utf8Filename);
					}
					else {
						// For zipped bodies the expected name replaces everything from the first
						// dot with .zip. "data.tar.gz" expects "data.zip", a name already ending
						// in .zip is kept, and a name starting with a dot just gets .zip appended.
						String expectedZipfileName = fileName;
						if (!expectedZipfileName.endsWith(".zip"))
						{
							int pos = expectedZipfileName.indexOf(".");
							if (pos > 0) {
								expectedZipfileName = expectedZipfileName.substring(0, pos);
							}
							expectedZipfileName += ".zip";
						}
						
						if (!utf8Filename.equals(expectedZipfileName))
							throw new Exception("Incorrect file name, expecting : " + expectedZipfileName + ", get : " + utf8Filename);
					}
				}
				
				try (InputStream is = urlConn.getInputStream()) {
					InputStream dataStream = is;
					if (zip) {
						// Only the first zip entry is read; its name is Mime64-encoded UTF-8 and
						// must equal the requested file name.
						ZipInputStream zis = new ZipInputStream(is);
						ZipEntry entry = zis.getNextEntry();
						dataStream = zis;
						
						String fileName = new String(Mime64.decode(entry.getName()), "UTF8");
						
						if (!this.fileName.equals(fileName))
							throw new Exception("Incorrect file name, expecting : " + this.fileName + ", get : " + fileName);
					}

					// The copy is capped at the range length so the footer stays in the stream.
					// The footer is then read from dataStream directly, so its bytes are not
					// digested.
					if (networkChecksum && !zip) {
						FcsCheckSumInputStream cksumStream = new FcsCheckSumInputStream(dataStream);
						long size = FcsClient.transport(monitor, cksumStream, os, end - start + 1);
						if (size != end - start + 1)
							throw new Exception("Incorrect part size, expecting : " + (end - start + 1) + ", get : " + size);
						
						String clientSideCksum = cksumStream.getDigestInHEX();
						String serverSideCksum;
						
						LineBufReader inFooter = new LineBufReader(dataStream, StandardCharsets.ISO_8859_1);
						serverSideCksum = FcsClientUtils.getFooterCKSum(inFooter,true);

						if (!clientSideCksum.equals(serverSideCksum))
						{
							throw new RuntimeException("Network Checksum Error, \n client checksum is " + clientSideCksum 
									+ "\n server checksum is " + serverSideCksum + "\n corrupted stream: " + fileName
									);
						}
					} 
					else
					{
						// Without a footer the whole body is copied, and its size must equal the
						// range length, e.g. 100 bytes for 100-199.
						long size = FcsClient.transport(monitor, dataStream, os);
						if (size != end - start + 1)
							throw new Exception("Incorrect part size, expecting : " + (end - start + 1) + ", get : " + size);
					}
				}
		
			} else {
					throw new FcsHttpResponseException(urlStr, 
							urlConn.getResponseCode(),
							urlConn.getResponseMessage(), 
							FcsClient.getErrorMessage(urlConn));
				  }	
		} catch (Throwable t) {
			// let the error be propagated to main class
			rangeCheckoutThrowable = t;
		} finally {
			// The output stream is closed on success and failure alike.
			try {
				if (os != null) os.close();
			} catch (IOException e) {
				// a failed close is stored unless an earlier failure is
				if (rangeCheckoutThrowable == null) rangeCheckoutThrowable = e;
			}
		}
	}
	
    /**
     * Strips spaces and tabs from both ends only, so a leading space and trailing tab around 100
     * leave "100".
     */
    public static String trimOWS(String s)
    {
        int begin = 0;
        int end = s.length();

        while (begin < end && (s.charAt(begin) == ' ' || s.charAt(begin) == '\t'))
            begin++;

        while (begin < end && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t'))
            end--;

        return s.substring(begin, end);
    }
}
