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

  /** The build's date: the host's start date in this host (-Didea.build.date=yyyy-MM-dd sets it). */
  public java.util.Calendar getBuildDate() {
    // Each call gives the current time in UTC unless idea.build.date is set, whereas the platform
    // gives the product's fixed build date.
    java.util.Calendar date = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    String text = System.getProperty("idea.build.date");
    if (text != null) date.setTime(java.util.Date.from(java.time.LocalDate.parse(text).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()));
    return date;
  }

  public java.util.Calendar getMajorReleaseBuildDate() {
    return getBuildDate();
  }

  /** The build number without the product code. */
  public String getApiVersion() {
    return getBuild().asStringWithoutProductCode();
  }

  public String getVersionName() {
    return com.intellij.openapi.application.ApplicationNamesInfo.getInstance().getFullProductName();
  }

  public boolean isEAP() {
    // This is always false in this stub, because ApplicationInfoImpl fixes it. The platform reads
    // it from the product's info.
    return com.intellij.openapi.application.impl.ApplicationInfoImpl.getShadowInstance().isEAP();
  }
}
