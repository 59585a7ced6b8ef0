package com.calnera.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStreamSource that is asked by correlation id for the files that come back with one.
 */
public interface OutputStreamSource_2 extends OutputStreamSource {

	public OutputStream getNextCorelatedOutputStream(String corelationId) throws IOException;
}
