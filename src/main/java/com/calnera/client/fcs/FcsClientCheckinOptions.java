package com.calnera.client.fcs;

import java.util.Map;

/**
 * this class centralizes all options for checkin to avoid changes on FcsClient checkin functions interface
 * all the options can be set in this class, and pass the instance to checkin function, server 
 * side will follow the options accordingly
 * To use this class , please do as following:
 * FcsClientCheckinOptions options = new FcsClientCheckinOptions();
 * options.xyz = ...;
 * options.qyz = ...;
 * FcsClient.ckeckin(...., options);
 * the checkin function will use the appropriate parameter accordingly
 */
public class FcsClientCheckinOptions {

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
   * boolean on whether to retry uploading failed files.
   * The default value is true.
   */
  public boolean retry = true;

  /**
   * Map of client control parameter 
   */
  public Map<String, String> fcsClientControl;

  /**
   * Boolean to indicate whether to zip multiple files checkout
   */
  public boolean zip = false;

  /**
   * Boolean to indicate whether to check data integrity during network transfer
   */
  public boolean networkchecksum = false;

  /**
   *  Boolean to indicate whether use zstd on client side if server denied use on server side
   */
  public boolean zstd = false; 
}
