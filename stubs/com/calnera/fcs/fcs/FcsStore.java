/*
 * STAND-IN, not the FCS server: the storage logic of a small replacement for it, shared by its
 * HTTP front (FcsStandInServer) and its in-process service (FcsService). Its tickets are its own:
 * a checkin ticket names a store folder under the root, a checkout ticket names stored files as
 * store/name, separated by '|'.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FcsStore {
	public static final String VERSION = FcsVersion.V17.getVersionString();
	static final String LF = "__lffcs__";

	private final File root;

	public FcsStore(File root) {
		this.root = root;
		root.mkdirs();
	}

	/**
	 * Stores one file as root/ticket/name, the name stripped of any folder, with its correlation
	 * id beside it.
	 */
	public File store(String ticket, String name, InputStream in, String corelationId) throws IOException {
		File file = target(ticket, name);
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		setCorelationId(file, corelationId);
		return file;
	}

	private File target(String ticket, String name) throws IOException {
		if (ticket == null || ticket.isEmpty())
			throw new IOException("no job ticket");
		File dir = new File(root, ticket);
		dir.mkdirs();
		return new File(dir, name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1));
	}

	private static File corelationFile(File file) {
		return new File(file.getParentFile(), "." + file.getName() + ".corelation");
	}

	private static void setCorelationId(File file, String corelationId) throws IOException {
		File idFile = corelationFile(file);
		if (corelationId == null || corelationId.isEmpty())
			idFile.delete();
		else
			Files.write(idFile.toPath(), corelationId.getBytes(StandardCharsets.UTF_8));
	}

	/** The correlation id the file was checked in with, or null. */
	public String corelationId(File file) throws IOException {
		File idFile = corelationFile(file);
		return idFile.exists() ? new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** The receipt line of a stored file: checksum, size and store/name. */
	public String receiptLine(File file) throws IOException {
		return md5(file) + " " + file.length() + " " + file.getParentFile().getName() + "/" + file.getName();
	}

	/** The stored files a checkout ticket names. */
	public List<File> files(String ticket) throws FileNotFoundException {
		if (ticket == null || ticket.isEmpty())
			throw new FileNotFoundException("no job ticket");
		List<File> files = new ArrayList<File>();
		for (String name : ticket.split("\\|")) {
			File file = new File(root, name);
			if (!file.isFile())
				throw new FileNotFoundException("no stored file " + name);
			files.add(file);
		}
		return files;
	}

	/**
	 * Answers a ticket sent to an action. checkinLF and checkoutLF write a progress line for each
	 * file to progress (when not null): its size as digit bytes, least significant first, then a 0
	 * byte that ends the file.
	 */
	public String sendTicket(String action, String ticket, Map<String, String> args, OutputStream progress) throws IOException {
		switch (action) {
		case "ping":
			return VERSION;
		case "about":
			return "FCS stand-in " + VERSION + ", store " + root.getAbsolutePath();
		case "checkinLF":
			return checkinLF(ticket, args, progress);
		case "checkoutLF":
			return checkoutLF(ticket, args, progress);
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** Takes each staged file into the ticket's store under its original name. */
	private String checkinLF(String ticket, Map<String, String> args, OutputStream progress) throws IOException {
		StringBuilder receipt = new StringBuilder();
		int count = Integer.parseInt(args.get(LF + "stageFileNumber"));
		for (int i = 0; i < count; i++) {
			File staged = new File(args.get(LF + "stageDir_" + i), args.get(LF + "stageFilename_" + i));
			if (!staged.isFile())
				return "CK_KO";
			File file = target(ticket, args.get(LF + "stageOriginalFilename_" + i));
			try {
				place(staged, file, args.get(LF + "ciType"));
			} catch (IOException e) {
				return "CK_KO";
			}
			setCorelationId(file, null);
			receipt.append(i == 0 ? "" : "\n").append(receiptLine(file));
			progress(progress, file.length());
		}
		return receipt.toString();
	}

	/** Places each file of the ticket at the staged path the client gave for it. */
	private String checkoutLF(String ticket, Map<String, String> args, OutputStream progress) throws IOException {
		List<File> files;
		try {
			files = files(ticket);
		} catch (FileNotFoundException e) {
			return "CO_KO";
		}
		StringBuilder answer = new StringBuilder();
		long total = 0;
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			try {
				place(file, new File(args.get(LF + "stageDir_" + i), args.get(LF + "stageFilename_" + i)), args.get(LF + "coType"));
			} catch (IOException | NullPointerException e) {
				return "CO_KO";
			}
			// the client reads the name's UTF-8 bytes as ISO-8859-1 characters
			String name = new String(file.getName().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
			answer.append(" filename_" + i + "=\"" + name + "\" filesize_" + i + "=\"" + file.length() + "\"");
			total += file.length();
			progress(progress, file.length());
		}
		return "totalfilecount=\"" + files.size() + "\" totaltransferbytes=\"" + total + "\"" + answer;
	}

	private static void place(File from, File to, String type) throws IOException {
		Files.deleteIfExists(to.toPath());
		if ("link".equals(type))
			Files.createLink(to.toPath(), from.toPath());
		else
			Files.copy(from.toPath(), to.toPath());
	}

	private static void progress(OutputStream out, long size) throws IOException {
		if (out == null)
			return;
		for (long v = size; v > 0; v /= 10)
			out.write((int) (v % 10));
		out.write(0);
		out.write('\n');
	}

	public static String md5(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return md5(in.readAllBytes(), 0, (int) file.length());
		}
	}

	public static String md5(byte[] data, int offset, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, offset, length);
			StringBuilder sb = new StringBuilder("{MD5}");
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
