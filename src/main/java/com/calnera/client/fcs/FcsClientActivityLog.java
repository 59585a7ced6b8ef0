/*
 * Collects timing, size, file-count, zip and success figures for one client request and, when
 * end() is called, writes them as one pipe-separated line. The destination comes from the
 * environment variable named by FcsClient.FCS_CLIENT_ACTIVITY, or else from the system property of
 * that name. The value "stdout" writes to standard output, any other non-empty value names a file
 * opened for appending, and otherwise nothing is written. Callers construct it with a verb, feed
 * it through the add and flag methods, then call end() once, since end() converts the accumulated
 * values in place.
 */
package com.calnera.client.fcs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FcsClientActivityLog
{
    public PrintStream stream;
    /**
     * When true the stream wraps standard output and end() leaves it open; a file stream is closed
     * right after its single line is printed.
     */
    public boolean isStdout;
    /**
     * Wait totals accumulate in nanoseconds and end() reduces them to milliseconds by integer
     * division, e.g. 2,500,000 becomes 2.
     */
    private long      readWait  = 0;
    private long      writeWait = 0;
    private long      readSize  = 0;
    private long      writeSize = 0;
    private long      start     = 0;   // elapsed time in ms from the epoch time
    /**
     * Until end() runs it holds the System.nanoTime() reading taken at construction, not an
     * elapsed time.
     */
    private long      duration  = 0;   // elapsed time in ms of the request
    private String    verb      = "";
    private int       nbFile    = 0;
    private boolean   zip;
    private boolean   success;

    /**
     * Leaves stream null and verb empty, so end() only converts the figures and prints nothing.
     */
    protected FcsClientActivityLog()
    {
    	start = System.currentTimeMillis();
    	duration = System.nanoTime();
    }

    protected FcsClientActivityLog(String verb) throws FileNotFoundException
    {
        String logFile = System.getenv(FcsClient.FCS_CLIENT_ACTIVITY);

        // An empty environment value counts as unset so the system property can take over.
        if(logFile == null || logFile.isEmpty())
            logFile = System.getProperty(FcsClient.FCS_CLIENT_ACTIVITY);

        if(logFile != null)
        {
        	if(logFile.equals("stdout"))
        	{
        		stream = new PrintStream(System.out);
        		isStdout = true;
        	}
        	else
        	{
	            if(logFile.length() > 0)
	                stream = new PrintStream(new FileOutputStream(logFile, true));
        	}
        }

        this.verb = verb;
        start = System.currentTimeMillis();
        duration = System.nanoTime();
    }
    
    protected void addReadSize(long size)
    {
        readSize += size;
    }

    protected void addWriteSize(long size)
    {
        writeSize += size;
    }

    protected void addReadWait(long wait)
    {
        readWait += wait;
    }

    protected void addWriteWait(long wait)
    {
        writeWait += wait;
    }
    
    protected void success()
    {
    	success = true;
    }
    
    protected void zipped()
    {
    	zip = true;
    }
    
    protected void nbFile(int nbFile)
    {
    	this.nbFile = nbFile;
    }

    public String toString()
    {
    	StringBuilder log = new StringBuilder();

    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    	df.setTimeZone(TimeZone.getTimeZone("GMT"));
    	log.append(df.format(new Date()) + " GMT | " + Thread.currentThread().getName() + " | FcsClient | ");

    	addValue(log, "Verb", verb);
    	
    	// Which counter is disk and which is network depends on direction: checkin reads from disk
    	// and writes to the network, and checkout does the reverse. Any other verb logs no sizes
    	// or waits.
    	if(verb.equals(FcsClient.CHECKIN_ACTION))
    	{
	    	addValue(log, "DiskSize", readSize);
	    	addValue(log, "NetSize", writeSize);
    	}
    	else if(verb.equals(FcsClient.CHECKOUT_ACTION))
    	{
	    	addValue(log, "DiskSize", writeSize);
	    	addValue(log, "NetSize", readSize);
    	}
		
    	addValue(log, "Start", start);
    	addValue(log, "Duration", duration);

    	if(verb.equals(FcsClient.CHECKIN_ACTION))
    	{
	        addValue(log, "DiskWait", readWait);
	        addValue(log, "NetWait", writeWait);
    	}
    	else if(verb.equals(FcsClient.CHECKOUT_ACTION))
    	{
	        addValue(log, "DiskWait", writeWait);
	        addValue(log, "NetWait", readWait);
    	}
        
        addValue(log, "Zipped", zip);
        addValue(log, "NBFile", nbFile);
        addValue(log, "Success", success ? "true" : "false");

        // Every addValue call ends with " | ", so trimming one character leaves the line ending in
        // "|".
        log.setLength(log.length() - 1); //remove the trailing space
        
        return log.toString();
    }
    
    private void addValue(StringBuilder sb, String key, Object value)
    {
    	sb.append(key);
    	sb.append('=');
    	sb.append(value);
    	sb.append(' ');
		sb.append('|');
		sb.append(' ');
    }
    
    /**
     * Must run only once: it turns duration from a start reading into elapsed milliseconds and
     * divides the waits in place, so a second call would shrink them again.
     */
    protected void end()
    {
    	duration = System.nanoTime() - duration;
    	duration /= 1000000;
        readWait /= 1000000;
        writeWait /= 1000000;

        if(stream != null)
        {
        	stream.println(toString());
        	if(!isStdout)
        		stream.close();
        }
    }
}
