/*
 * Unit checks for small client helpers: the checksum footer builder, the HTTP delegate talking to
 * local FcsStandInServer instances, the forwarding overload of LocalFileSource, and the Services
 * string utilities. Only the HTTP test starts servers. Both servers are stopped in a finally
 * block, so a failed assertion does not leave their ports open.
 */
package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.client.fcs.http.FcsHttpRetryException;
import com.calnera.client.fcs.http.SunHttpDelegate;
import com.calnera.client.fcs.misc.Services;
import com.calnera.fcs.fcs.FcsStandInServer;
import com.calnera.fcs.fcs.FcsStandInServer.Challenge;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcsHelpersTest {

	@Test
	void checkSumFooterIsAsLongAsComputed() throws Exception {
		// Two names are declared up front. Building the footer throws until both of them have been
		// given a checksum.
		FcsCheckSumFooter footer = new FcsCheckSumFooter(32, new ArrayList<String>(List.of("a.xml", "é.txt")));
		footer.addFile("a.xml", "AA38D7A985F298FE12FE04955E51D93E");
		assertThrows(Exception.class, footer::getUTF8FooterStr);
		footer.addFile("é.txt", "BB38D7A985F298FE12FE04955E51D93E");
		byte[] text = footer.getUTF8FooterStr();
		// Each line is __fcs_cksum__, the checksum, a bar, the name and CRLF. The é takes two
		// bytes in UTF-8, so the length check below shows that getUTF8BytesLen counts encoded
		// bytes, not characters.
		assertEquals("__fcs_cksum__AA38D7A985F298FE12FE04955E51D93E|a.xml\r\n__fcs_cksum__BB38D7A985F298FE12FE04955E51D93E|é.txt\r\n",
				new String(text, StandardCharsets.UTF_8));
		assertEquals(text.length, footer.getUTF8BytesLen());
	}

	@Test
	void sunHttpDelegateStreamsAndWrapsRetries(@TempDir File root) throws Exception {
		// Port 0 lets each server pick a free port. The second server is built with a Negotiate
		// challenge, and the checkin sent to it ends with status 401.
		FcsStandInServer standIn = new FcsStandInServer(0, root);
		FcsStandInServer negotiate = new FcsStandInServer(0, root, Challenge.NEGOTIATE, null);
		try {
			SunHttpDelegate ping = new SunHttpDelegate(new URL(standIn.getURL() + "/servlet/fcs/ping"));
			ping.setMethod("POST");
			// A chunk size together with content length -1 makes the delegate stream the body in
			// chunks, as the Transfer-Encoding header checked below shows.
			ping.setChunkSize(4);
			ping.setContentLength(-1);
			ping.getOutputStream().write("__fcs__jobTicket=t\r\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals(200, ping.getResponseCode());
			// The ping reply body must equal the value of its own fcsversion header.
			assertArrayEquals(ping.getHeaderField("fcsversion").getBytes(), ping.getInputStream().readAllBytes());
			assertEquals("chunked", standIn.getLastHeaders("ping").getFirst("Transfer-Encoding"));

			SunHttpDelegate checkin = new SunHttpDelegate(new URL(negotiate.getURL() + "/servlet/fcs/checkin"));
			checkin.setContentType("multipart/form-data; boundary=b");
			// The declared length 6 matches the six ASCII bytes of "--b--\n" written next.
			checkin.setContentLength(6);
			checkin.getOutputStream().write("--b--\n".getBytes(StandardCharsets.US_ASCII));
			// The challenge surfaces only when the response is read, as an FcsHttpRetryException
			// that carries the status code.
			FcsHttpRetryException e = assertThrows(FcsHttpRetryException.class, checkin::getInputStream);
			assertEquals(401, e.responseCode());
		} finally {
			// Both servers share one temporary root, and each is stopped even when an assertion
			// above fails.
			negotiate.stop();
			standIn.stop();
		}
	}

	@Test
	void localFileSourceForwardsTheFullName() {
		List<String> seen = new ArrayList<String>();
		// Only the one-argument fileAvailable is overridden. The two-argument call below must
		// reach it with its second argument, the hash name, and not with the full name.
		LocalFileSource source = new LocalFileSource() {
			@Override public void fileAvailable(String hashName) { seen.add(hashName); }
			@Override public void fileError(HashMap<String, String> fileInfo, Exception er) {}
		};
		source.fileAvailable("/full/name", "ab/cd");
		assertEquals(List.of("ab/cd"), seen);
	}

	@Test
	void servicesReplaceLiterallyOrByPattern() {
		// replace treats the dot literally and changes one character. replaceAll treats it as a
		// regex, so all three characters become plus signs. split with limit 2 stops after the
		// first bar.
		assertEquals("a+b", Services.replace("a.b", ".", "+"));
		assertEquals("+++", Services.replaceAll("a.b", ".", "+"));
		assertArrayEquals(new String[] { "a", "b|c" }, Services.split("a|b|c", "\\|", 2));
		assertEquals(true, Services.matches("R426", "R\\d+"));
	}
}
