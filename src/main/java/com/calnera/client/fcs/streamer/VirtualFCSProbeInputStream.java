/*
 * Generates a stream of a fixed number of bytes without reading any file: each read fills the
 * caller's buffer with a chunk that starts with 's', ends with 'e' and holds 'a' between, until
 * the total is delivered, after which reads return -1.
 */
package com.calnera.client.fcs.streamer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class delivers a virtual stream of the given number of bytes instead of reading a real file.
 * The content is generated (given as simple s,aa....e).
 */
public class VirtualFCSProbeInputStream extends InputStream {

    boolean _start = false;
    private final long _bytesToDeliver;
    private long _deliveredBytes = 0;
    private byte[] fillBuffer = null;

    public VirtualFCSProbeInputStream(long pBytesToDeliver) {
        _bytesToDeliver = pBytesToDeliver;
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        if (read(buffer, 0, 1) < 0) {
            return -1;
        }
        // The generated bytes are ASCII letters, so this signed byte is never negative.
        return buffer[0];
    }

    @Override
    public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException {
        if (pLength == 0) {
            return 0;
        }
        long _remainder = _bytesToDeliver - _deliveredBytes;
        if (_remainder <= 0) {
            return -1;
        }
        int _length = pLength;
        if (_length > _remainder) {
            _length = (int)_remainder ;
        }
        // The chunk is rebuilt only when its size changes; e.g. 10 bytes read in steps of 4 give
        // "saae", the same "saae" reused, then "se".
        if (fillBuffer == null || fillBuffer.length != _length){
            fillBuffer = new byte[_length];
            fillBuffer[0] = 's';
            if (fillBuffer.length > 1) {
                fillBuffer[_length -1] = 'e';
            }
            if (fillBuffer.length > 2) {
                Arrays.fill(fillBuffer, 1, fillBuffer.length - 1, (byte) 'a');
            }
        }
        System.arraycopy(fillBuffer, 0, pBuffer, pOffset, _length);

        _deliveredBytes += fillBuffer.length;
        return fillBuffer.length;
    }
}
