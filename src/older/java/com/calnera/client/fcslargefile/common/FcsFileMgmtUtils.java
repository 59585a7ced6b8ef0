/*
 * Creates and checks randomized locations for temporary files. generateUniqueFile names a new
 * directory from the current time plus random hex, and a file from the display name's hash plus
 * random hex. It creates that directory and returns an ID made of three characters from each
 * random part. checkUniqueFileNamingRules accepts a path only when those two halves appear in its
 * directory and file names.
 */
package com.calnera.client.fcslargefile.common;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;

/**
 * This class provides methods for generating locations for temporary files.
 *
 */
public class FcsFileMgmtUtils {

    /**
     * Fails unless parentDir exists and is a directory.
     */
    public static FcsClientUniqueFile generateUniqueFile(String parentDir, String posDisplayName)
            throws Exception {

        File parentDirF = new File(parentDir);
        if (!parentDirF.exists()) {
            throw new Exception("generateUniqueFile : " + parentDir + " doesn't exist");
        }
        if (!parentDirF.isDirectory()) {
            throw new Exception("generateUniqueFile : " + parentDir + " is not a directory");
        }

        //generate positionDisplayName hash
        //generate current time hash + random hash
        Random rand = new Random();

        int pos1Hash = rand.nextInt();
        String syncTimeString = Long.toHexString(System.currentTimeMillis());
        // Despite its name this is the random number in hex, at least three digits long: 5 gives
        // "005" and -1 gives "ffffffff".
        String syncTimeHashString = String.format(Locale.US, "%03x", pos1Hash);

        int pos2Hash = rand.nextInt();
        String stringHash = Integer.toHexString(posDisplayName.hashCode());
        String posNameHashString = String.format(Locale.US, "%03x", pos2Hash);


        String dirString = syncTimeString + syncTimeHashString;
        String fileString = stringHash + posNameHashString;

        // Only the first three hex digits go into the ID, so 0x1a2b yields "1a2". The minimum
        // width of the format guarantees that three characters exist.
        String trimmedDirHash = syncTimeHashString.substring(0, 3);
        String trimmedFileHash = posNameHashString.substring(0, 3);

        String hashID = trimmedDirHash + "." + trimmedFileHash;
        FcsClientUniqueFile newUniqueFile = new FcsClientUniqueFile(parentDir, dirString, fileString, hashID);
        Files.createDirectories((new File(newUniqueFile.getFullPathDir()).toPath()));
        return newUniqueFile;
    }


    public static void checkUniqueFileNamingRules(String rawfilePath, String rawMD5Filename)
            throws Exception {
        // The ID must be exactly three alphanumerics, a dot and three more, which is the shape
        // generateUniqueFile produces.
        if (!rawMD5Filename.matches("[a-zA-Z0-9]{3}\\.[a-zA-Z0-9]{3}")) {
            throw new Exception("checkUniqueFileNamingRules: " + rawMD5Filename + " is not valid");
        }
        if (rawfilePath.indexOf("..") >= 0) {
            throw new Exception("checkUniqueFileNamingRules: invalid input");
        }

        //Check Directory Name and File Name
        String dirHash = rawMD5Filename.substring(0, 3);
        String fileNameHash = rawMD5Filename.substring(4);

        String fileName = new File(rawfilePath).getName();
        String parentFileName = new File(rawfilePath).getParentFile().getName();

        // Matching is by substring: for the ID "1a2.f3c" the file name must contain "f3c" and its
        // parent directory name must contain "1a2".
        if (fileName.indexOf(fileNameHash) >= 0) {
            if (parentFileName.indexOf(dirHash) >= 0) {
                return;
            }
        }
        throw new Exception("checkUniqueFileNamingRules: " + rawMD5Filename + " is invalid");

    }

}
