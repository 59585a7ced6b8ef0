/*
 * STAND-IN, not the FCS server: a small HTTP replacement for it, on the JDK's
 * com.sun.net.httpserver, for the tests, the README's example and local trials. It stores what is
 * checked in under a root folder (FcsStore) and serves it back. Start it with
 *   FcsStandInServer <port> <folder>
 * Requests go to .../servlet/fcs/<action>: ping and about (POST, and GET ping for the MCS
 * keep-alive), checkin, checkout (POST; GET for byte ranges), checkinLF and checkoutLF.
 */
package com.calnera.fcs.fcs;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FcsStandInServer {

	/** How checkin requests are met: served, challenged for Negotiate, or redirected. */
	public enum Challenge { NONE, NEGOTIATE, REDIRECT }

	static final String TICKET = "__fcs__jobTicket";
	static final String FOOTER = "checksumfooter";

	private final FcsStore store;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Challenge challenge;
	private final String redirectLocation;
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
	private final Map<String, Headers> lastHeaders = new ConcurrentHashMap<String, Headers>();
	private final Map<String, String> lastRequestURIs = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<String, String>> lastArgs = new ConcurrentHashMap<String, Map<String, String>>();

	public FcsStandInServer(int port, File root) throws IOException {
		this(port, root, Challenge.NONE, null);
	}

	/**
	 * @param port             0 for a free port
	 * @param redirectLocation the checkin URL a REDIRECT stand-in sends clients to
	 */
	public FcsStandInServer(int port, File root, Challenge challenge, String redirectLocation) throws IOException {
		this.store = new FcsStore(root);
		this.challenge = challenge;
		this.redirectLocation = redirectLocation;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		FcsStandInServer standIn = new FcsStandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("FCS stand-in listening on " + standIn.getURL() + "/servlet/fcs, store " + new File(args[1]).getAbsolutePath());
	}

	/** The server's URL, http://localhost:port, without the servlet path. */
	public String getURL() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/** Number of requests received by method and action, as in "GET ping" for MCS keep-alives. */
	public int getRequestCount(String methodAndAction) {
		AtomicInteger count = requests.get(methodAndAction);
		return count == null ? 0 : count.get();
	}

	/** Headers of the last request sent to an action. */
	public Headers getLastHeaders(String action) {
		return lastHeaders.get(action);
	}

	/** Path and query of the last request sent to an action. */
	public String getLastRequestURI(String action) {
		return lastRequestURIs.get(action);
	}

	/** Form fields of the last ticket sent to an action. */
	public Map<String, String> getLastArgs(String action) {
		return lastArgs.get(action);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		lastHeaders.put(action, ex.getRequestHeaders());
		lastRequestURIs.put(action, ex.getRequestURI().toString());
		requests.computeIfAbsent(ex.getRequestMethod() + " " + action, k -> new AtomicInteger()).incrementAndGet();
		boolean get = "GET".equals(ex.getRequestMethod());
		try {
			if (get && action.equals("ping")) {
				ex.getResponseHeaders().add("fcsversion", FcsStore.VERSION);
				ex.sendResponseHeaders(200, -1);
			} else if (get && action.equals("checkout"))
				checkoutRange(ex);
			else if (action.equals("checkin"))
				checkin(ex);
			else if (action.equals("checkout"))
				checkout(ex);
			else
				sendTicket(ex, action);
		} catch (FileNotFoundException e) {
			send(ex, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void sendTicket(HttpExchange ex, String action) throws IOException {
		Map<String, String> args = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		lastArgs.put(action, args);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		String text = store.sendTicket(action, args.get(TICKET), args, answer);
		answer.write(text.getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().add("fcsversion", FcsStore.VERSION);
		ex.getResponseHeaders().add("Accept-Encoding", "zstd");
		send(ex, 200, "text/plain; charset=UTF-8", answer.toByteArray());
	}

	/** Whether the request was met with a challenge instead of being served. */
	private boolean challenged(HttpExchange ex) throws IOException {
		if (challenge == Challenge.REDIRECT) {
			ex.getResponseHeaders().add("Location", redirectLocation);
			ex.sendResponseHeaders(302, -1);
			return true;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (challenge == Challenge.NEGOTIATE && (auth == null || !auth.startsWith("Negotiate ") || !isGssToken(auth.substring(10)))) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
			ex.sendResponseHeaders(401, -1);
			return true;
		}
		return false;
	}

	/** A GSS-API initial context token is DER framed as [APPLICATION 0] (RFC 2743, 3.1). */
	private static boolean isGssToken(String base64) {
		try {
			byte[] token = Base64.getDecoder().decode(base64.trim());
			return token.length > 2 && (token[0] & 0xFF) == 0x60;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private void checkin(HttpExchange ex) throws IOException {
		Headers headers = ex.getRequestHeaders();
		InputStream in = ex.getRequestBody();
		if ("zstd".equals(headers.getFirst("Content-Encoding")))
			in = new ZstdInputStream(in);
		byte[] body = in.readAllBytes();
		if (challenged(ex))
			return;
		String contentType = headers.getFirst("Content-Type");
		byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		StringBuilder receipt = new StringBuilder();
		String error = null;
		File last = null;
		// the body starts with a delimiter that has no CRLF before it
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
		try {
			while (error == null && start >= delimiter.length - 2 && body[start] != '-') {
				int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
				int end = indexOf(body, delimiter, content);
				String partHeaders = new String(body, start, content - start, StandardCharsets.UTF_8);
				String name = attribute(partHeaders, "(?<![a-z])name");
				String filename = attribute(partHeaders, "filename");
				String value = filename == null ? new String(body, content, end - content, StandardCharsets.UTF_8) : null;
				InputStream data = new ByteArrayInputStream(body, content, end - content);
				if (FOOTER.equals(name)) {
					String computed = FcsStore.md5(last);
					if (!computed.equals(value)) {
						error = "Network checksum error for " + last.getName() + ": received " + value + ", computed " + computed;
						last.delete();
					}
				} else if ("fileData".equals(name)) {
					ZipInputStream zip = new ZipInputStream(data);
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
						receipt.append(store.receiptLine(store.store(fields.get(TICKET), fields.get("__fcs__filename_" + entry.getName()), zip,
								fields.get("__fcs__corelation_" + entry.getName())))).append('\n');
				} else if (filename != null) {
					last = store.store(fields.get(TICKET), filename, data, fields.get("__fcs__corelation_" + name.substring(name.indexOf('_') + 1)));
					receipt.append(store.receiptLine(last)).append('\n');
				} else
					fields.put(name, value);
				start = end + delimiter.length;
			}
		} catch (IOException e) {
			error = e.getMessage();
		}
		String text = receipt.toString().trim();
		if (!ex.getRequestURI().toString().contains("xml_answer=true")) {
			send(ex, error == null ? 200 : 500, "text/plain; charset=UTF-8", (error == null ? text : error).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fcs><status>" + (error == null ? 0 : 1) + "</status><error_message>"
				+ escape(error == null ? "" : error) + "</error_message><receipt>" + escape(text) + "</receipt></fcs>\n";
		send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void checkout(HttpExchange ex) throws IOException {
		Headers headers = ex.getRequestHeaders();
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		List<File> files = store.files(form.get(TICKET));
		boolean zip = "true".equals(form.get("__fcs__zipStream"));
		boolean checksum = !zip && "true".equals(headers.getFirst("networkcheckoutchecksum"));
		long total = 0;
		for (File file : files)
			total += file.length();
		Headers answer = ex.getResponseHeaders();
		answer.add("__total_bytes__", Long.toString(total));
		answer.add("__file_count__", Integer.toString(files.size()));
		if (zip) {
			byte[] zipped = zip(files, 0, -1, "true".equals(headers.getFirst("__fcs_zip_encode_filenames__")));
			answer.add("__fcs_server_zip__", "true");
			answer.add("Content-Disposition", "attachment; filename=\"" + latin1(zipName(files.get(0).getName())) + "\"");
			answer.add("MxContentSize", Integer.toString(zipped.length));
			try (OutputStream out = open(ex, "application/zip")) {
				out.write(zipped);
			}
		} else if (files.size() == 1 && !checksum) {
			File file = files.get(0);
			answer.add("Content-Disposition", "attachment; filename=\"" + latin1(file.getName()) + "\"");
			answer.add("MxContentSize", Long.toString(file.length()));
			String id = store.corelationId(file);
			if (id != null)
				answer.add("X-CorelationID", id);
			try (OutputStream out = open(ex, "application/octet-stream")) {
				Files.copy(file.toPath(), out);
			}
		} else {
			String boundary = "fcs" + System.nanoTime();
			if (checksum)
				answer.add("networkcheckoutchecksum", "true");
			try (OutputStream out = open(ex, "multipart/mixed; boundary=" + boundary)) {
				for (File file : files) {
					String id = store.corelationId(file);
					out.write(("--" + boundary + "\r\nContent-Disposition: attachment; filename=\"" + file.getName() + "\"\r\nContent-length: "
							+ file.length() + "\r\n" + (id == null ? "" : "X-CorelationID: " + id + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
					Files.copy(file.toPath(), out);
					if (checksum)
						writeFooter(out, boundary, FcsStore.md5(file));
					else
						out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	/** The GET that FcsRangeCheckout sends, with a Range header, to a URL that carries the ticket. */
	private void checkoutRange(HttpExchange ex) throws IOException {
		Headers headers = ex.getRequestHeaders();
		File file = store.files(parseForm(ex.getRequestURI().getRawQuery()).get(TICKET)).get(0);
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = headers.getFirst("Range");
		if (range != null) {
			String[] bounds = range.substring(range.indexOf('=') + 1).split("-", 2);
			if (bounds[0].isEmpty())
				start = length - Long.parseLong(bounds[1].trim());
			else {
				start = Long.parseLong(bounds[0].trim());
				if (!bounds[1].isEmpty())
					end = Math.min(end, Long.parseLong(bounds[1].trim()));
			}
		}
		byte[] part = new byte[(int) (end - start + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(start);
			raf.readFully(part);
		}
		boolean zip = "true".equals(headers.getFirst("__fcs_server_zip__"));
		boolean checksum = !zip && "true".equals(headers.getFirst("networkcheckoutchecksum"));
		Headers answer = ex.getResponseHeaders();
		answer.add("Content-Range", "bytes " + start + "-" + end + "/" + length);
		answer.add("Content-Disposition", "attachment; filename=\"" + latin1(zip ? zipName(file.getName()) : file.getName()) + "\"");
		answer.add("__fcs_server_zip__", Boolean.toString(zip));
		answer.add("networkcheckoutchecksum", Boolean.toString(checksum));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (zip)
			body.write(zip(List.of(file), start, part.length, "true".equals(headers.getFirst("__fcs_zip_encode_filenames__"))));
		else {
			body.write(part);
			if (checksum)
				writeFooter(body, "fcs" + System.nanoTime(), FcsStore.md5(part, 0, part.length));
		}
		send(ex, range == null ? 200 : 206, "application/octet-stream", body.toByteArray());
	}

	/** Zips the files, or length bytes of the first from offset when length is not -1. */
	private static byte[] zip(List<File> files, long offset, int length, boolean encodeNames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
			for (File file : files) {
				byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
				zip.putNextEntry(new ZipEntry(encodeNames ? Base64.getEncoder().encodeToString(name) : file.getName()));
				byte[] data = Files.readAllBytes(file.toPath());
				zip.write(data, (int) offset, length == -1 ? data.length : length);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The name of a zip of the file: up to its first dot, then ".zip". */
	private static String zipName(String name) {
		if (name.endsWith(".zip"))
			return name;
		int dot = name.indexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + ".zip";
	}

	/** The checksum footer that follows a file: CRLF, then a form field named checksumfooter. */
	private static void writeFooter(OutputStream out, String boundary, String md5) throws IOException {
		out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + FOOTER + "\"\r\n\r\n" + md5 + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A response of unknown length, zstd-compressed when the client accepts it. */
	private static OutputStream open(HttpExchange ex, String contentType) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		boolean zstd = accept != null && accept.contains("zstd");
		ex.getResponseHeaders().add("Content-Type", contentType);
		if (zstd)
			ex.getResponseHeaders().add("Content-Encoding", "zstd");
		ex.sendResponseHeaders(200, 0);
		return zstd ? new ZstdOutputStream(ex.getResponseBody()) : ex.getResponseBody();
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** Header values are sent as ISO-8859-1: a name goes as the characters of its UTF-8 bytes. */
	private static String latin1(String text) {
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		if (form != null)
			for (String pair : form.trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
