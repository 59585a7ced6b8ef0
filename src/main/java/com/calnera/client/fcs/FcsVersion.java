/*
 * Holds a client version as a major and a minor number plus a display string of the form
 * "FCS_<major>.fcs_<minor>.<label>". The static initializer sets the current version once, when
 * the class loads, from the jar manifest's Implementation-Version. The minor number comes from an
 * environment override or defaults to 17, and any failure falls back to V16. Parsing from a string
 * yields the (0,0) sentinel on malformed input. Equality, hashing, ordering and compatibility all
 * use only the major and minor numbers, so the trailing label never affects comparisons.
 */
package com.calnera.client.fcs;

import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class FcsVersion {

  private static final FcsVersion UNKOWNVERSION = new FcsVersion(0,0,"UNKOWN");
  private static final FcsVersion CURVERSION;
  private static final int minorCurrentVersion = 17;
  public static final FcsVersion R212 = new FcsVersion(1,4,"R212");
  public static final FcsVersion R213 = new FcsVersion(1,5,"R213");
  public static final FcsVersion R214 = new FcsVersion(1,6,"R214");
  public static final FcsVersion R215 = new FcsVersion(1,7,"R215");
  public static final FcsVersion R216 = new FcsVersion(1,8,"R216");
  public static final FcsVersion R417 = new FcsVersion(1,9,"R417");
  public static final FcsVersion R418 = new FcsVersion(1,10,"R418");
  public static final FcsVersion R419 = new FcsVersion(1,11,"R419");
  public static final FcsVersion R420 = new FcsVersion(1,12,"R420");
  public static final FcsVersion R421 = new FcsVersion(1,13,"R421");
  public static final FcsVersion R422 = new FcsVersion(1,14,"R422");
  public static final FcsVersion R423 = new FcsVersion(1,15,"R423");
  /**
   * V16 is declared above the static block, so it is already initialized when the block's catch
   * assigns it to the current version.
   */
  public static final FcsVersion V16 = new FcsVersion(1,16,"R424");
  public static final FcsVersion V17 = new FcsVersion(1,17,"R426");
  private static final int BASEVERSIONNUM = 208;
  private static final int MAJORVERSIONNUM = 1;

  private int _majorNumber;
  private int _minorNumber;

  private String _versionString;


  private FcsVersion(int major, int minor, String baseversion) {
	  _majorNumber = major;
	  _minorNumber = minor;
	  // For example, (1,17,"R426") gives "FCS_1.fcs_17.R426", which the string constructor can
	  // parse back to the same numbers.
	  _versionString = "FCS_" + _majorNumber + ".fcs_" + _minorNumber + "." + baseversion;
  }

  public static String getCurrentVersionString() {
	  return CURVERSION._versionString;
  }

  public static FcsVersion getCurrentVersion() {	  
	  return CURVERSION;
  }

  // Current version is taken from the jar manifest; falls back to V16 when it cannot be read
  static {
		FcsVersion lclcurrent = null;
		int nversion = BASEVERSIONNUM;

		// Inside a jar this URL looks like "jar:file:...!/.../FcsVersion.class". Without a "!",
		// indexOf returns -1, so the manifest URL becomes a bare path, new URL throws inside the
		// try, and V16 is used.
		String resName = FcsVersion.class.getResource(FcsVersion.class.getSimpleName() + ".class").toString();
		int nmanifestpos = resName.indexOf("!");
		String manifestRes = resName.substring(0, nmanifestpos+1)+"/META-INF/MANIFEST.MF";

		try (InputStream ins = (new URL(manifestRes)).openStream()) {
		    Manifest mani = new Manifest(ins);
			Attributes atts = mani.getMainAttributes();

			String fcsversion = atts.getValue("Implementation-Version");
			// A missing attribute makes the tokenizer throw NullPointerException, which leads to
			// V16. Only a four-part value replaces the default 208. For example, "a.426.b.c" gives
			// "R426".
			StringTokenizer st = new StringTokenizer(fcsversion, ".");
			if(st.countTokens() == 4) {
				st.nextToken();
				String verstr = st.nextToken();
				nversion = Integer.parseInt(verstr);
			}

			// minor version can be overridden through the environment
			int minorversion = minorCurrentVersion;
			String minor = System.getenv("fcs_minorversion_force");
			if (null != minor) {
				// A non-numeric override throws NumberFormatException and falls back to V16 rather
				// than being ignored.
				minorversion = Integer.parseInt(minor);
			}
			lclcurrent = new FcsVersion(MAJORVERSIONNUM, minorversion, "R" + Integer.toString(nversion));
		} catch (Exception ex) {
			lclcurrent = V16;
		}

		CURVERSION = lclcurrent;
  }



  private FcsVersion(String version) throws Exception {
    if(null == version) throw new Exception();
    _versionString = version;
    StringTokenizer st = new StringTokenizer(version, ".");
    if(st.countTokens() != 3) throw new Exception();
    String major = st.nextToken();
    // Each prefix must be followed by at least one character. The third token, the label, is
    // stored but never validated.
    if(major.length() < 5 || major.substring(0,4).compareTo("FCS_") != 0) throw new Exception();
    major = major.substring(4);
    String minor = st.nextToken();
    if(minor.length() < 5 || minor.substring(0,4).compareTo("fcs_") != 0) throw new Exception();
    minor = minor.substring(4);
    try {
      _majorNumber = Integer.parseInt(major);
      _minorNumber = Integer.parseInt(minor);
    }
    catch (Throwable t) {
      throw new Exception();
    }
  }

  public static FcsVersion getFcsVersionFromString(String versionStr) {
    FcsVersion rval;
    try {
      rval = new FcsVersion(versionStr);
    }
    catch (Exception excep) {
      rval = UNKOWNVERSION;
    }
    return rval;
  }

  public int getMajorNumber() {
    return _majorNumber;
  }

  public int getMinorNumber() {
    return _minorNumber;
  }

  public String getVersionString() {
    return _versionString;
  }

  public boolean IsMLCCompatibleWith(FcsVersion otherCurVersion) {
    if(null == otherCurVersion) return false;
    if(_majorNumber != otherCurVersion._majorNumber) return false;
    // Minors may differ by at most one: 16 and 17 are compatible, 15 and 17 are not.
    if(Math.abs(_minorNumber - otherCurVersion._minorNumber) > 1) return false;
    return true;
  }

  public boolean IsStrictlyOlderVersionThan(FcsVersion otherCurVersion) {
    if(null == otherCurVersion) return false;
    if(_majorNumber < otherCurVersion._majorNumber) return true;
    if(_majorNumber > otherCurVersion._majorNumber) return false;
    // Equal versions return false, so a version is never strictly older than itself.
    if(_minorNumber < otherCurVersion._minorNumber) return true;
    return false;
  }

  public boolean equals(Object obj) {
	  if(!(obj instanceof FcsVersion)) {
		  return false;
	  }
	  FcsVersion fcsVersion = (FcsVersion) obj;
	  return ((fcsVersion._majorNumber == _majorNumber)
				&& (fcsVersion._minorNumber == _minorNumber));
  }

  public int hashCode() {
	  // Uses the same two fields as equals, so equal versions hash alike.
	  return 31 * _majorNumber + _minorNumber;
  }

  public boolean isUnknown() {
	  // A parsed string such as "FCS_0.fcs_0.x" also counts as unknown, because only the numbers
	  // are compared.
	  return equals(UNKOWNVERSION);
  }
}
