package com.calnera.client.fcs.streamer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class measures the time spent to fill an inputstream such as a socket.
 * Times are added up (in ns) and can later be accessed by call @getReadWait().
 */
public class ProbeClientInputStream extends FilterInputStream {
    private long readwait = 0;
    private long readsize = 0;

    // wraps the given stream, starting with pReadWait as the accumulated wait time
    public ProbeClientInputStream(InputStream pInputStream, long pReadWait) {
        super(pInputStream);
        // Seeding the wait lets one total span several wrapped streams. readsize always starts at
        // zero.
        readwait = pReadWait;
    }

    @Override
    public int read() throws IOException {
        long _start = System.nanoTime();
        // super reads go straight to the wrapped stream, never back into these overrides, so no
        // byte or nanosecond is counted twice.
        int _read = super.read();
        readwait += (System.nanoTime() - _start);
        if (_read != -1) readsize += 1;
        return _read;
    }

    @Override
    public int read(byte[] pBuffer) throws IOException {
        return read(pBuffer, 0, pBuffer.length);
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pBufferLen) throws IOException {
        long _start = System.nanoTime();
        int _read = super.read(pBuffer, pOffset, pBufferLen);
        readwait += (System.nanoTime() - _start);

        // -1 means EOF reached. This shall not be added to the total read len.
        if (_read != -1) {
            readsize = readsize + _read;
        }
        return _read;
    }

    /**
     * Get the time spent to feel the socket inputstream.
     *
     * @return Time that has been spent to fill the stream, given in nanoseconds.
     */
    public long getReadWait() {
        return readwait;
    }

    public long getReadSize() {
        return readsize;
    }

    @Override
    public void close() throws IOException {
        // Time spent closing also counts as read wait.
        long _start = System.nanoTime();
        super.close();
        readwait += (System.nanoTime() - _start);
    }
}
