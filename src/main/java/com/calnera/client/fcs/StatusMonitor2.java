package com.calnera.client.fcs;

/**
 * A StatusMonitor that also receives the client's messages.
 */
public interface StatusMonitor2 extends StatusMonitor {
	public void debug(String message);

	public void info(String message);

	public void warn(String message);
}
