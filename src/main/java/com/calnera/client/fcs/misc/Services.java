/*
 * Static one-line wrappers over String's split, replace, replaceAll and matches. The regex
 * arguments use java.util.regex syntax, while replace matches its target literally, and a null str
 * throws NullPointerException.
 */
package com.calnera.client.fcs.misc;

public class Services
{
  public static final String[] split(String str, String regex)
  {
    return str.split(regex);
  }

  public static final String[] split(String str, String regex, int limit) {
    return str.split(regex, limit);
  }

  public static String replace(String str, String target, String replacement)
  {
    return str.replace(target, replacement);
  }

  public static final String replaceAll(String str, String regex, String replacement) {
    return str.replaceAll(regex, replacement);
  }

  public static final boolean matches(String str, String regex) {
    return str.matches(regex);
  }
}
