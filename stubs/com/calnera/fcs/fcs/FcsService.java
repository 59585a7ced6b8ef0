/*
 * STAND-IN, not the FCS server: the in-process service that FcsClient reaches by reflection when
 * its URL starts with "local". It keeps its files in the folder named by the system property
 * fcs.standin.root, through the same storage logic as the stand-in's HTTP front.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.InputStreamSource_3;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.client.fcs.OutputStreamSource_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

public class FcsService {
	public static final String ROOT_PROPERTY = "fcs.standin.root";

	private static FcsStore store() {
		return new FcsStore(new File(System.getProperty(ROOT_PROPERTY, "fcs-store")));
	}

	public static String checkin(String ticket, InputStreamSource_2 src) throws IOException {
		FcsStore store = store();
		StringBuilder receipt = new StringBuilder();
		for (; src.hasNext(); src.next()) {
			String corelationId = src instanceof InputStreamSource_3 ? ((InputStreamSource_3) src).getCorelationID() : null;
			try (InputStream in = src.getInputStream()) {
				receipt.append(receipt.length() == 0 ? "" : "\n").append(store.receiptLine(store.store(ticket, src.getFileName(), in, corelationId)));
			}
		}
		return receipt.toString();
	}

	public static void checkout(String ticket, OutputStreamSource out) throws IOException {
		FcsStore store = store();
		for (File file : store.files(ticket)) {
			String corelationId = store.corelationId(file);
			try (OutputStream os = corelationId != null && out instanceof OutputStreamSource_2
					? ((OutputStreamSource_2) out).getNextCorelatedOutputStream(corelationId)
					: out.getNextOutputStream(file.getName(), false)) {
				Files.copy(file.toPath(), os);
			}
		}
	}

	public static String sendTicket(String action, String ticket) throws IOException {
		return sendTicket(action, ticket, new HashMap<String, String>());
	}

	public static String sendTicket(String action, String ticket, HashMap<String, String> args) throws IOException {
		return store().sendTicket(action, ticket, args, null);
	}
}
