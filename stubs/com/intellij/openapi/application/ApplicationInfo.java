// Stand-in for the host platform's ApplicationInfo: this host's build number and version parts.
package com.intellij.openapi.application;

import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.util.BuildNumber;

public abstract class ApplicationInfo {
  public static ApplicationInfo getInstance() {
    return ApplicationInfoEx.getInstanceEx();
  }

  public abstract BuildNumber getBuild();

  public abstract String getMajorVersion();

  public abstract String getMinorVersion();

  public abstract String getFullVersion();
}
