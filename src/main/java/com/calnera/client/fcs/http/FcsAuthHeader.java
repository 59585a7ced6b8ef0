package com.calnera.client.fcs.http;

import com.calnera.client.fcs.FcsClient;

import java.util.List;

/**
 * Reads the challenges of a WWW-Authenticate or Proxy-Authenticate header.
 */
public final class FcsAuthHeader {

	private FcsAuthHeader() {
	}

	/**
	 * The scheme the server asks for: Negotiate when one of the challenges offers it, since it is
	 * the one the client can answer, else the scheme of the first challenge; null when there is
	 * none.
	 */
	public static String getScheme(List<String> challenges) {
		String scheme = null;
		for (String challenge : challenges) {
			String name = challenge.trim().split("[ ,]", 2)[0];
			if (name.equalsIgnoreCase(FcsClient.HTTP_AUTH_NEGOTIATE))
				return name;
			if (scheme == null && !name.isEmpty())
				scheme = name;
		}
		return scheme;
	}
}
