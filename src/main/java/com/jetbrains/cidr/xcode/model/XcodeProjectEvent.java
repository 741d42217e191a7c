/*
 * Carries six independent change flags as an immutable value, and a listener reads each flag
 * through its getter to decide what to refresh. The flags are set only by the constructor, so an
 * event cannot change after it is sent.
 */
package com.jetbrains.cidr.xcode.model;

/**
 * What changed in the Xcode workspace, as flags.
 */
public final class XcodeProjectEvent {
  /**
   * A shared instance with only the build-settings flag set, which is the fifth constructor
   * argument; the other five flags are false.
   */
  public static final XcodeProjectEvent BUILD_SETTINGS_CHANGED = new XcodeProjectEvent(false, false, false, false, true, false);

  private final boolean myProjectsChanged;
  private final boolean myTargetsChanged;
  private final boolean myReferencesChanged;
  private final boolean myBuildFilesChanged;
  private final boolean myBuildSettingsChanged;
  private final boolean myWorkspaceStateChanged;

  /**
   * The arguments follow the field order. Swapping two booleans still compiles but reports the
   * wrong change.
   */
  public XcodeProjectEvent(boolean projectsChanged,
                           boolean targetsChanged,
                           boolean referencesChanged,
                           boolean buildFilesChanged,
                           boolean buildSettingsChanged,
                           boolean workspaceStateChanged) {
    myProjectsChanged = projectsChanged;
    myTargetsChanged = targetsChanged;
    myReferencesChanged = referencesChanged;
    myBuildFilesChanged = buildFilesChanged;
    myBuildSettingsChanged = buildSettingsChanged;
    myWorkspaceStateChanged = workspaceStateChanged;
  }

  public boolean getProjectsChanged() {
    return myProjectsChanged;
  }

  public boolean getTargetsChanged() {
    return myTargetsChanged;
  }

  public boolean getReferencesChanged() {
    return myReferencesChanged;
  }

  public boolean getBuildFilesChanged() {
    return myBuildFilesChanged;
  }

  public boolean getBuildSettingsChanged() {
    return myBuildSettingsChanged;
  }

  public boolean getWorkspaceStateChanged() {
    return myWorkspaceStateChanged;
  }
}
