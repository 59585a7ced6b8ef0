package com.calnera.client.fcs;

/**
 * Follows the progress of a transfer: start once, then startFile, updateStatus (bytes moved
 * since the last call) and endFile for each file, then end.
 */
public interface StatusMonitor {
	public void start(long totalBytes, int nbFiles);

	public void startFile(String fileName, long fileSize);

	public void endFile();

	public void updateStatus(int count);

	public void end();
}
