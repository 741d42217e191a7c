/*
 * Keeps the selected Xcode developer-folder path in a State object that subclasses supply and can
 * swap through setState. Subclasses decide in chooseXcodeInstallation how that selection becomes
 * an installation; createXcode builds one from a folder.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.application.ApplicationManager;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The saved choice of Xcode: the selected installation's developer folder. An application service;
 * {@link #chooseXcodeInstallation()} works out the installation to use.
 */
public abstract class XcodeSettingsBase {
  /**
   * volatile so a swapped State is visible across threads. The selectedXcode field inside it is a
   * plain field, written in place by setSelectedXcodeBasePath.
   */
  @NotNull private volatile State myState;

  protected XcodeSettingsBase(@NotNull State state) {
    myState = state;
  }

  public static @NotNull XcodeSettingsBase getInstance() {
    return ApplicationManager.getApplication().getService(XcodeSettingsBase.class);
  }

  public abstract @NotNull XcodeInstallation chooseXcodeInstallation();

  public @NotNull State getState() {
    return myState;
  }

  protected void setState(@NotNull State state) {
    myState = state;
  }

  public @Nullable String getSelectedXcodeBasePath() {
    return myState.selectedXcode;
  }

  public void setSelectedXcodeBasePath(@NotNull String basePath) {
    myState.selectedXcode = basePath;
  }

  public @NotNull XcodeInstallation createXcode(@NotNull File baseFile) {
    return new XcodeInstallation(baseFile);
  }

  public static class State {
    /**
     * null means no Xcode is selected; this is the value the no-argument constructor gives.
     */
    public String selectedXcode;

    public State() {
      this(null);
    }

    public State(@Nullable String selectedXcode) {
      this.selectedXcode = selectedXcode;
    }
  }
}
