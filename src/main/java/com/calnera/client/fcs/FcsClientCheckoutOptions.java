package com.calnera.client.fcs;

import java.util.Map;

/**
 * This class centralize the fcsclient checkout options, each parameter have default values, and can be selected accordingly
 * this class allow easy add/remove parameters/options on checkout function.<br>
 * <br>
 * Samples:<br>
 *           FcsClientCheckoutOptions options = new FcsClientCheckoutOptions();<br>
 *                   options.mcsURL = "http://mcsURL";<br>
 *                         <br>
 */
public class FcsClientCheckoutOptions {
  /**
   * used in stand alone to retrieve a ticket. Do not set in 3dspace usage.
   * cookieStr will be added into http header in certain situation:
   * 1- send AuthRequest
   * 2- get Ticket
   * 3- keepAlive
   * It depends on servlet implementation. Set to correct value accordingly 
   */
  public String cookieStr;

  /**
   * Arguments that will be taken into account on server side
   * use args.put() method for easy assignment
   */
  public Map<String, String> args;

  /** 
   * A string represent FCS server URL.  
   * URL value is checked on serverside against the configuration need pre-check
   * The default value is null.  
   */
  public String mcsURL;

  /**
   * A StatusMonitor for monitoring FileTransfer activities.
   * The default value is a NULL_MONITOR that doesn't work.
   */
  public StatusMonitor monitor = FcsClient.NULL_MONITOR;

  /**
   * Map of client control parameter 
   */
  public Map<String, String> fcsClientControl;

  /**
   * Boolean to indicate whether to unzip the files
   */
  public boolean unzipFiles = false;

  /**
   * How the client handles zipped files
   */
  public ZipHandler zipFiles = ZipHandler.TICKET;

  /**
   * Boolean to indicate whether to use network checksum
   */
  public boolean networkchecksum = false; 

  /**
   * enum to indicate client how to handle zip format
   */
  public enum ZipHandler {

    /**
     * enum for client to unzip the files if any
     */
    UNZIP,

    /**
     * enum for client to zip the files if any
     */
    ZIP,

    /**
     * enum to respect ticket mode , user do not need to care if compression used on server side
     */
    TICKET,

    /**
     * enum to force client to use zstd
     */
    ZSTD
  };
}
