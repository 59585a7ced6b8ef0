package com.calnera.client.fcs;

/**
 * Lets a legacy StatusMonitor stand where a StatusMonitor2 is needed: the progress calls are
 * forwarded and the messages, which the legacy monitor cannot take, are dropped.
 */
public class StatusMonitor2Wrapper implements StatusMonitor2 {

	private final StatusMonitor monitor;

	private StatusMonitor2Wrapper(StatusMonitor monitor) {
		this.monitor = monitor;
	}

	public static StatusMonitor2 getStatusMonitor2(StatusMonitor monitor) {
		if (monitor instanceof StatusMonitor2)
			return (StatusMonitor2) monitor;
		return new StatusMonitor2Wrapper(monitor);
	}

	@Override public void start(long totalBytes, int nbFiles) { monitor.start(totalBytes, nbFiles); }
	@Override public void startFile(String fileName, long fileSize) { monitor.startFile(fileName, fileSize); }
	@Override public void endFile() { monitor.endFile(); }
	@Override public void updateStatus(int count) { monitor.updateStatus(count); }
	@Override public void end() { monitor.end(); }
	@Override public void debug(String message) {}
	@Override public void info(String message) {}
	@Override public void warn(String message) {}
}
