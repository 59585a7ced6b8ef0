package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.http.FcsHttpResponseException;
import com.calnera.client.fcs.streamer.NopeFCSProbeOutputStreamSource;
import com.calnera.client.fcs.streamer.ProbeClientInputStream;
import com.calnera.client.fcs.streamer.VirtualFCSProbeInputStream;
import com.calnera.client.fcs.streamer.VirtualFCSProbeInputStreamSource;
import com.calnera.fcs.fcs.FcsService;
import com.calnera.fcs.fcs.FcsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FcsClientTest extends FcsTestSupport {

	@Test
	void checksFilesInAndOut() throws Exception {
		String receipt = FcsClient.checkin("t1", checkinURL, new Source("a.txt", "alpha", "b.txt", "beta!"));
		// The receipt has one line per file giving the MD5, the byte count and ticket/name. Lines
		// are separated by newlines, with no trailing newline.
		assertEquals(FcsStore.md5(bytes("alpha"), 0, 5) + " 5 t1/a.txt\n" + FcsStore.md5(bytes("beta!"), 0, 5) + " 5 t1/b.txt", receipt);

		Sink several = new Sink();
		// Several paths joined by "|" are checked out in one call, and the sink keys each file by
		// its base name.
		FcsClient.checkout("t1/a.txt|t1/b.txt", checkoutURL, null, null, several, null);
		assertEquals("alpha", several.get("a.txt"));
		assertEquals("beta!", several.get("b.txt"));

		Sink one = new Sink();
		FcsClient.checkout("t1/b.txt", checkoutURL, null, null, one, null);
		assertEquals("beta!", one.get("b.txt"));
	}

	@SuppressWarnings("deprecation")
	@Test
	void checksInFromLegacySource() throws Exception {
		List<String> names = List.of("c.txt", "d.txt");
		List<InputStream> streams = new ArrayList<InputStream>(List.of(new ByteArrayInputStream(bytes("known")), new ByteArrayInputStream(bytes("unknown size"))));
		// getNextFileName reads the current index while getNextInputStream advances it, so the
		// name reported is the one for the stream not yet taken.
		InputStreamSource legacy = new InputStreamSource() {
			int next;
			@Override public InputStream getNextInputStream() { return streams.get(next++); }
			@Override public String getNextFileName() { return names.get(next); }
			@Override public String getFileName(int index) { return names.get(index); }
			@Override public boolean hasNext() { return next < names.size(); }
			@Override public long getTotalFileBytes() { return -1; }
			@Override public int getNumberOfFiles() { return names.size(); }
			// The first file reports 5 bytes and the second -1, which exercises both a known and
			// an unknown size.
			@Override public long getCurrentFileSize() { return next == 0 ? 5 : -1; }
		};
		long[] seen = new long[2];
		StatusMonitor legacyMonitor = new StatusMonitor() {
			@Override public void start(long totalBytes, int nbFiles) {}
			@Override public void startFile(String fileName, long fileSize) {}
			@Override public void endFile() { seen[1]++; }
			@Override public void updateStatus(int count) { seen[0] += count; }
			@Override public void end() {}
		};
		FcsClient.checkin("t2", checkinURL, null, null, legacy, null, legacyMonitor);
		assertEquals("known", text(stored("t2/c.txt")));
		assertEquals("unknown size", text(stored("t2/d.txt")));
		// The monitor sums 5 + 12 = 17 bytes and sees endFile once per file.
		assertEquals(17, seen[0]);
		assertEquals(2, seen[1]);
	}

	@Test
	void checksInChunkedAboveThreshold() throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		// The 12-byte body exceeds the threshold of 3, so the request goes out chunked, as the
		// header check below confirms.
		args.put(FcsClient.FCS_CHUNK_THRESHOLD, "3");
		args.put(FcsClient.FCS_CHUNK_SIZE, "2");
		FcsClient.checkin("t3", checkinURL, null, args, new Source("e.txt", "chunked body"), null);
		assertEquals("chunked body", text(stored("t3/e.txt")));
		assertEquals("chunked", standIn.getLastHeaders("checkin").getFirst("Transfer-Encoding"));
	}

	@Test
	void correlationIdsGoInAndComeBack() throws Exception {
		// Files checked in with correlation ids come back keyed by those ids in sink.corelated
		// rather than by name in sink.files.
		FcsClient.checkin("t4", checkinURL, new Source("f.txt", "first", "g.txt", "second").withIds("id-f", "id-g"));
		Sink sink = new Sink();
		FcsClient.checkout("t4/f.txt|t4/g.txt", checkoutURL, null, null, sink, null);
		assertEquals("first", sink.corelated.get("id-f").toString());
		assertEquals("second", sink.corelated.get("id-g").toString());
		assertTrue(sink.files.isEmpty());

		Sink one = new Sink();
		FcsClient.checkout("t4/g.txt", checkoutURL, null, null, one, null);
		assertEquals("second", one.corelated.get("id-g").toString());
	}

	/**
	 * Test filter that upper-cases every byte returned by bulk reads. At end of stream n is -1, so
	 * the loop body does not run and -1 passes through.
	 */
	public static class UpperCase extends FilterInputStream {
		public UpperCase(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			for (int i = off; i < off + n; i++)
				b[i] = (byte) Character.toUpperCase(b[i]);
			return n;
		}
	}

	@Test
	void instreamFilterRewritesWhatIsSentAndReceived() throws Exception {
		Map<String, String> control = new HashMap<String, String>();
		// The filter is named by its class name in the control map and applies in both directions.
		control.put("instreamfilter", UpperCase.class.getName());
		FcsClient.checkin("t5", checkinURL, null, null, new Source("h.txt", "quiet"), null, null, true, control);
		assertEquals("QUIET", text(stored("t5/h.txt")));

		// This file is written straight into the store, so only the checkout filter can have
		// upper-cased it.
		Files.write(new File(root, "t5/i.txt").toPath(), bytes("whisper"));
		Sink sink = new Sink();
		FcsClient.checkout("t5/i.txt", checkoutURL, null, null, sink, null, null, false, control);
		assertEquals("WHISPER", sink.get("i.txt"));
	}

	@Test
	void checksOutRangesInParallel() throws Exception {
		byte[] data = new byte[10000];
		// Seed 7 keeps the 10000 random bytes reproducible.
		new Random(7).nextBytes(data);
		FcsClient.checkin("t6", checkinURL, new Source("big.bin", "").withContent(data));
		String ticket = standIn.getURL() + "/servlet/fcs/checkout?__fcs__jobTicket=" + URLEncoder.encode("t6/big.bin", StandardCharsets.UTF_8);
		Sink sink = new Sink();
		Channels channels = new Channels(3);
		// Fetches the file as ranges over three channels, and the sink must reassemble them in
		// order to match data.
		FcsClient.checkoutRange(ticket, null, sink, "big.bin", null, null, data.length, channels.out, channels.in, 3, false, null);
		assertArrayEquals(data, sink.files.get("big.bin").toByteArray());
	}

	@Test
	void serverCalls() throws Exception {
		assertEquals(FcsStore.VERSION, FcsClient.ping(checkinURL, null));
		assertEquals("FCS stand-in " + FcsStore.VERSION + ", store " + root.getAbsolutePath(), FcsClient.about(standIn.getURL(), null));
		assertEquals(FcsStore.VERSION, FcsClient.pingVersion(checkoutURL, null));
		assertTrue(FcsClient.pingZstd(checkoutURL, null));
		// sendTicket passes the ticket as the job-ticket argument and the cookie string as a
		// Cookie header, as the next two checks show.
		assertEquals(FcsStore.VERSION, FcsClient.sendTicket(FcsClient.PING_ACTION, "t", standIn.getURL() + "/servlet/fcs/ping", "c=1", null, null));
		assertEquals("t", standIn.getLastArgs("ping").get(FcsClient.JOB_TICKET_FIELD_NAME));
		assertEquals("c=1", standIn.getLastHeaders("ping").getFirst("Cookie"));
	}

	@Test
	void keepsTheMcsAliveDuringATransfer() throws Exception {
		long interval = FcsClient.MCS_REFRESH_INTERVAL;
		// A static, JVM-wide interval. It is lowered so that refreshes fire during the transfer,
		// and restored in finally.
		FcsClient.MCS_REFRESH_INTERVAL = 20;
		int before = standIn.getRequestCount("GET ping");
		Monitor slow = new Monitor() {
			@Override public void updateStatus(int count) {
				try {
					// Each progress update sleeps 300 ms, so the transfer lasts long enough for
					// refresh pings to be sent.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		};
		try {
			FcsClient.checkin("t7", checkinURL, "session=42", null, new Source("j.txt", "slow"), standIn.getURL(), slow);
		} finally {
			FcsClient.MCS_REFRESH_INTERVAL = interval;
		}
		assertTrue(standIn.getRequestCount("GET ping") > before);
		// Refresh pings go to the MCS URL passed to checkin, carrying the session cookie and the
		// client version header.
		assertEquals("session=42", standIn.getLastHeaders("ping").getFirst("Cookie"));
		assertEquals(FcsVersion.getCurrentVersionString(), standIn.getLastHeaders("ping").getFirst("fcsversion"));
	}

	@Test
	void localModeGoesThroughTheService() throws Exception {
		File localRoot = new File(root, "local");
		// The URL "local" runs the service in-process over the store named by this property.
		System.setProperty(FcsService.ROOT_PROPERTY, localRoot.getPath());
		try {
			String receipt = FcsClient.checkin("l", "local", new Source("k.txt", "local one", "m.txt", "local two").withIds(null, "id-m"));
			// 9 is the byte length of both "local one" and "local two".
			assertTrue(receipt.endsWith(" 9 l/k.txt\n" + FcsStore.md5(bytes("local two"), 0, 9) + " 9 l/m.txt"), receipt);
			Sink sink = new Sink();
			FcsClient.checkout("l/k.txt|l/m.txt", "local", null, null, sink, null);
			assertEquals("local one", sink.get("k.txt"));
			// k.txt had a null id and lands by name, while m.txt lands by its id.
			assertEquals("local two", sink.corelated.get("id-m").toString());
			assertEquals("FCS stand-in " + FcsStore.VERSION + ", store " + localRoot.getAbsolutePath(),
					FcsClient.sendTicket(FcsClient.ABOUT_ACTION, "", "local", null, null, null));
			// In local mode a service error arrives as an InvocationTargetException, with the
			// service's message on its cause.
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> FcsClient.checkout("l/none", "local", null, null, new Sink(), null));
			assertEquals("no stored file l/none", e.getCause().getMessage());
		} finally {
			System.clearProperty(FcsService.ROOT_PROPERTY);
		}
	}

	@Test
	void activityLogWritesALinePerTransfer() throws Exception {
		File log = new File(root, "activity.log");
		// Points the activity log at a file for the two transfers below.
		System.setProperty(FcsClient.FCS_CLIENT_ACTIVITY, log.getPath());
		try {
			FcsClient.checkin("t8", checkinURL, new Source("n.txt", "12345", "o.txt", "678"));
			FcsClient.checkout("t8/n.txt|t8/o.txt", checkoutURL, null, null, new Sink(), null);
		} finally {
			System.clearProperty(FcsClient.FCS_CLIENT_ACTIVITY);
		}
		List<String> lines = Files.readAllLines(log.toPath());
		// There is one line per checkin or checkout call, not per file: DiskSize 8 is 5 + 3 bytes
		// over NBFile=2.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).contains("| FcsClient | Verb=checkin | DiskSize=8 | NetSize="), lines.get(0));
		assertTrue(lines.get(0).endsWith("| Zipped=false | NBFile=2 | Success=true |"), lines.get(0));
		assertTrue(lines.get(1).contains("| FcsClient | Verb=checkout | DiskSize=8 | NetSize="), lines.get(1));
		assertTrue(lines.get(1).endsWith("| Zipped=false | NBFile=2 | Success=true |"), lines.get(1));

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		// The value "stdout" sends log lines to System.out, which is captured in console here.
		System.setProperty(FcsClient.FCS_CLIENT_ACTIVITY, "stdout");
		try {
			assertThrows(FcsHttpResponseException.class, () -> FcsClient.checkout("t8/none", checkoutURL, null, null, new Sink(), null));
		} finally {
			System.clearProperty(FcsClient.FCS_CLIENT_ACTIVITY);
			System.setOut(out);
		}
		// A failed checkout still logs a line with zero sizes and Success=false, and the exception
		// still reaches the caller.
		assertTrue(console.toString().contains("Verb=checkout | DiskSize=0 | NetSize=0 |"), console.toString());
		assertTrue(console.toString().trim().endsWith("Success=false |"), console.toString());
	}

	@Test
	void probesMoveVirtualFiles() throws Exception {
		Monitor monitor = new Monitor();
		// A virtual source checks in generated content: the monitor counts 2000 bytes while the
		// store keeps one 1000-byte v.bin.
		FcsClient.checkin("t9", checkinURL, null, null, new VirtualFCSProbeInputStreamSource("v.bin", "generic", 1000, 2), null, monitor);
		assertEquals(2000, monitor.bytes);
		byte[] stored = stored("t9/v.bin");
		assertEquals(1000, stored.length);
		assertEquals('s', stored[0]);
		assertEquals('a', stored[500]);
		assertEquals('e', stored[999]);
		// A correlation id of 1 is stored beside the file, in a hidden file named after it.
		assertEquals("1", new String(Files.readAllBytes(new File(root, "t9/.v.bin.corelation").toPath())));

		Monitor out = new Monitor();
		// Checking out into NopeFCSProbeOutputStreamSource still reports all 1000 bytes to the
		// monitor.
		FcsClient.checkout("t9/v.bin", checkoutURL, null, null, new NopeFCSProbeOutputStreamSource(), null, out);
		assertEquals(1000, out.bytes);

		VirtualFCSProbeInputStream virtual = new VirtualFCSProbeInputStream(10000);
		byte[] buffer = new byte[10];
		// A read of 6 bytes at offset 4 fills only indexes 4 to 9, leaving the first four bytes
		// zero.
		assertEquals(6, virtual.read(buffer, 4, 6));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 's', 'a', 'a', 'a', 'a', 'e' }, buffer);
		// A zero-length read returns 0, not -1, and readAllBytes then yields the remaining 10000 -
		// 6 = 9994 bytes.
		assertEquals(0, virtual.read(buffer, 0, 0));
		assertEquals(9994, virtual.readAllBytes().length);
		ProbeClientInputStream probe = new ProbeClientInputStream(new ByteArrayInputStream(new byte[50]), 0);
		while (probe.read() != -1);
		// ProbeClientInputStream counts the bytes read through it, so 50 single-byte reads give
		// 50.
		assertEquals(50, probe.getReadSize());
	}

	@Test
	void failuresEndInTheClientsExceptions() throws Exception {
		FcsHttpResponseException missing = assertThrows(FcsHttpResponseException.class,
				() -> FcsClient.checkout("t10/none", checkoutURL, null, null, new Sink(), null));
		// A missing file gives a 404, and the server's message is kept on the exception.
		assertEquals(404, missing.getResponseCode());
		assertEquals("no stored file t10/none", missing.getErrorMessage());

		// A source with no files yields an empty receipt, which checkin reports as an error.
		Exception empty = assertThrows(Exception.class, () -> FcsClient.checkin("t10", checkinURL, new Source()));
		assertEquals("Receipt is empty", empty.getMessage());
	}
}
