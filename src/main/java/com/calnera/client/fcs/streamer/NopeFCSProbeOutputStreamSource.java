package com.calnera.client.fcs.streamer;

import com.calnera.client.fcs.OutputStreamSource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is a dummy replacement for the usual OutputStreamSourece. It provides a NOPE outputstream so that we
 * can measure the pure transport without spending to much time on writing to disk
 * the received stream. !!! The received files are lost and are NOT written to disk at all !!!
 *
 */
public class NopeFCSProbeOutputStreamSource implements OutputStreamSource {

    /**
     * Every call returns a new stream that discards all bytes. The file name and zip flag are
     * ignored, so nothing reaches disk.
     */
    @Override
    public OutputStream getNextOutputStream (final String pFileName, final boolean pIsZipEntry)
        throws IOException {
        return new OutputStream() {

            @Override
            public void write(int pB) throws IOException {
            }

            // Overridden so array writes skip OutputStream's default per-byte loop.
            @Override
            public void write(byte[] pBuffer, int pOffset, int pBufferLen) throws IOException {
            }
        };
    }
}
