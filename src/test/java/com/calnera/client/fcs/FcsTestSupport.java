/*
 * Shared fixture for client tests: one local FCS server per test class, started on a free port and
 * rooted in a JUnit temporary folder. It also provides in-memory sources, sinks, range channels
 * and a counting monitor that subclasses pass to FcsClient. startStandIn sets the static fields
 * and every subclass test reads them, so they hold only between the BeforeAll and AfterAll hooks.
 * stored reads back what the server wrote, under the same root.
 */
package com.calnera.client.fcs;

import com.calnera.fcs.fcs.FcsStandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a stand-in FCS server on a free port of localhost for the test class, and gives the
 * sources and targets a caller hands to FcsClient.
 */
abstract class FcsTestSupport {
	/**
	 * Static, so the one folder lives for the whole class and can be handed to the server in the
	 * BeforeAll hook.
	 */
	@TempDir
	static File root;
	static FcsStandInServer standIn;
	static String checkinURL;
	static String checkoutURL;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Port 0 picks a free port. The URLs below come from getURL, so they can only be built
		// once the server exists.
		standIn = new FcsStandInServer(0, root);
		checkinURL = standIn.getURL() + "/servlet/fcs/checkin";
		checkoutURL = standIn.getURL() + "/servlet/fcs/checkout";
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static String text(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Takes a path such as z/c.txt, the store name then the file name, relative to the server
	 * root.
	 */
	static byte[] stored(String storeAndName) throws IOException {
		return Files.readAllBytes(new File(root, storeAndName).toPath());
	}

	/** Files given as name, content, name, content... with correlation ids when ids is not null. */
	static class Source implements InputStreamSource_3 {
		final List<String> names = new ArrayList<String>();
		final List<byte[]> contents = new ArrayList<byte[]>();
		String[] ids;
		int pos;

		/**
		 * Arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException at the
		 * last name. Text contents are encoded as UTF-8.
		 */
		Source(String... namesAndContents) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				names.add(namesAndContents[i]);
				contents.add(bytes(namesAndContents[i + 1]));
			}
		}

		/**
		 * Replaces the content of the most recently added file, for binary data that cannot be
		 * written as a string. With no files added it throws.
		 */
		Source withContent(byte[] data) {
			contents.set(contents.size() - 1, data);
			return this;
		}

		/**
		 * The ids are indexed by the same position as the names, so there must be at least as many
		 * ids as files.
		 */
		Source withIds(String... ids) {
			this.ids = ids;
			return this;
		}

		/**
		 * Each call builds a new stream over the current file, so the same file can be read again
		 * after reset.
		 */
		@Override public InputStream getInputStream() { return new ByteArrayInputStream(contents.get(pos)); }
		@Override public String getFileName() { return names.get(pos); }
		@Override public boolean hasNext() { return pos < names.size(); }
		@Override public String getFormat() { return "generic"; }
		@Override public long getFileSize() { return contents.get(pos).length; }
		@Override public void next() { pos++; }
		@Override public void reset() { pos = 0; }
		/**
		 * A null ids array means no file carries a correlation id.
		 */
		@Override public String getCorelationID() { return ids == null ? null : ids[pos]; }
	}

	/** Keeps what checkout writes, by file name and by correlation id. */
	static class Sink implements OutputStreamSource_2 {
		/**
		 * LinkedHashMap keeps the order in which checkout asked for files. A repeated name gets
		 * the same buffer back, so its bytes are appended to the earlier ones.
		 */
		final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<String, ByteArrayOutputStream>();
		final Map<String, ByteArrayOutputStream> corelated = new LinkedHashMap<String, ByteArrayOutputStream>();
		/**
		 * Holds the zipped flag from the latest request for each name.
		 */
		final Map<String, Boolean> zipped = new LinkedHashMap<String, Boolean>();

		@Override
		public OutputStream getNextOutputStream(String fileName, boolean zipped) {
			this.zipped.put(fileName, zipped);
			return files.computeIfAbsent(fileName, n -> new ByteArrayOutputStream());
		}

		@Override
		public OutputStream getNextCorelatedOutputStream(String corelationId) {
			return corelated.computeIfAbsent(corelationId, n -> new ByteArrayOutputStream());
		}

		/**
		 * Throws NullPointerException when no stream was ever requested for that name.
		 */
		String get(String fileName) {
			return files.get(fileName).toString(StandardCharsets.UTF_8);
		}
	}

	/** Temporary files for the channels of a range checkout, each with a writer and a reader. */
	static class Channels {
		final ArrayList<OutputStream> out = new ArrayList<OutputStream>();
		final ArrayList<InputStream> in = new ArrayList<InputStream>();

		/**
		 * Each temp file is opened once for writing and once for reading, so what channel i writes
		 * can be read back through in at index i. The files are deleted when the JVM exits.
		 */
		Channels(int count) throws IOException {
			for (int i = 0; i < count; i++) {
				File tmp = File.createTempFile("range", ".part");
				tmp.deleteOnExit();
				out.add(new FileOutputStream(tmp));
				in.add(new FileInputStream(tmp));
			}
		}
	}

	/** Counts what a monitor is told; range channels tell it from several threads. */
	static class Monitor implements StatusMonitor2 {
		long bytes;
		final List<String> warnings = new ArrayList<String>();
		final List<String> files = new ArrayList<String>();

		@Override public void start(long totalBytes, int nbFiles) {}
		@Override public void startFile(String fileName, long fileSize) { files.add(fileName); }
		@Override public void endFile() {}
		/**
		 * Synchronized so that concurrent updates from several range channels are not lost from
		 * the byte sum.
		 */
		@Override public synchronized void updateStatus(int count) { bytes += count; }
		@Override public void end() {}
		@Override public void debug(String message) {}
		@Override public void info(String message) {}
		@Override public void warn(String message) { warnings.add(message); }
	}
}
