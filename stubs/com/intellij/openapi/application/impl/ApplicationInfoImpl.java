// Stand-in for the host platform's application info: the build number of this host.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.util.BuildNumber;

public final class ApplicationInfoImpl {
  private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();
  private final BuildNumber myBuild = BuildNumber.fromString(System.getProperty("idea.build.number", "FE-1.0.SNAPSHOT"));

  public static ApplicationInfoImpl getShadowInstance() {
    return INSTANCE;
  }

  public BuildNumber getBuild() {
    return myBuild;
  }

  public boolean isEAP() {
    return false;
  }
}
