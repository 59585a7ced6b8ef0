package com.calnera.client.fcs;

import java.util.Base64;

/**
 * Base64, as in MIME: the encoded text is one line; decoding ignores line breaks.
 */
public final class Mime64 {

	private Mime64() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
