package com.calnera.client.fcs;

import java.net.HttpURLConnection;
import java.net.URL;

class McsKeepAliveThread extends Thread {

  private volatile boolean _localStop;
  private String _url;


  private String _cookieString;

  public McsKeepAliveThread(String url, String cookieString) {
    _cookieString = cookieString;
    _url = url;
    // A null or non-http URL leaves the stop flag set, so run() returns at once without pinging.
    if(null == url  || !url.startsWith("http") ) {
      _localStop = true;
    }
    else {
      _localStop = false;
    }
  }

  public void stopThread() {
    _localStop = true;
  }

  public void run() {
    while(!_localStop) {

      try {
        // Sleeps before each ping and checks the flag again, so stopThread() during the sleep
        // prevents one more ping.
        sleep(FcsClient.MCS_REFRESH_INTERVAL);
        if(!_localStop) {



          URL pingUrl = new URL(_url+"/servlet/fcs/ping");
          HttpURLConnection urlConnection = (HttpURLConnection)pingUrl.openConnection();
          urlConnection.setDoOutput(false);

          // Set request version
          urlConnection.setRequestProperty(FcsClient.FCS_VERSION_HEADER, FcsVersion.getCurrentVersionString());

          if(null != _cookieString)
          {
            //add key to http header cookie
            urlConnection.setRequestProperty("Cookie", _cookieString);
          }

          // Opening the stream sends the request; the response body is not read, and the stream
          // is closed so that the connection is released.
          urlConnection.getInputStream().close();


        }
        else {
          break;
        }
      }
      catch(Exception ex) {



        // Any failure, including an interrupt, ends pinging for good.
        _localStop = true;
      }
    }
  }

}
