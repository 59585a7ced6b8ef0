/*
 * Creates a freshly named directory under an existing directory and returns its descriptor. The
 * directory name is the current time in hex followed by a random hex value. The file part is the
 * reference's hash in hex plus a second random hex value.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.util.Locale;
import java.util.Random;

public class FcsFileMgmtUtils {

  public static FcsClientUniqueFile generateUniqueFile(String pvDir, String pvRef) throws Exception {

    File file = new File(pvDir);

    if (!file.exists()) {

      throw new Exception("generateUniqueFile : " + pvDir + " doesn't exist");
    }

    if (!file.isDirectory()) {

      throw new Exception("generateUniqueFile : " + pvDir + " is not a directory");
    }

    Random generator = new Random();

    int integ = generator.nextInt();

    String sDir1 = Long.toHexString(System.currentTimeMillis());
    // %03x pads to at least three digits (0x1a becomes "01a"), and negative ints print as eight
    // digits, so substring(0, 3) below always has enough characters.
    String sDir2 = String.format(Locale.US, "%03x", integ);

    integ = generator.nextInt();

    String sDir3 = Integer.toHexString(pvRef.hashCode());

    String sFile = String.format(Locale.US, "%03x", integ);

    FcsClientUniqueFile returnedObj = new FcsClientUniqueFile(pvDir, sDir1 + sDir2,
        sDir3 + sFile, sDir2.substring(0, 3) + "." + sFile.substring(0, 3));

    new File(returnedObj.getFullPathDir()).mkdirs();

    return returnedObj;

  }

}
