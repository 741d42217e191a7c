// Stand-in for the host platform's ShowSettingsUtil: opens the settings dialog (an application service, ShowSettingsUtilImpl unless the plug-in replaces it).
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class ShowSettingsUtil {
  public static ShowSettingsUtil getInstance() {
    return ApplicationManager.getApplication().getService(ShowSettingsUtil.class);
  }

  public abstract void showSettingsDialog(Project project, ConfigurableGroup... groups);

  public abstract void showSettingsDialog(Project project, String nameToSelect);

  public abstract void showSettingsDialog(Project project, Configurable toSelect);
}
