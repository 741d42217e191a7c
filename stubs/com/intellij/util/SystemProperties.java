// Stand-in for the host platform's SystemProperties.
package com.intellij.util;

public final class SystemProperties {
  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int getIntProperty(String key, int defaultValue) {
    try {
      return Integer.parseInt(System.getProperty(key));
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }
}
