/*
 * Exercises FcsClient checkin and checkout options against the shared local server: zip and zstd
 * transfer, network checksums in both directions, database checksums on the written streams, and
 * multi-channel range checkout. storeFiles puts a.txt and bé.txt into store o once, and most
 * checkout tests read them back. Each checkin test uses its own store name, so tests do not
 * overwrite each other's files. getLastHeaders holds only the latest request of each kind, so
 * every header assertion comes straight after the call it checks.
 */
package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClientCheckoutOptions.ZipHandler;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.client.fcs.http.FcsHttpResponseException;
import com.calnera.fcs.fcs.FcsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FcsTransferOptionsTest extends FcsTestSupport {

	@BeforeAll
	static void storeFiles() throws Exception {
		// JUnit runs the superclass BeforeAll first, so the server is already up when this runs.
		FcsClient.checkin("o", checkinURL, new Source("a.txt", "first file", "bé.txt", "second file"));
	}

	/**
	 * Returns a mutable map, so a test can add more control keys later.
	 */
	static Map<String, String> control(String key, String value) {
		Map<String, String> control = new HashMap<String, String>();
		control.put(key, value);
		return control;
	}

	@Test
	void checksInZipped() throws Exception {
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.zip = true;
		FcsClient.checkin("z", checkinURL, new Source("c.txt", "zipped one", "d.txt", "zipped two"), options);
		assertEquals("zipped one", text(stored("z/c.txt")));
		assertEquals("zipped two", text(stored("z/d.txt")));
		// The zipped transfer shows only in the multipart content type; the stored files above are
		// plain.
		assertTrue(standIn.getLastHeaders("checkin").getFirst("Content-Type").startsWith("multipart/x-form-data-zip; boundary="));
	}

	@Test
	void checksInWithZstd() throws Exception {
		FcsClientCheckinOptions options = new FcsClientCheckinOptions();
		options.zstd = true;
		FcsClient.checkin("zs", checkinURL, new Source("e.txt", "compressed"), options);
		assertEquals("compressed", text(stored("zs/e.txt")));
		assertEquals("zstd", standIn.getLastHeaders("checkin").getFirst("Content-Encoding"));
		// The zstd body is expected to be sent chunked as well as zstd-encoded.
		assertEquals("chunked", standIn.getLastHeaders("checkin").getFirst("Transfer-Encoding"));
	}

	@Test
	void checkinChecksumsAreVerifiedByTheServer() throws Exception {
		Map<String, String> control = control(FcsClient.NETWORK_CHECKIN_CHECKSUM_CONTROL, "true");
		// The control map turns on the network checkin checksum, and the header check below
		// confirms that the setting reached the server.
		FcsClient.checkin("n", checkinURL, null, null, new Source("f.txt", "checked", "g.txt", "twice"), null, null, true, control);
		assertEquals("checked", text(stored("n/f.txt")));
		assertEquals("twice", text(stored("n/g.txt")));
		assertEquals("true", standIn.getLastHeaders("checkin").getFirst(FcsClient.NETWORK_CHECKIN_CHECKSUM_CONTROL));

		// the filter changes the bytes after the client has summed them
		control.put("instreamfilter", FcsClientTest.UpperCase.class.getName());
		FcsHttpResponseException e = assertThrows(FcsHttpResponseException.class,
				() -> FcsClient.checkin("n", checkinURL, null, null, new Source("h.txt", "altered"), null, null, true, control));
		// Status 1 and the message name the file and give both sums: received is the sum the
		// client sent for "altered", computed is the sum the server got from "ALTERED".
		assertEquals(1, e.getStatusCode());
		assertEquals("Network checksum error for h.txt: received " + FcsStore.md5(bytes("altered"), 0, 7) + ", computed "
				+ FcsStore.md5(bytes("ALTERED"), 0, 7), e.getErrorMessage());
	}

	@Test
	void checksOutServerZip() throws Exception {
		FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();
		// With ZIP the server sends one archive. The sink receives it under the first file's base
		// name plus .zip, flagged as zipped.
		options.zipFiles = ZipHandler.ZIP;
		Sink whole = new Sink();
		FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, whole, options);
		assertEquals(true, whole.zipped.get("a.zip"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(whole.files.get("a.zip").toByteArray()));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("a.txt", entry.getName());
		assertEquals("first file", text(zip.readAllBytes()));

		// unzipFiles makes the client open the archive itself. The sink then gets each file under
		// its own name, and the monitor sees both names in order.
		options.unzipFiles = true;
		Monitor monitor = new Monitor();
		options.monitor = monitor;
		Sink unzipped = new Sink();
		FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, unzipped, options);
		assertEquals("first file", unzipped.get("a.txt"));
		assertEquals("second file", unzipped.get("bé.txt"));
		assertEquals(List.of("a.txt", "bé.txt"), monitor.files);
	}

	@Test
	void checksOutWithZstd() throws Exception {
		FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();
		options.zipFiles = ZipHandler.ZSTD;
		Sink sink = new Sink();
		FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, sink, options);
		assertEquals("first file", sink.get("a.txt"));
		assertEquals("second file", sink.get("bé.txt"));
		// ZSTD is checked as an Accept-Encoding header on the checkout request.
		assertEquals("zstd", standIn.getLastHeaders("checkout").getFirst("Accept-Encoding"));
	}

	@Test
	void checkoutChecksumsAreVerifiedByTheClient() throws Exception {
		Map<String, String> control = control(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL, "true");
		Sink sink = new Sink();
		File log = new File(root, "activity.log");
		// The activity log path is read from this system property during checkout. It is cleared
		// in finally so that later tests do not log.
		System.setProperty(FcsClient.FCS_CLIENT_ACTIVITY, log.getPath());
		try {
			FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, null, null, sink, null, null, false, control);
		} finally {
			System.clearProperty(FcsClient.FCS_CLIENT_ACTIVITY);
		}
		assertEquals("first file", sink.get("a.txt"));
		assertEquals("second file", sink.get("bé.txt"));
		// the time spent reading the footers is part of the network wait, which the duration holds
		Matcher times = Pattern.compile("Duration=(\\d+) \\| DiskWait=\\d+ \\| NetWait=(\\d+)").matcher(Files.readString(log.toPath()));
		assertTrue(times.find());
		// Group 2 is NetWait and group 1 is Duration. The matched log line is passed as the
		// message, so a failure shows the numbers.
		assertTrue(Long.parseLong(times.group(2)) <= Long.parseLong(times.group(1)), times.group());

		control.put("instreamfilter", FcsClientTest.UpperCase.class.getName());
		// This time the client does the check. The mismatch arrives as a RuntimeException whose
		// message starts with the client's sum of the filtered bytes, "FIRST FILE".
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> FcsClient.checkout("o/a.txt", checkoutURL, null, null, new Sink(), null, null, false, control));
		assertTrue(e.getMessage().startsWith("Network Checksum Error, \n client checksum is " + FcsStore.md5(bytes("FIRST FILE"), 0, 10)), e.getMessage());
	}

	/** Hands out streams that check the database checksum given for each file. */
	static OutputStreamSource dbChecked(Map<String, String> checksums, Map<String, ByteArrayOutputStream> written) {
		// Each name gets an FcsCheckSumOutputStream over a reusable buffer, with that name's
		// expected sum; a name with no entry passes null. Any exception from the constructor is
		// rethrown as IOException, the checked type this lambda may throw.
		return (fileName, zipped) -> {
			try {
				return new FcsCheckSumOutputStream(written.computeIfAbsent(fileName, n -> new ByteArrayOutputStream()), checksums.get(fileName));
			} catch (Exception e) {
				throw new IOException(e);
			}
		};
	}

	@Test
	void databaseChecksumMismatchFailsOrWarns() throws Exception {
		Map<String, String> checksums = new HashMap<String, String>();
		// a.txt gets its true sum and bé.txt the sum of different text, so only bé.txt fails the
		// database check.
		checksums.put("a.txt", FcsStore.md5(bytes("first file"), 0, 10));
		checksums.put("bé.txt", FcsStore.md5(bytes("other file"), 0, 10));
		Map<String, ByteArrayOutputStream> written = new HashMap<String, ByteArrayOutputStream>();
		FcsClient.checkout("o/a.txt", checkoutURL, null, null, dbChecked(checksums, written), null);
		assertEquals("first file", written.get("a.txt").toString());

		// The failure reaches the caller as an IOException naming the file, with
		// FcsBadDBChecksumException as its cause. The same message comes from a multipart checkout
		// and from a zipped checkout that the client unzips.
		IOException e = assertThrows(IOException.class, () -> FcsClient.checkout("o/bé.txt", checkoutURL, null, null, dbChecked(checksums, written), null));
		assertEquals("Error in the checkout of bé.txt", e.getMessage());
		assertTrue(e.getCause() instanceof FcsBadDBChecksumException);
		IOException multipart = assertThrows(IOException.class, () -> FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, null, null, dbChecked(checksums, written), null));
		assertEquals("Error in the checkout of bé.txt", multipart.getMessage());
		FcsClientCheckoutOptions unzip = new FcsClientCheckoutOptions();
		unzip.zipFiles = ZipHandler.ZIP;
		unzip.unzipFiles = true;
		IOException unzipped = assertThrows(IOException.class, () -> FcsClient.checkout("o/bé.txt", checkoutURL, dbChecked(checksums, written), unzip));
		assertEquals("Error in the checkout of bé.txt", unzipped.getMessage());

		// WARNONLY turns the mismatch into a single monitor warning, and bé.txt is still written
		// in full. The network checksum is on as well, so both checks run in the same checkout.
		Map<String, String> control = control(FcsClient.DB_CHECKOUT_CHECKSUM_CONTROL_WARNONLY, "true");
		control.put(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL, "true");
		Monitor monitor = new Monitor();
		// Drops the buffers left by the runs above; computeIfAbsent would otherwise append to
		// them.
		written.clear();
		FcsClient.checkout("o/a.txt|o/bé.txt", checkoutURL, null, null, dbChecked(checksums, written), null, monitor, false, control);
		assertEquals("second file", written.get("bé.txt").toString());
		assertEquals(1, monitor.warnings.size());
		assertTrue(monitor.warnings.get(0).endsWith(" for file bé.txt"), monitor.warnings.get(0));
		assertEquals(List.of("a.txt", "bé.txt"), monitor.files);
	}

	@Test
	void checksOutRangesZippedOrChecksummed() throws Exception {
		// 3001 bytes cannot be split evenly over two or three channels. i * 31, truncated to a
		// byte, gives varying content instead of a constant fill.
		byte[] data = new byte[3001];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		// withContent swaps the empty text for the binary array.
		FcsClient.checkin("r", checkinURL, new Source("range.data.bin", "").withContent(data));
		// Range checkout takes a full URL with the ticket in the query. The ticket is URL-encoded
		// because it contains a slash.
		String ticket = standIn.getURL() + "/servlet/fcs/checkout?__fcs__jobTicket=" + URLEncoder.encode("r/range.data.bin", StandardCharsets.UTF_8);

		Sink zipped = new Sink();
		Channels two = new Channels(2);
		// The channel pieces are joined back into a single sink entry that must equal the original
		// bytes. This is the call made with true, and it is followed by the server-zip header
		// assertion.
		FcsClient.checkoutRange(ticket, null, zipped, "range.data.bin", null, null, data.length, two.out, two.in, 2, true, null);
		assertArrayEquals(data, zipped.files.get("range.data.bin").toByteArray());
		assertEquals("true", standIn.getLastHeaders("checkout").getFirst("__fcs_server_zip__"));

		Sink checked = new Sink();
		Monitor monitor = new Monitor();
		Map<String, String> control = control(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL, "true");
		Channels three = new Channels(3);
		FcsClient.checkoutRange(ticket, null, checked, "range.data.bin", null, monitor, data.length, three.out, three.in, 3, false, control);
		assertArrayEquals(data, checked.files.get("range.data.bin").toByteArray());
		assertEquals("true", standIn.getLastHeaders("checkout").getFirst(FcsClient.NETWORK_CHECKOUT_CHECKSUM_CONTROL));
		// The monitor's sum over all three channels must equal the file size, 3001. This depends
		// on updateStatus being synchronized.
		assertEquals(data.length, monitor.bytes);
	}
}
