/*
 * Carries a java.net HttpRetryException as an IOException; responseCode, getReason and getLocation
 * forward to the wrapped exception for its HTTP status, reason and redirect location.
 */
package com.calnera.client.fcs.http;

import java.io.IOException;
import java.net.HttpRetryException;

public class FcsHttpRetryException extends IOException
{
  private static final long serialVersionUID = -723849229864721633L;
  private final HttpRetryException _real;
  public FcsHttpRetryException(HttpRetryException real)
  {
    super();
    this._real = real;
  }

  public int responseCode()
  {
    return this._real.responseCode();
  }

  public String getReason()
  {
    return this._real.getReason();
  }

  public String getLocation()
  {
    return this._real.getLocation();
  }
}
