// Stand-in for the host platform's OS: the operating system family.
package com.intellij.util.system;

import com.intellij.openapi.util.SystemInfoRt;

public enum OS {
  Windows, macOS, Linux, FreeBSD, Other;

  public static final OS CURRENT = SystemInfoRt.isWindows ? Windows : SystemInfoRt.isMac ? macOS : SystemInfoRt.isLinux ? Linux : Other;
}
