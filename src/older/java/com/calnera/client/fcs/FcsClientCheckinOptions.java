/*
 * Public option holder for a checkin call, set field by field; by default the null monitor is
 * used, retry is on, and zipping and network checksums are off.
 */
package com.calnera.client.fcs;

import java.util.Map;

public class FcsClientCheckinOptions
{
  public String                    cookieStr;
  public Map<String, String>       args;
  public String                    mcsURL;
  public StatusMonitor             monitor            = FcsClient.NULL_MONITOR;
  public boolean                   retry              = true;
  public Map<String, String>       fcsClientControl;
  public boolean    					  zip	             = false;
  public boolean                   networkchecksum      = false;
}
