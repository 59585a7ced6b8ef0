/*
 * Hands out buffered output streams for successive files in one directory, creating that directory
 * at construction if it is absent. A position counter goes up by one on each call. When an
 * alternative-name collection has been set, the entry at the current position supplies the file
 * name instead of the requested one, so that collection needs at least as many entries as streams
 * requested.
 */
package com.calnera.client.fcslargefile.client;

import com.calnera.client.fcs.OutputStreamSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class FcsLFOutputStreamSource implements OutputStreamSource {
  private final File _directory;
  private final boolean _bvIsReadOnly;
  private Vector<FcsLFFileInfo> _fcsLFFileInfoColl = null;
  private int _pos = 0;

  public FcsLFOutputStreamSource(String outputDir, boolean readOnly) {

    _bvIsReadOnly = readOnly;
    _directory = new File(outputDir);

    if (!_directory.isDirectory()) {

      _directory.mkdirs();
    }
  }

  public OutputStream getNextOutputStream(final String fileName, boolean zipped)
      throws IOException {
    String targetName = fileName;

    // An alternative name registered for the current position replaces the requested one
    if (null != _fcsLFFileInfoColl) {
      // Throws ArrayIndexOutOfBoundsException when more streams are requested than the collection
      // has entries.
      FcsLFFileInfo tmpInfo = _fcsLFFileInfoColl.elementAt(_pos);
      String alternateName = tmpInfo.getFileName();
      if (null != alternateName) {

        targetName = alternateName;
      }
    }
    OutputStream ret = new BufferedOutputStream(
        new FcsLFOutputStream(_directory + File.separator + targetName, _bvIsReadOnly));
    // The counter advances even without a collection, so a collection set later is indexed from
    // the number of streams already opened.
    _pos++;

    return ret;

  }

  public void setAlternativeFileNameColl(Vector<FcsLFFileInfo> pvFcsLFFileInfoColl) {
    _fcsLFFileInfoColl = pvFcsLFFileInfoColl;
  }

}
