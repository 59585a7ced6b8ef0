package com.calnera.client.fcs;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A thread that periodically calls a KeepAlive servlet on MCS to keep the
 * MCS session from terminating. The base URL and sessionid_cookie of the MCS
 * ticket are passed to the thread at construction time
 * 
 *
 */
class McsKeepAliveThread extends Thread {
	/**
	 * Constructor for thread that periodically checks MCS ticket to see if it
	 * is still valid
	 * 
	 * @param url
	 *          url of mcs server
	 * @param sessionIdCookie
	 *          jsession cookie
	 */
	public McsKeepAliveThread(String url, String sessionIdCookie) {
		_cookieString = sessionIdCookie;
		_url = url;
		// Without a URL starting with "http", run returns at once.
		_localStop = ((_url == null) || !_url.startsWith("http"));
	}

	/**
	 * instructs thread to set local stop boolean to true. The actual thread is
	 * not guaranteed to terminate immediately, it may need to wait for sleep
	 * interval to terminate
	 */
	public void stopThread() {
		// Does not interrupt; the loop sees the flag only after the current sleep.
		_localStop = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
			while (!_localStop){
				try {
				// An interrupt during sleep lands in the catch below and ends the thread.
				sleep(FcsClient.MCS_REFRESH_INTERVAL);
	
				///we could get interrupted while we are sleeping,
				//or if sleep interval is very short, this could get interrupted in the middle of the 
				//while loop
				if (_localStop){
					return;
				}
				
				// Pings <url>/servlet/fcs/ping, sending the library version and the session
				// cookie.
				String refreshServletUrl = _url + "/servlet/fcs/ping";
				URL url = new URL(refreshServletUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoOutput(false);
				conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
				if(_cookieString != null)
				    conn.setRequestProperty("Cookie", _cookieString);
				// Opening the input stream sends the request; it is closed at once so that the
				// connection is released. An error status throws here and stops the thread for good.
				conn.getInputStream().close();
				} catch (Exception e) {
					// if any exception, quit the thread, no way to inform clients that ticket is about to expire.
					_localStop = true;
				}
			}
	}

	private volatile boolean _localStop;
	private String _url;
	private String _cookieString;
}
