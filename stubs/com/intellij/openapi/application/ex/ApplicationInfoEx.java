// Stand-in for the host platform's ApplicationInfoEx: the application info, read from this host's build number.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.util.BuildNumber;

public abstract class ApplicationInfoEx extends ApplicationInfo {
  private static final ApplicationInfoEx INSTANCE = new ApplicationInfoEx() {
    private final ApplicationInfoImpl myImpl = ApplicationInfoImpl.getShadowInstance();

    @Override
    public BuildNumber getBuild() { return myImpl.getBuild(); }

    @Override
    public String getMajorVersion() { return myImpl.getMajorVersion(); }

    @Override
    public String getMinorVersion() { return myImpl.getMinorVersion(); }

    @Override
    public String getFullVersion() { return myImpl.getFullVersion(); }
  };

  public static ApplicationInfoEx getInstanceEx() {
    return INSTANCE;
  }

  public static ApplicationInfoEx getInstance() {
    return INSTANCE;
  }
}
