package com.calnera.client.fcs.streamer;

import com.calnera.client.fcs.InputStreamSource_3;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class acts as a replacement for a file system directory full of files. It presents only the
 * requested data and does not read the packages from the filesystem.
 * !!!!!!!!!!!!!!!!!!!!!!!!
 * !!!!!!!!!NOTE!!!!!!!!!!
 * !!!!!!!!!!!!!!!!!!!!!!!!
 * !!!!!! In fact no files are read. The files are provided virtually !!!!!!!!!
 */
public class VirtualFCSProbeInputStreamSource implements InputStreamSource_3{
    private int _fileCount;
    private long _fileSize;
    private String _fileName = null;
    private String _fileFormat = null;
    private int _fileindex;

    public VirtualFCSProbeInputStreamSource (String pFileName, String pFileFormat, long pFileSize, int pFileCount){
        _fileCount = pFileCount;
        _fileName = pFileName;
        _fileFormat = pFileFormat;
        _fileSize = pFileSize;
        _fileindex = 0;
        reset();
    }

    public VirtualFCSProbeInputStreamSource (String pFileName, String pFileFormat, long pFileSize) {
        // Defaults to a single virtual file.
        this(pFileName, pFileFormat, pFileSize, 1);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream of _fileSize bytes whatever the current index, so every
        // virtual file has the same name, format and size.
        return new VirtualFCSProbeInputStream(_fileSize);
    }

    @Override
    public String getFileName() {
        return _fileName;
    }

    @Override
    public boolean hasNext() {
        // A file count of zero or less yields no files.
        return _fileindex < _fileCount;
    }

    @Override
    public long getFileSize() {
        return _fileSize;
    }

    @Override
    public String getFormat() {
        return _fileFormat;
    }

    @Override
    public void next() {
        _fileindex++;
    }

    @Override
    public void reset() {
        _fileindex = 0;
    }

    @Override
    public String getCorelationID() {
        // The current index in decimal, "0" for the first file. It changes only through next() and
        // reset().
        return Integer.toString(_fileindex);
    }
}
