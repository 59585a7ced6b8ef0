/*
 * Wraps an output stream and adds up, in nanoseconds, the time spent inside the wrapped stream's
 * write and close calls, along with the count of bytes handed to write; the getters return these
 * totals.
 */
package com.calnera.client.fcs.streamer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProbeClientOutputStream extends FilterOutputStream {
    private long writewait = 0;
    private long writesize = 0;
    public ProbeClientOutputStream(OutputStream pOutputStream) {
        super(pOutputStream);
    }

    @Override
    public void write(int pB) throws IOException {
        long _start = System.nanoTime();
        // Calls the wrapped stream directly, so the timed span covers only its work.
        out.write(pB);
        writewait += (System.nanoTime() - _start);
        writesize += 1;
    }

    @Override
    public void write(byte[] pBuffer) throws IOException {
        write(pBuffer, 0, pBuffer.length);
    }

    @Override
    public void write(byte[] pBuffer, int pOffset, int pBufferLen) throws IOException {
        long _start = System.nanoTime();
        out.write(pBuffer, pOffset, pBufferLen);
        writewait += (System.nanoTime() - _start);
        // Counts the requested length; e.g. writing 5 bytes from offset 2 adds 5.
        writesize += pBufferLen;
    }

    public long getWriteWait() { return writewait; }

    public long getWriteSize() { return writesize; }

    @Override
    public void close() throws IOException {
        long _start = System.nanoTime();
        out.close();
        writewait += (System.nanoTime() - _start);
    }
}
