// Stand-in for the host platform's SystemInfoRt: the OS name and kind (macOS when the system property standin.macos names a macOS version).
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfoRt {
  /** The macOS version this machine passes for (e.g. 15.6), so the macOS-only paths run here; the JDK's os.name stays as it is. */
  public static final String STANDIN_MACOS = System.getProperty("standin.macos");
  public static final String OS_NAME = STANDIN_MACOS != null ? "Mac OS X" : System.getProperty("os.name");
  private static final String NAME = OS_NAME.toLowerCase(Locale.ENGLISH);
  public static final boolean isWindows = NAME.startsWith("windows");
  public static final boolean isMac = NAME.startsWith("mac");
  public static final boolean isLinux = NAME.startsWith("linux");
  public static final boolean isUnix = !isWindows;

  private SystemInfoRt() {
  }
}
