package com.calnera.client.fcs;

import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Version of the form FCS_<major>.fcs_<minor>.<suffix>. Only the major and minor numbers take part
 * in comparison and equality. The suffix is kept in the string only.
 */
public final class FcsVersion {
    //version to return if a version string cannot be parsed
    private final static FcsVersion UNKOWNVERSION = new FcsVersion(0,0,"UNKOWN");
    
    /**
     * Version of the FCS Client Library (read from the jar manifest)
     */
    private static final FcsVersion CURVERSION; 
    
    
    
    private final static int minorCurrentVersion = 16;	/* the actual version String will be of the form FCS_1.fcs_<minorCurrentVersion>.R<build number> */
    				
    
    public static final FcsVersion R212 = new FcsVersion (1, 4, "R212");
    public static final FcsVersion R213 = new FcsVersion (1, 5, "R213");
    public static final FcsVersion R214 = new FcsVersion (1, 6, "R214");
    public static final FcsVersion R215 = new FcsVersion (1, 7, "R215");	
    public static final FcsVersion R216 = new FcsVersion (1, 8, "R216");
    public static final FcsVersion R417 = new FcsVersion (1, 9, "R417");
    public static final FcsVersion R418 = new FcsVersion (1, 10, "R418");
    public static final FcsVersion R419 = new FcsVersion (1, 11, "R419");
    public static final FcsVersion R420 = new FcsVersion (1, 12, "R420");
    public static final FcsVersion R421 = new FcsVersion (1, 13, "R421");
    public static final FcsVersion R422 = new FcsVersion (1, 14, "R422");
    public static final FcsVersion R423 = new FcsVersion (1, 15, "R423");	
    public static final FcsVersion V16 = new FcsVersion (1, 16, "R424");	
    
    //build number used when the manifest does not provide one
    private final static int BASEVERSIONNUM = 208;
    private final static int MAJORVERSIONNUM = 1;
    /**
     * Any failure here falls back to V16. This covers a missing manifest, no
     * Implementation-Version (StringTokenizer throws on null), and a non-numeric token or
     * override. When the class is not loaded from a jar, the path has no "!", so the prefix is
     * empty and the relative URL throws, and V16 is used as well.
     */
    static 
    {
	/**
	 * Find the version number of the FcsLibrary
	 * and set CURVERSION from it
	 */

        // Read the version number of this FCS client library from MANIFEST.MF of the executable jar file.
        Class<?> cls_this = FcsVersion.class;
        String className = cls_this.getSimpleName() + ".class";
        String path = cls_this.getResource(className).toString();
        // For "jar:file:/x/lib.jar!/com/.../FcsVersion.class" this keeps everything up to and
        // including "!" and appends the manifest entry of that jar.
        String manifestPath = path.substring(0, path.indexOf("!") + 1) + "/META-INF/MANIFEST.MF";
        FcsVersion version;
        try (InputStream manifestStream = new URL(manifestPath).openStream()) {
            Manifest manifest = new Manifest(manifestStream);
            Attributes attr = manifest.getMainAttributes();
            String impl_version = attr.getValue("Implementation-Version");
            // when the Implementation-Version has four dot-separated parts,
            // the second one is the build number
            int index1 = 208;
            // Example: "5.1234.0.7" gives build 1234 and the version string "FCS_1.fcs_16.R1234".
            // With any other number of parts the build stays 208.
            StringTokenizer st = new StringTokenizer(impl_version, ".");
            if (st.countTokens() == 4) {
                st.nextToken();
                index1 = Integer.parseInt(st.nextToken());
            }
            
            int data_minorCurVersion = minorCurrentVersion;
            // The environment variable overrides only the minor number; the build part still comes
            // from the manifest.
            String temp = System.getenv("fcs_minorversion_force");
            if (temp != null) {
        	data_minorCurVersion = Integer.parseInt(temp);
            }
            version = new FcsVersion(MAJORVERSIONNUM, data_minorCurVersion,"R" + Integer.toString(index1));
        }
	catch(Exception finalEx)
        {
            // if the version number cannot be obtained, fall back to V16 as the current version
            version = V16;
        }    
        CURVERSION = version;
    }

    /**
     * Builds the string from its parts; (1, 16, "R424") gives "FCS_1.fcs_16.R424".
     */
    private FcsVersion (int data_MajorVersionNum, int data_minorVersionNum,
	    String data_baseVersionString) {
	_majorNumber = data_MajorVersionNum;
	_minorNumber = data_minorVersionNum;
	_versionString = "FCS_" + _majorNumber + ".fcs_" + _minorNumber + "."
		+ data_baseVersionString;
    }
    
    public static String getCurrentVersionString()
    {
	return CURVERSION._versionString;
    }
    
    public static FcsVersion getCurrentVersion()
    {
	return CURVERSION;
    }

