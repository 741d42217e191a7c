// Stand-in for the host platform's SystemInfoRt: the OS name and kind.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfoRt {
  public static final String OS_NAME = System.getProperty("os.name");
  private static final String NAME = OS_NAME.toLowerCase(Locale.ENGLISH);
  public static final boolean isWindows = NAME.startsWith("windows");
  public static final boolean isMac = NAME.startsWith("mac");
  public static final boolean isLinux = NAME.startsWith("linux");
  public static final boolean isUnix = !isWindows;

  private SystemInfoRt() {
  }
}
