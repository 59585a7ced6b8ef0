/*
 * Reads '\n'-terminated lines byte by byte from a stream, decodes each with the given charset and
 * trims it, which also drops a trailing '\r'.
 */
package com.calnera.client.fcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

final class LineBufReader {

	public LineBufReader(InputStream inputStream, Charset encoding) {
		if (inputStream == null)
			throw new RuntimeException("InputStream is null");
		_in = inputStream;
		_chSet = encoding;
	}

	public String readLine() throws IOException {
		int ch = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while ((ch = _in.read()) >= 0) {
			if (ch == '\n' )
			{
				break;
			}

			baos.write(ch);

		}
	   // Only end of stream with no bytes read throws; a bare "\n" gives "" and a final line
	   // without a newline is still returned.
	   if (ch<0 && baos.size()==0) throw new IOException("Unexpected End of Stream");
       return new String(baos.toByteArray(),_chSet).trim();
	}

	private InputStream _in = null;
	private Charset    _chSet=null;
}