    /**
     * converts the version string into an FcsVersion object. If versionString
     * is not of the proper format, it throws just a generic Exception.
     * 
     * @param versionString
     *          version string in format (FCS_int.fcs_int.R0nnn).
     */
    private FcsVersion(String versionString) throws Exception {
	// Needs exactly three dot-separated tokens, and the third is stored but never checked.
	// "FCS_1.fcs_16.R424" parses to 1 and 16, while "FCS_1.fcs_16" throws.
	if (versionString == null) {
	    throw new Exception();
	}

	// store the string
	_versionString = versionString;

	StringTokenizer st = new StringTokenizer(versionString, ".");
	if (st.countTokens() != 3) {
	    throw new Exception();
	}

	// Retrieve and check MLC component of the version string
	String token = st.nextToken();

	// A length of at least 5 requires something after the prefix. A non-numeric remainder still
	// fails in parseInt below.
	if (token.length() < 5
		|| token.substring(0, 4).compareTo("FCS_") != 0) {
	    throw new Exception();
	}

	String majorNumberString = token.substring(4);

	// Retrieve and check version component of the version string
	token = st.nextToken();

	if (token.length() < 5
		|| token.substring(0, 4).compareTo("fcs_") != 0) {
	    throw new Exception();
	}

	String minorNumberString = token.substring(4);

	// parse major and minor numbers
	try {
	    _majorNumber = Integer.parseInt(majorNumberString);
	    _minorNumber = Integer.parseInt(minorNumberString);
	} catch (Throwable t) // this includes NumberFormatException and
	{
	    // nullPointerExceptions
	    throw new Exception();
	}
    }

    /**
     * @param versionString
     *          version string which should be of the format (FCS_int.fcs_int.R0nnn)
     * @return FcsVersion object if input String is valid, or FcsVersion object with major and minor numbers set to 0
     */
    public static FcsVersion getFcsVersionFromString(
	    String versionString) {
	// Never returns null and never throws: null or malformed input yields UNKOWNVERSION.
	FcsVersion vers;
	try {
	    vers = new FcsVersion(versionString);

	} catch (Exception e) //unable to parse
	{
	    vers = UNKOWNVERSION;
	}

	return vers;
    }

    // read only properties

    public int getMajorNumber() {
	return _majorNumber;
    }

    public int getMinorNumber() {
	return _minorNumber;
    }

    public String getVersionString() {
	return _versionString;
    }

    /**
     * Returns true if current version of mx api is "mlc compatible" with passed
     * in version Means that both agree on the MLC specification
     * 
     * @param otherVersion
     *          FcsVersion object representing version of other mx engine
     * @return true if both versions are MLC compatible
     */
    public boolean IsMLCCompatibleWith(FcsVersion otherVersion) {
	// Compatible only with the same major number and a minor number at most one apart. 1.16
	// accepts 1.15 and 1.17 but not 1.14. Null gives false.
	if (otherVersion == null) {
	    return false;
	}

	if (this._majorNumber != otherVersion._majorNumber) {
	    return false;
	}

	// guaranteed that talking to a client with a version one larger or 
	//smaller than the current client. Anything beyond this valid range
	//means the client is either not recent enough or too recent, and
	//not guaranteed to work 
	if (Math.abs(this._minorNumber - otherVersion._minorNumber) > 1) {
	    return false;
	}

	return true;
    }

    /**
     * @param otherVersion
     *          FcsVersion object of a different version of the mx api
     * @return true if current version object is strictly an older version than
     *         the passed in version (i.e. it is missing newer features that came
     *         out in a later version)
     */
    public boolean IsStrictlyOlderVersionThan(FcsVersion otherVersion) {
	// Orders by major, then minor. Null or equal versions give false, so 1.16 is older than 1.17
	// and 2.0 but not than 1.16.
	if (otherVersion == null) {
	    return false;
	}

	if (this._majorNumber < otherVersion._majorNumber) {
	    return true;
	} else if (this._majorNumber > otherVersion._majorNumber) {
	    return false;
	}

	return this._minorNumber < otherVersion._minorNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object otherObj) {
	if (!(otherObj instanceof FcsVersion)) {
	    return false;
	}

	// versions are equal when their major and minor numbers match; unparsable
	//versions all share 0.0 and so are equal to each other
	FcsVersion otherVersion = (FcsVersion) otherObj;

	return otherVersion._majorNumber == this._majorNumber
		&& otherVersion._minorNumber == this._minorNumber;

    }

    @Override
    public int hashCode() {
	return 31 * this._majorNumber + this._minorNumber;
    }

    private int _majorNumber;
    private int _minorNumber;
    private String _versionString;

    /**
     * @return true if version is unknown
     */
    public boolean isUnknown() {
        // Compares only major and minor, so a parsed version whose numbers are 0.0 also counts as
        // unknown.
        return this.equals(UNKOWNVERSION);
    }
} // end FcsVersion
