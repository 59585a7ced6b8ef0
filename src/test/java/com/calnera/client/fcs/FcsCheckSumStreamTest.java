/*
 * Unit tests for the checksum-verifying streams. Each stream digests the bytes passing through it
 * and, when closed, compares the result with an expected value prefixed with "{MD5}".
 */
package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FcsCheckSumStreamTest {
	private static final byte[] DATA = "abc".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Expected digest of DATA, in the same prefixed form that getDigestInHEX returns.
	 */
	private static final String MD5 = "{MD5}900150983cd24fb0d6963f7d28e17f72";

	@Test
	void outputStreamChecksDBChecksumOnClose() throws Exception {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		FcsCheckSumOutputStream right = new FcsCheckSumOutputStream(target, MD5);
		right.write(DATA);
		right.close();
		assertEquals(MD5, right.getDigestInHEX());

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		FcsCheckSumOutputStream wrong = new FcsCheckSumOutputStream(written, "{MD5}00000000000000000000000000000000");
		wrong.write(DATA, 0, DATA.length);
		// A mismatch surfaces only at close, after the bytes have already reached the target
		// stream, as the next assertion shows.
		FcsBadDBChecksumException e = assertThrows(FcsBadDBChecksumException.class, wrong::close);
		assertEquals("Checksums comparaison failed, DB checksum is {MD5}00000000000000000000000000000000, runtime checksum is " + MD5, e.getMessage());
		assertArrayEquals(DATA, written.toByteArray());
	}

	@Test
	void inputStreamDigestsWhatIsRead() throws Exception {
		FcsCheckSumInputStream in = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), MD5);
		assertEquals('a', in.read());
		// The digest must cover both the single read and the remaining bytes copied by transport.
		FcsClient.transport(null, in, new ByteArrayOutputStream());
		in.close();
		assertEquals(MD5, in.getDigestInHEX());
		assertEquals(FcsCheckSumInputStream.DEFAULT_CHECKSUM_LEN, in.getDigestInHEX().length());

		FcsCheckSumInputStream skipped = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), MD5);
		assertEquals(2, skipped.skip(2));
		assertEquals('c', skipped.read());
		// Close does not throw here, so the two skipped bytes count toward the digest too.
		skipped.close();

		// Upper-casing only changes the hex part of the expected value, yet close fails, so the
		// comparison is case-sensitive.
		FcsCheckSumInputStream wrong = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), MD5.toUpperCase());
		FcsClient.transport(null, wrong, new ByteArrayOutputStream());
		assertThrows(FcsBadDBChecksumException.class, wrong::close);
	}
}
