// Stand-in for the host platform's SystemInfo: facts about the running OS and Java.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final String OS_NAME = SystemInfoRt.OS_NAME;
  public static final boolean isWindows = SystemInfoRt.isWindows;
  public static final boolean isMac = SystemInfoRt.isMac;
  public static final boolean isLinux = SystemInfoRt.isLinux;
  public static final boolean isUnix = SystemInfoRt.isUnix;
  public static final String JAVA_VENDOR = System.getProperty("java.vendor");
  public static final String JAVA_RUNTIME_VERSION = System.getProperty("java.runtime.version");

  private SystemInfo() {
  }
}
