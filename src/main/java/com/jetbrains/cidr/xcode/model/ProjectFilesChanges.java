package com.jetbrains.cidr.xcode.model;

/**
 * What a reload of project files changed, gathered over all files loaded together.
 */
public class ProjectFilesChanges {
  private boolean myBuildSettingsChanged;

  public boolean areBuildSettingsChanged() {
    return myBuildSettingsChanged;
  }

  public void addBuildSettingsChange(boolean changed) {
    myBuildSettingsChanged |= changed;
  }
}
