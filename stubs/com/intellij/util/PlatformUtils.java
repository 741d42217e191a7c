// Stand-in for the host platform's PlatformUtils: which IDE this is, told by the "idea.platform.prefix" property.
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() {
  }

  public static String getPlatformPrefix() {
    return System.getProperty("idea.platform.prefix", "Rider");
  }

  public static boolean isRider() {
    return "Rider".equals(getPlatformPrefix());
  }

  public static boolean isCLion() {
    return "CLion".equals(getPlatformPrefix());
  }
}
