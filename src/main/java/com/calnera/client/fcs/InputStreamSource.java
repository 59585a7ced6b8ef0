package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * FCS client source of input streams. This is needed when we have a variable
 * number of input streams.
 * 
 */
@Deprecated
public interface InputStreamSource {
    /**
     * get the next input stream
     * 
     * @return input stream or null if no more are available
     */
    public InputStream getNextInputStream() throws IOException;

    /**
     * Returns the next file name. The InputSteam SHOULD have the associated size
     * available to avoid buffering the entire InputStream into memory. The file
     * name should be fully qualified when possible as some adaptors require an
     * input stream to be passed around together with fully qualified paths. The
     * adaptor itself can strip paths when it needs to do so.
     * 
     * @return next file name
     */
    public String getNextFileName();

    /**
     * Returns the file name for a specific source.
     * 
     * @param index
     *          index of stream
     * @return file name for this source
     */
	public String getFileName(int index);
    /**
     * does this input stream source have more input streams available?
     * 
     * @return false if no more input streams can be obtained.
     */
    public boolean hasNext();
    
    /**
     * retrieve total number of bytes that we expect to get from all files
     * We must return the sum for all files if the number of files is indicated to be -1
     * @return total bytes expected to be read from all files
     */
    public long getTotalFileBytes();
    
    /**
     * retrieve total number of files that we expect to get
     * @return total number of files expected to be read from (-1 if unknown)
     */
    public int getNumberOfFiles();
    
    /**
     * retrieve the total file size of the data that is 
     * what is returned by the next input stream
     * 
     * @return file size or -1 if it cannot be determined.
     */
    public long getCurrentFileSize();
}
