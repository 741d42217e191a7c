// Stand-in for the host platform's OS: the operating system family.
package com.intellij.util.system;

import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.Version;

public enum OS {
  Windows, macOS, Linux, FreeBSD, Other;

  public static final OS CURRENT = SystemInfoRt.isWindows ? Windows : SystemInfoRt.isMac ? macOS : SystemInfoRt.isLinux ? Linux : Other;


  private static OS fromName(String name) {
    final String n = name == null ? "" : name.toLowerCase();
    if (n.startsWith("windows")) return Windows;
    if (n.startsWith("mac")) return macOS;
    if (n.startsWith("linux")) return Linux;
    if (n.startsWith("freebsd")) return FreeBSD;
    return Other;
  }

  /**
   * The running system's version (os.version, or standin.macos), e.g. 15.6 on macOS or the kernel version on Linux.
   */
  public Version parsedVersion() {
    final Version version = Version.parseVersion(version());
    return version != null ? version : new Version(0, 0, 0);
  }

  /** The running system's version as it names it (os.version, or standin.macos). */
  public String version() {
    return SystemInfoRt.STANDIN_MACOS != null ? SystemInfoRt.STANDIN_MACOS : System.getProperty("os.version");
  }
}
