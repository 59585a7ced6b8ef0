package com.calnera.client.fcs.http;

import java.io.IOException;

/**
 * Thrown when the checksum of a file read or written differs from the one the database holds.
 */
public class FcsBadDBChecksumException extends IOException {
	private static final long serialVersionUID = 1L;

	public FcsBadDBChecksumException(String message) {
		super(message);
	}
}
