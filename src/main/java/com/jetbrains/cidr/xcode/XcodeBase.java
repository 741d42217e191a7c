/*
 * Wraps one XcodeInstallation and forwards each path, version and settings query to it.
 * getInstance prefers the registered application service; otherwise it lazily creates a single
 * shared instance using double-checked locking. The installation is built by createInstallation,
 * which subclasses override. It runs once in the constructor and again on each updateInstallation,
 * which replaces the whole object rather than changing it.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.cidr.ToolVersion;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Xcode installation the toolkit works with. The system property xcode.base names its
 * developer folder (e.g. /Applications/Xcode.app/Contents/Developer); without it the default
 * location is used. An application service; without an application one instance is shared.
 */
public class XcodeBase {
  @NonNls public static final String XCODE_BASE_PROPERTY = "xcode.base";
  @NonNls private static final String DEFAULT_BASE = "/Applications/Xcode.app/Contents/Developer";

  /**
   * volatile so that double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile XcodeBase ourDefault;

  /**
   * Only ever reassigned as a whole, so a reader sees either the old installation or the new one;
   * volatile makes the swap visible without locking.
   */
  @NotNull private volatile XcodeInstallation myInstallation;

  public XcodeBase() {
    myInstallation = createInstallation();
  }

  @NotNull
  public static XcodeBase getInstance() {
    final Application application = ApplicationManager.getApplication();
    final XcodeBase service = application == null ? null : application.getService(XcodeBase.class);
    if (service != null) return service;
    XcodeBase result = ourDefault;
    if (result == null) {
      synchronized (XcodeBase.class) {
        // Read again under the lock so that two threads passing the first check still create only
        // one instance.
        result = ourDefault;
        if (result == null) ourDefault = result = new XcodeBase();
      }
    }
    return result;
  }

  @NotNull
  protected XcodeInstallation createInstallation() {
    // The property is read on every call, so updateInstallation picks up a changed value. When it
    // is unset, the default developer folder is used.
    final String base = System.getProperty(XCODE_BASE_PROPERTY);
    return new XcodeInstallation(new File(base != null ? base : DEFAULT_BASE));
  }

  /**
   * Reads the installation again, after the choice of Xcode changed.
   */
  public void updateInstallation() {
    myInstallation = createInstallation();
  }

  @NotNull
  public XcodeInstallation getInstallation() {
    return myInstallation;
  }

  public boolean isInstalled() {
    return myInstallation.isInstalled();
  }

  @NotNull
  public ToolVersion getVersion() {
    return myInstallation.getVersion();
  }

  @NotNull
  public File getBaseFile() {
    return myInstallation.getBaseFile();
  }

  @NotNull
  public String getBasePath() {
    return myInstallation.getBasePath();
  }

  @NotNull
  public File getSubFile(@Nullable @NonNls String relativePath) {
    return myInstallation.getSubFile(relativePath);
  }

  @NotNull
  public String getSubFilePath(@Nullable @NonNls String relativePath) {
    return myInstallation.getSubFilePath(relativePath);
  }

  @NotNull
  public File getApplicationContentsSubFile(@Nullable @NonNls String relativePath) {
    return myInstallation.getApplicationContentsSubFile(relativePath);
  }

  @NotNull
  public String getApplicationsSubFilePath(@Nullable @NonNls String relativePath) {
    return myInstallation.getApplicationsSubFilePath(relativePath);
  }

  @NotNull
  public Dictionary getBuildSettings() {
    return myInstallation.getBuildSettings();
  }

  @NotNull
  public String getApplicationContentsSubFilePath(@Nullable @NonNls String relativePath) {
    return myInstallation.getApplicationContentsSubFilePath(relativePath);
  }

  /**
   * Makes the tools the command line starts see the real macOS version (SYSTEM_VERSION_COMPAT=0),
   * not the 10.16 compatibility one.
   */
  public void applySystemVersionCompat(@NotNull com.intellij.execution.configurations.GeneralCommandLine commandLine) {
    // put replaces any value the command line's environment already holds for this key.
    commandLine.getEnvironment().put("SYSTEM_VERSION_COMPAT", "0");
  }
}
