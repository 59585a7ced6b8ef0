package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.client.fcs.http.FcsHttpResponseException;
import com.calnera.fcs.fcs.FcsStandInServer;
import com.calnera.fcs.fcs.FcsStandInServer.Challenge;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The retries of checkin, against stand-ins that challenge it; the Negotiate token is made by the
 * JDK's GSS code from the tickets of a real KDC.
 */
class FcsCheckinRetryTest {
	static final String REALM = "FCS.TEST";

	@TempDir
	static File dir;
	static SimpleKdcServer kdc;

	/**
	 * A free port is found by binding an ephemeral socket and closing it before the KDC takes the
	 * port. UDP is off, so clients use TCP.
	 */
	@BeforeAll
	static void startKdc() throws Exception {
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("localhost");
		try (ServerSocket socket = new ServerSocket(0)) {
			kdc.setKdcTcpPort(socket.getLocalPort());
		}
		kdc.setAllowUdp(false);
		kdc.init();
		kdc.start();
		File keytab = new File(dir, "client.keytab");
		// Exports both the client principal and the HTTP service principal for localhost into one
		// keytab.
		kdc.createAndExportPrincipals(keytab, "client", "HTTP/localhost");
		File jaas = new File(dir, "jaas.conf");
		Files.writeString(jaas.toPath(), "com.sun.security.jgss.initiate {\n  com.sun.security.auth.module.Krb5LoginModule required\n"
				+ "  useKeyTab=true keyTab=\"" + keytab + "\" principal=\"client@" + REALM + "\" storeKey=true doNotPrompt=true;\n};\n");
		// Both properties are JVM-wide, so stopKdc clears them. The krb5.conf path points into the
		// KDC's work directory.
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		System.setProperty("java.security.auth.login.config", jaas.getPath());
	}

	@AfterAll
	static void stopKdc() throws Exception {
		kdc.stop();
		System.clearProperty("java.security.krb5.conf");
		System.clearProperty("java.security.auth.login.config");
	}

	static FcsStandInServer standIn(String name, Challenge challenge, String location) throws Exception {
		return new FcsStandInServer(0, new File(dir, name), challenge, location);
	}

	static String checkinURL(FcsStandInServer standIn) {
		return standIn.getURL() + "/servlet/fcs/checkin";
	}

	@Test
	void answersANegotiateChallengeWithAKerberosToken() throws Exception {
		FcsStandInServer standIn = standIn("negotiate", Challenge.NEGOTIATE, null);
		try {
			String receipt = FcsClient.checkin("k", checkinURL(standIn), new FcsTestSupport.Source("a.txt", "secret"));
			assertTrue(receipt.endsWith(" 6 k/a.txt"), receipt);
			// There are two POSTs: the first is refused with the challenge, and the second repeats
			// the request with an Authorization header.
			assertEquals(2, standIn.getRequestCount("POST checkin"));
			String auth = standIn.getLastHeaders("checkin").getFirst("Authorization");
			assertTrue(auth.startsWith("Negotiate YI"), auth);
			// The client appends xml_answer=true to the checkin URL.
			assertEquals("/servlet/fcs/checkin?xml_answer=true", standIn.getLastRequestURI("checkin"));
		} finally {
			standIn.stop();
		}
	}

	@Test
	void followsARedirect() throws Exception {
		FcsStandInServer target = standIn("target", Challenge.NONE, null);
		FcsStandInServer moved = standIn("moved", Challenge.REDIRECT, checkinURL(target));
		try {
			String receipt = FcsClient.checkin("r", checkinURL(moved), new FcsTestSupport.Source("b.txt", "moved"));
			assertTrue(receipt.endsWith(" 5 r/b.txt"), receipt);
			// The redirected upload lands in the target's store as ticket/name, here r/b.txt.
			assertEquals("moved", Files.readString(new File(dir, "target/r/b.txt").toPath()));
			assertEquals(1, moved.getRequestCount("POST checkin"));
			assertEquals("/servlet/fcs/checkin?xml_answer=true", target.getLastRequestURI("checkin"));
		} finally {
			moved.stop();
			target.stop();
		}
	}

	@Test
	void retriesOnlyOnce() throws Exception {
		FcsStandInServer negotiate = standIn("again", Challenge.NEGOTIATE, null);
		FcsStandInServer moved = standIn("twice", Challenge.REDIRECT, checkinURL(negotiate));
		try {
			// The single retry is spent on the redirect, so the Negotiate challenge from the
			// second server ends the call with this wrapped 401.
			Exception e = assertThrows(Exception.class, () -> FcsClient.checkin("t", checkinURL(moved), new FcsTestSupport.Source("c.txt", "x")));
			assertEquals("Failure in second checkin attempt", e.getMessage());
			assertEquals(401, ((FcsHttpResponseException) e.getCause()).getResponseCode());
			assertEquals(1, negotiate.getRequestCount("POST checkin"));

			FcsHttpResponseException refused = assertThrows(FcsHttpResponseException.class,
					() -> FcsClient.checkin("t", checkinURL(negotiate), null, null, new FcsTestSupport.Source("c.txt", "x"), null, null, false));
			assertTrue(refused.isNegotiate());
			assertEquals(2, negotiate.getRequestCount("POST checkin"));
		} finally {
			moved.stop();
			negotiate.stop();
		}
	}
}
