// Stand-in for the host platform's PlatformUtils: this host runs one product, the .NET front end, so the
// checks for the platform's other products answer false.
package com.intellij.util;

public final class PlatformUtils {
  public static final String PLATFORM_PREFIX_KEY = "idea.platform.prefix";
  private static final String PREFIX = "DotNetFrontend";

  public static String getPlatformPrefix() { return PREFIX; }

  public static boolean isRider() { return true; }

  public static boolean isJetBrainsProduct() { return true; }

  public static boolean isWebStorm() { return false; }

  public static boolean isPhpStorm() { return false; }

  public static boolean isCLion() { return false; }

  public static boolean isAppCode() { return false; }

  public static boolean isCidr() { return false; }

  public static boolean isDataGrip() { return false; }

  public static boolean isIntelliJ() { return false; }

  public static boolean isFleetBackend() { return false; }
}
