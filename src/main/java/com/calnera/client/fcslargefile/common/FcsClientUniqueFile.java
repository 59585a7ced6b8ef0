/*
 * Stores a base directory, two subdirectory names and a file name, all fixed at construction, and
 * joins them with the platform separator; the file path is the directory path plus the file name.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;

/**
 * Holds the base/subDir1/subDir2/fileName layout built by generateUniqueFile.
 */
public class FcsClientUniqueFile {

  private String _baseDir = null;
  private String _subDir1 = null;
  private String _subDir2 = null;
  private String _fileName = null;

  public FcsClientUniqueFile(String pvBaseDir) {
    _baseDir = pvBaseDir;
  }

  public FcsClientUniqueFile(String pvBaseDir, String pvSubDir1, String pvSubDir2,
      String pvfileName) {
    _baseDir = pvBaseDir;
    _subDir1 = pvSubDir1;
    _subDir2 = pvSubDir2;
    _fileName = pvfileName;
  }

  public String getBaseDir() {
    return _baseDir;
  }

  public String getFileName() {
    return _fileName;
  }

  public String getSubDir1() {
    return _subDir1;
  }

  public String getSubDir2() {
    return _subDir2;
  }

  /**
   * With the one-argument constructor the subdirectories are null and print as "null", e.g.
   * base/null/null.
   */
  public String getFullPathDir() {

    // On Unix, base "/data" with subdirectories "a" and "b" gives "/data/a/b".
    return _baseDir + File.separator + _subDir1 + File.separator + _subDir2;

  }

  public String getFullPathFile() {

    // With the one-argument constructor the file name is null too, giving base/null/null/null.
    return this.getFullPathDir() + File.separator + _fileName;

  }

}
