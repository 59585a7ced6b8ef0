/*
 * Holds the client and server staging paths, with the server path falling back to the client path
 * when null, and infers the server's separator from the server path.
 */
package com.calnera.client.fcslargefile.client;

public class FcsLFStagingInfo {
  private String _clientStagingPath = null;
  private String _serverStagingPath = null;
  private static String _UnixSep = "/";
  private static String _WinSep = "\\";

  public FcsLFStagingInfo(String pvDefaultPath, String pvFileServerStaggingPath) {
    _clientStagingPath = pvDefaultPath;

    if (null != pvFileServerStaggingPath) {

      _serverStagingPath = pvFileServerStaggingPath;
    }
    else {
      _serverStagingPath = pvDefaultPath;
    }

  }

  public String getClientStagingPath() {
    return _clientStagingPath;
  }

  public String getServerStagingPath() {
    return _serverStagingPath;
  }

  /**
   * For example, "/data/stage" gives "/" and "D:\stage" gives "\"; if both constructor paths were
   * null this throws NullPointerException.
   */
  public String getFileSepServer() throws Exception {
    if (_serverStagingPath.startsWith("/")) {
      return _UnixSep;
    }
    return _WinSep;
  }

}
