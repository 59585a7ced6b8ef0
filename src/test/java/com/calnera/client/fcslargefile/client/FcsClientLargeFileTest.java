/*
 * Tests large-file checkin and checkout through a staging folder shared by the client and the
 * local server. It also tests the fallback to ordinary checkin and checkout when staging is
 * missing, unreachable or unusable. setUp writes a random 5000-byte a.bin and a 3-byte b.bin into
 * src, and each test uses its own store name. After every test the staging folder must be empty
 * again, so each operation must remove what it staged. Fallbacks are detected by counting POST
 * requests per action on the server and by reading the static _ODTProbe flags of
 * FcsClientLargeFile.
 */
package com.calnera.client.fcslargefile.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor2;
import com.calnera.fcs.fcs.FcsService;
import com.calnera.fcs.fcs.FcsStandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcsClientLargeFileTest {
	/**
	 * Filled in setUp from Random(3), so the content is the same on every run.
	 */
	static final byte[] A = new byte[5000];
	static final byte[] B = "bee".getBytes(StandardCharsets.UTF_8);
	/**
	 * Static, so the folders made in setUp outlive each per-test instance.
	 */
	@TempDir
	static File tmp;
	static File root;
	static File src;
	static File staging;
	static FcsStandInServer standIn;
	static String checkinURL;
	static String checkoutURL;
	static String mcsURL;

	@BeforeAll
	static void setUp() throws IOException {
		new Random(3).nextBytes(A);
		root = folder("store");
		src = folder("src");
		staging = folder("staging");
		Files.write(new File(src, "a.bin").toPath(), A);
		Files.write(new File(src, "b.bin").toPath(), B);
		standIn = new FcsStandInServer(0, root);
		mcsURL = standIn.getURL();
		checkinURL = mcsURL + "/servlet/fcs/checkin";
		checkoutURL = mcsURL + "/servlet/fcs/checkout";
	}

	/**
	 * The result of mkdirs is ignored, so asking twice for the same name is harmless.
	 */
	static File folder(String name) {
		File folder = new File(tmp, name);
		folder.mkdirs();
		return folder;
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@AfterEach
	void stagingIsCleaned() {
		// Enforces that every large-file operation, including failed and fallback ones, leaves
		// nothing in staging.
		assertEquals(0, staging.list().length);
	}

	static Vector<FcsLFFileInfo> files(String... names) {
		Vector<FcsLFFileInfo> files = new Vector<FcsLFFileInfo>();
		for (String name : names)
			files.add(new FcsLFFileInfo(name, "generic"));
		return files;
	}

	static FcsLFStagingInfo sharedStaging() {
		// No second path is given; these tests expect the server to reach staging under this same
		// path.
		return new FcsLFStagingInfo(staging.getPath(), null);
	}

	/** Staging that the server does not see. */
	static FcsLFStagingInfo unreachableStaging() {
		return new FcsLFStagingInfo(staging.getPath(), "/nonexistent-server-staging");
	}

	static File stored(String storeAndName) {
		return new File(root, storeAndName);
	}

	static void assertStored(File dir) throws IOException {
		assertArrayEquals(A, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		assertArrayEquals(B, Files.readAllBytes(new File(dir, "b.bin").toPath()));
	}

	@Test
	void checksInThroughStagingLinkedReadOnlyCopiedReadWrite() throws Exception {
		// RO checkin links the source into the store, so the stored a.bin is the same file as the
		// source. The reply ends with b.bin's size 3 and its store/name.
		String reply = FcsClientLargeFile.checkinLargeFileRO("ro", checkinURL, null, null, src.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
		assertStored(stored("ro"));
		assertTrue(reply.endsWith(" 3 ro/b.bin"), reply);
		assertEquals("link", standIn.getLastArgs("checkinLF").get("__lffcs__ciType"));
		assertTrue(Files.isSameFile(new File(src, "a.bin").toPath(), stored("ro/a.bin").toPath()));

		// RW checkin copies instead, so the stored file has equal bytes but is a separate file.
		FcsClientLargeFile.checkinLargeFileRW("rw", checkinURL, null, null, src.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
		assertStored(stored("rw"));
		assertEquals("copy", standIn.getLastArgs("checkinLF").get("__lffcs__ciType"));
		assertFalse(Files.isSameFile(new File(src, "a.bin").toPath(), stored("rw/a.bin").toPath()));
		assertTrue(FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK);
	}

	@Test
	void checkinFallsBackToClassicalCheckin() throws Exception {
		// Counts are taken before and compared after, because the server and its counters are
		// shared across the tests in this class.
		int checkins = standIn.getRequestCount("POST checkin");
		int staged = standIn.getRequestCount("POST checkinLF");
		// The three calls fall back for different reasons: no key, no staging info, and staging
		// the server cannot see. Only one of them reaches checkinLF, but all three end in a plain
		// checkin.
		FcsClientLargeFile.checkinLargeFileRW("f1", checkinURL, null, null, src.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, null);
		FcsClientLargeFile.checkinLargeFileRW("f2", checkinURL, null, null, src.getPath(), files("a.bin", "b.bin"), null, mcsURL, null, "key");
		FcsClientLargeFile.checkinLargeFileRO("f3", checkinURL, null, null, src.getPath(), files("a.bin", "b.bin"), unreachableStaging(), mcsURL, null, "key");
		for (String store : new String[] { "f1", "f2", "f3" })
			assertStored(stored(store));
		assertEquals(checkins + 3, standIn.getRequestCount("POST checkin"));
		assertEquals(staged + 1, standIn.getRequestCount("POST checkinLF"));
		// The flag reflects the last operation, a fallback, so it is false.
		assertFalse(FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK);
	}

	@Test
	void checksOutThroughStagingLinkedReadOnlyCopiedReadWrite() throws Exception {
		// A plain checkin from the source folder gives the checkouts below something to stage.
		FcsClient.checkin("co", checkinURL, new FcsLFInputStreamSource(src.getPath(), files("a.bin", "b.bin")));
		File ro = folder("ro");
		FcsClientLargeFile.checkoutLargeFileRO("co/a.bin|co/b.bin", checkoutURL, null, null, ro.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
		assertStored(ro);
		assertTrue(Files.isSameFile(stored("co/a.bin").toPath(), new File(ro, "a.bin").toPath()));
		assertEquals("link", standIn.getLastArgs("checkoutLF").get("__lffcs__coType"));

		// without names, they come from the server's answer
		File rw = folder("rw");
		// RW checkout copies rather than links, so the output file is separate from the stored
		// one.
		FcsClientLargeFile.checkoutLargeFileRW("co/a.bin|co/b.bin", checkoutURL, null, null, rw.getPath(), files(null, null), sharedStaging(), mcsURL, null, "key");
		assertStored(rw);
		assertFalse(Files.isSameFile(stored("co/a.bin").toPath(), new File(rw, "a.bin").toPath()));
		assertTrue(FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK);
	}

	@Test
	void checkoutFallsBackToClassicalCheckout() throws Exception {
		FcsClient.checkin("cf", checkinURL, new FcsLFInputStreamSource(src.getPath(), files("a.bin", "b.bin")));
		File ro = folder("fallback");
		int checkouts = standIn.getRequestCount("POST checkout");
		// The target names x.bin and y.bin differ from the stored names, and the fallback writes
		// the files under the given names.
		FcsClientLargeFile.checkoutLargeFileRO("cf/a.bin|cf/b.bin", checkoutURL, null, null, ro.getPath(), files("x.bin", "y.bin"), unreachableStaging(), mcsURL, null, "key");
		assertEquals(checkouts + 1, standIn.getRequestCount("POST checkout"));
		assertArrayEquals(A, Files.readAllBytes(new File(ro, "x.bin").toPath()));
		assertArrayEquals(B, Files.readAllBytes(new File(ro, "y.bin").toPath()));
		// After the fallback, a read-only checkout leaves the files without owner write
		// permission. This check needs a POSIX file system.
		assertFalse(Files.getPosixFilePermissions(new File(ro, "x.bin").toPath()).contains(PosixFilePermission.OWNER_WRITE));
		// This fallback clears the pre-operation flag, not only the operation flag.
		assertFalse(FcsClientLargeFile._ODTProbe_IsFCSLFPreOperationOK);

		// the server stages the files, but they can be neither linked nor moved into a missing folder
		File absent = new File(tmp, "absent");
		// The target folder does not exist yet. The files still arrive, through a second plain
		// checkout, as the request count shows.
		FcsClientLargeFile.checkoutLargeFileRO("cf/a.bin|cf/b.bin", checkoutURL, null, null, absent.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
		assertStored(absent);
		assertEquals(checkouts + 2, standIn.getRequestCount("POST checkout"));
	}

	@Test
	void rejectsBadArguments() {
		String target = staging.getPath();
		// Each invalid argument is rejected with a message naming it: a URL for another action, an
		// empty ticket, an empty file list, and a checkout URL given to checkin.
		Exception url = assertThrows(Exception.class, () -> FcsClientLargeFile.checkoutLargeFileRW("t", mcsURL + "/servlet/fcs/ping", null, null, target, files("a"), sharedStaging(), mcsURL, null, "key"));
		assertEquals("checkoutLargeFile: invalid arg fcsURL: " + mcsURL + "/servlet/fcs/ping", url.getMessage());
		Exception ticket = assertThrows(Exception.class, () -> FcsClientLargeFile.checkoutLargeFileRO("", checkoutURL, null, null, target, files("a"), sharedStaging(), mcsURL, null, "key"));
		assertEquals("checkoutLargeFile: invalid arg ticketStr: ", ticket.getMessage());
		Exception list = assertThrows(Exception.class, () -> FcsClientLargeFile.checkoutLargeFileRO("t", checkoutURL, null, null, target, files(), sharedStaging(), mcsURL, null, "key"));
		assertEquals("checkoutLargeFile: invalid arg fcsLFFileInfoColl.", list.getMessage());
		Exception checkinURL = assertThrows(Exception.class, () -> FcsClientLargeFile.checkinLargeFileRO("t", checkoutURL, null, null, src.getPath(), files("a.bin"), sharedStaging(), mcsURL, null, "key"));
		assertEquals("checkinLargeFile: invalid arg fcsURL: " + checkoutURL, checkinURL.getMessage());
	}

	@Test
	void localModeStagesThroughTheService() throws Exception {
		File localRoot = folder("local");
		// When the URL argument is "local", FcsService takes its store root from this property. It
		// is cleared in finally so other tests are unaffected.
		System.setProperty(FcsService.ROOT_PROPERTY, localRoot.getPath());
		try {
			FcsClientLargeFile.checkinLargeFileRW("l", "local", null, null, src.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
			assertStored(new File(localRoot, "l"));
			File out = folder("local-out");
			FcsClientLargeFile.checkoutLargeFileRW("l/a.bin|l/b.bin", "local", null, null, out.getPath(), files("a.bin", "b.bin"), sharedStaging(), mcsURL, null, "key");
			assertStored(out);
			assertTrue(FcsClientLargeFile._ODTProbe_IsFCSLFOperationOK);
		} finally {
			System.clearProperty(FcsService.ROOT_PROPERTY);
		}
	}

	@Test
	void sendTicketReportsTheServersProgress() throws Exception {
		// A file is staged by hand so that sendTicket can be driven with raw checkinLF arguments.
		// Per-file keys are numbered from _0 up to __lffcs__stageFileNumber minus one.
		File dir = new File(staging, "manual");
		dir.mkdir();
		Files.write(new File(dir, "staged").toPath(), A);
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("__lffcs__stageFileNumber", "1");
		args.put("__lffcs__stageDir_0", dir.getPath());
		args.put("__lffcs__stageFilename_0", "staged");
		args.put("__lffcs__stageOriginalFilename_0", "p.bin");
		// Index 0 sums the bytes passed to updateStatus and index 1 counts endFile calls. An array
		// lets the anonymous class change both.
		long[] progress = new long[2];
		StatusMonitor2 monitor = new StatusMonitor2() {
			@Override public void start(long totalBytes, int nbFiles) {}
			@Override public void startFile(String fileName, long fileSize) {}
			@Override public void endFile() { progress[1]++; }
			@Override public void updateStatus(int count) { progress[0] += count; }
			@Override public void end() {}
			@Override public void debug(String message) {}
			@Override public void info(String message) {}
			@Override public void warn(String message) {}
		};
		try {
			String reply = FcsClient.sendTicket(FcsClientLargeFile.CHECKIN_LF_ACTION, "p", mcsURL + "/servlet/fcs/checkinLF", null, args, null, monitor);
			// The reply ends with the size and the store/name, where the name comes from
			// stageOriginalFilename.
			assertTrue(reply.endsWith(" 5000 p/p.bin"), reply);
			assertEquals(5000, progress[0]);
			assertEquals(1, progress[1]);
			// Pointing at a staged name that does not exist makes the server answer CK_RESPONSE_KO
			// instead of the call throwing.
			args.put("__lffcs__stageFilename_0", "missing");
			assertEquals(FcsClientLargeFile.CK_RESPONSE_KO, FcsClient.sendTicket(FcsClientLargeFile.CHECKIN_LF_ACTION, "p", mcsURL + "/servlet/fcs/checkinLF", null, args, null));
		} finally {
			// The manual folder is removed here because stagingIsCleaned runs after each test and
			// requires staging to be empty.
			Files.delete(new File(dir, "staged").toPath());
			Files.delete(dir.toPath());
		}
	}
}
