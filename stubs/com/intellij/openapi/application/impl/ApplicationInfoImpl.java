// Stand-in for the host platform's application info: the build number of this host.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.util.BuildNumber;

public final class ApplicationInfoImpl {
  private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();
  /**
   * The build number is read from the idea.build.number property, with a fixed default, whereas
   * the platform reads the product's own build number.
   */
  private final BuildNumber myBuild = BuildNumber.fromString(System.getProperty("idea.build.number", "FE-1.0.SNAPSHOT"));

  public static ApplicationInfoImpl getShadowInstance() {
    return INSTANCE;
  }

  public BuildNumber getBuild() {
    return myBuild;
  }

  public String getMajorVersion() {
    return part(0);
  }

  public String getMinorVersion() {
    return part(1);
  }

  public String getMicroVersion() {
    return part(2);
  }

  public String getPatchVersion() {
    return part(3);
  }

  public String getFullVersion() {
    return myBuild.asStringWithoutProductCodeAndSnapshot();
  }

  private String part(int index) {
    String[] parts = myBuild.asStringWithoutProductCodeAndSnapshot().split("\\.");
    return index < parts.length ? parts[index] : null;
  }

  public boolean isEAP() {
    return false;
  }
}
