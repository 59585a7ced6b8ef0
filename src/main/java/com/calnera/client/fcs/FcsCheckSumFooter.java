package com.calnera.client.fcs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The footer holds one line per file in the format
 * __fcs_cksum__AA38D7A985F298FE12FE04955E51D93E|appManifest.xml
 * This class is used to create the footer.
 */
public final class FcsCheckSumFooter {
  /**
   * Each footer line starts with this marker. Its default-charset byte length is used in
   * getUTF8BytesLen, so it must stay ASCII.
   */
  public static final String FCS_CKSUM = "__fcs_cksum__";

  class FileWithHash {
    String _fileName;
    String _md5HexHash;
    public String getfileName() {
      return _fileName;
    }
    public String getFileHash() {
      return _md5HexHash;
    }
    public FileWithHash(String fileName, String md5HexHash) {
      this._fileName = fileName;
      this._md5HexHash = md5HexHash;
    }
  }
  FileWithHash[] _filesWithHash;
  int _hashLen;
  long _fileNamesLen;
  int _nextFile;

  /**
   * @param hashLen The length of the MD5 hash in hex (32 for md5)
   * @param files The names of the files listed in the footer
   */
  public FcsCheckSumFooter(int hashLen, ArrayList<String> files) {
    this._filesWithHash = new FileWithHash[files.size()];
    this._hashLen = hashLen;
    // The capacity of 10 chars per name is only a starting guess. The buffer grows as needed.
    StringBuffer buff = new StringBuffer(files.size() * 10);
    for (int i = 0; i < files.size(); i++) {
      String file = files.get(i);
      buff.append(file);
    }
    try {
      // Names are counted in UTF-8 bytes, not chars, so non-ASCII names size correctly. The total
      // only matches the footer if addFile gets the same names.
      this._fileNamesLen = buff.toString().getBytes("UTF8").length;
    } catch (UnsupportedEncodingException e) {
      ; /** UTF8 is always supported */
    }
    this._nextFile = 0;
  }

  public void addFile(String fileName, String md5Digest) {
    // There is no bounds check. Calling this more times than files were listed throws
    // ArrayIndexOutOfBoundsException.
    this._filesWithHash[this._nextFile] = new FileWithHash(fileName, md5Digest);
    this._nextFile++;
  }

  /**
   * compute the number of bytes needed to hold the UTF-8 footer string
   * @return the number of bytes needed
   */
  public long getUTF8BytesLen() {
    // Each line adds the marker (13 bytes), the hash, "|" and "\r\n". With hashLen 32 and name
    // "a.xml": 13 + 32 + 3 + 5 = 53 bytes.
    return (_filesWithHash.length * (FCS_CKSUM.getBytes().length + _hashLen + 3)) + _fileNamesLen;
  }

  /**
   * get the entire footer for which the length is computed in getUTF8BytesLen()
   *
   * @return The footer as UTF-8 bytes.
   * @throws Exception if a file with its hash has not been added
   */
  public byte[] getUTF8FooterStr() throws Exception {

    StringBuffer fullFooterBuf = new StringBuffer((int) this.getUTF8BytesLen());

    for (int i = 0; i < this._filesWithHash.length; i++) {
      FileWithHash file = this._filesWithHash[i];
      // A null slot means addFile was called fewer times than files were listed.
      if (null == file) {
        throw new Exception("Internal error : missing file with hash in FcsCheckSumFooter");
      }
      fullFooterBuf.append(FCS_CKSUM);
      fullFooterBuf.append(file.getFileHash());
      fullFooterBuf.append("|");
      fullFooterBuf.append(file.getfileName());
      fullFooterBuf.append("\r\n");
    }

    byte[] utf8bytes = null;
    try {
      utf8bytes = fullFooterBuf.toString().getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      ; /** UTF8 is always supported */
    }
    return utf8bytes;
  }

}
