package com.calnera.client.fcs.example;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.InputStreamSource_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Checks two files in to an FCS server and out again, and prints the receipt and what came back.
 * Argument: the server URL, http://localhost:8080 by default.
 */
public class FcsClientExample {

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://localhost:8080";
		String[] names = { "hello.txt", "world.txt" };
		String[] contents = { "Hello from the FCS client", "and the second file" };

		InputStreamSource_2 source = new InputStreamSource_2() {
			int pos;
			public InputStream getInputStream() { return new ByteArrayInputStream(contents[pos].getBytes(StandardCharsets.UTF_8)); }
			public String getFileName() { return names[pos]; }
			public boolean hasNext() { return pos < names.length; }
			public String getFormat() { return "generic"; }
			public long getFileSize() { return contents[pos].getBytes(StandardCharsets.UTF_8).length; }
			public void next() { pos++; }
			public void reset() { pos = 0; }
		};
		String receipt = FcsClient.checkin("example", server + "/servlet/fcs/checkin", source);
		System.out.println("Receipt:\n" + receipt);

		// each receipt line ends with the stored file's store/name, which a checkout ticket lists
		StringJoiner ticket = new StringJoiner("|");
		for (String line : receipt.split("\n"))
			ticket.add(line.substring(line.lastIndexOf(' ') + 1));
		FcsClient.checkout(ticket.toString(), server + "/servlet/fcs/checkout", null, null, (fileName, zipped) -> new ByteArrayOutputStream() {
			@Override
			public void close() {
				System.out.println("Checked out " + fileName + ": " + toString(StandardCharsets.UTF_8));
			}
		}, null);
	}
}
