/*
 * Shared string constants with no behaviour. They cover message element and attribute names,
 * connection and configuration keys, messaging topic patterns, S3 settings, file names for key
 * material and properties, and storage site identifiers. Code that needs them refers to this
 * interface, so each literal is spelled in one place.
 */
package com.calnera.client.fcs;

public interface Tags {
  public static final String KEY = "key";
  public static final String INFO = "info";

  public static final String ALIAS = "alias";
  public static final String TYPE = "type";

  public static final String MESSAGE = "message";
  public static final String REQUEST = "request";
  public static final String RESPONSE = "response";
  public static final String PING = "ping";
  public static final String SYMETRIC = "symetric";
  public static final String ASYMETRIC = "asymetric";
  public static final String LOCATION = "location";

  /**
   * DFS, MT and MYA are short names, and the next four constants are messaging setting keys that
   * use mixed case, unlike the lower-case keys further down.
   */
  public static final String DFS = "DFS";
  public static final String MT = "MT";
  public static final String MYA = "MYA";
  public static final String MESSAGINGURL = "MessagingURL";
  public static final String MESSAGINGService = "MessagingService";
  /**
   * The two topic patterns differ only in the FCS_MT or FCS_DFS segment, and both have "*" as the
   * third dot-separated segment.
   */
  public static final String MT_TOPIC = "DistributedFileStore.GLOBAL.*.FCS_MT.Keys";
  public static final String DFS_TOPIC = "DistributedFileStore.GLOBAL.*.FCS_DFS.Keys";
  public static final String GLOBAL = "GLOBAL";
  public static final String SANDBOX = "SANDBOX";
  public static final String MESSAGINGSecretKey = "MessagingSecretKey";

  public static final String USER = "user";
  public static final String PASSWORD = "password";
  public static final String PODID = "podid";
  public static final String GEO = "geo";
  public static final String PROTOCOL = "protocol";
  public static final String PREFIX = "prefix";
  public static final String PATH = "path";
  public static final String URL = "url";
  /**
   * These keys are in mixed case while the connection keys just above them are in lower case, so a
   * lookup has to match case exactly.
   */
  public static final String ISSANDBOX = "IsSandbox";
  public static final String ADMTENANT = "AdmTenant";
  public static final String SANDBOXID = "SandboxID";
  public static final String ISSANDBOXWITHDFCS = "IsSandboxWithDFCS";

  // sub cluster tags
  public static final String SUBCLUSTER = "SubCluster";

  // S3 Tags
  public static final String S3_BUCKET_NAME = "s3_bucketname";
  /**
   * All S3 setting keys share the "s3_" prefix and are lower case.
   */
  public static final String S3_DRIVER = "s3_driver";
  public static final String S3_VENDOR = "s3_vendor";
  public static final String S3_REGION = "s3_region";
  public static final String S3_ENDPOINT = "s3_endpoint";
  public static final String S3_URL = "s3_url";

  // --------------------------------------------------------------------------------------------------------------------------------
  //
  // Constants for PREFIX location to locate files in prefix and file name being saved
  // by client side.
  public static final String PREFIXFILE = "FCSCurrentEBSPrefix.txt";
  /**
   * File names used when saving the prefix list and key material on the client side. The keystore,
   * its password file and the key definition file have fixed names.
   */
  public static final String LOCAL_PREFIXFILE = "prefix_list.txt";
  public static final String KEYPASSFILENAME = "keystorepass.key";
  public static final String KEYSTORESFILENAME = "keystore.keystore";
  public static final String KEYDEFINEFILENAME = "keydefine.xml";

  public static final String FCSPROPFILENAME = "framework.properties";
  public static final String PROPERTIES = "properties";
  public static final String FCSASYM = "fcsasym";
  /**
   * The RSA-style and AES aliases use different prefixes, "fcskey" and "fcsaeskey", so alias
   * strings of the two key kinds can be told apart.
   */
  public static final String PRIVATEKEYALIASPREFIX = "fcskey";

  public static final String PRIVATEKEYAESALIASPREFIX = "fcsaeskey";
  public static final String PRIVKEYFILENAME = "privkey";
  public static final String CERTFILENAME  = "cert";
  public static final String ALIASKEYSFILENAME = "alias";
  public static final String AESKEYFILENAME = "aeskey";
  public static final String ALIASAESKEYSFILENAME = "aesalias";
  public static final String EXTRAFILENAME = "extra";


  // Constants for storage site
  public static final String S3StorageSite = "S3";
  /**
   * The storage site name "S3" and the protocol name "s3" differ only in case, so they are not
   * interchangeable in case-sensitive comparisons.
   */
  public static final String S3StorageProtcol = "s3";
  public static final String FileStorageProtcol = "file";

}
