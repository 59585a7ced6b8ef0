/*
 * Public option holder for a checkout call, set field by field; defaults are the null monitor, no
 * unzipping, ZipHandler.TICKET and no network checksum.
 */
package com.calnera.client.fcs;

import java.util.Map;

public class FcsClientCheckoutOptions
{
  public String                    cookieStr;
  public Map<String, String>       args;
  public String                    mcsURL;
  public StatusMonitor             monitor               = FcsClient.NULL_MONITOR;
  public Map<String, String>       fcsClientControl;
  public boolean                   unzipFiles            = false;
  public ZipHandler                zipFiles                = ZipHandler.TICKET;
  public boolean                   networkchecksum       = false;

  /**
   * The three zip handling modes selectable through zipFiles.
   */
  public static enum ZipHandler {
	  UNZIP, ZIP, TICKET
  }
}
