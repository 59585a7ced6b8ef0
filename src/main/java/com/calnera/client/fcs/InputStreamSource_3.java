package com.calnera.client.fcs;

/**
 * An InputStreamSource_2 whose files carry a correlation id, sent with each file at checkin and
 * given back with it at checkout.
 */
public interface InputStreamSource_3 extends InputStreamSource_2 {

	/**
	 * @return the correlation id of the current file, or null
	 */
	public String getCorelationID();
}
