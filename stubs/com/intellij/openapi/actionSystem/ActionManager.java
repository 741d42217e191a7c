// Stand-in for the host platform's ActionManager: the actions registered by id.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;

public abstract class ActionManager {
  public static ActionManager getInstance() {
    return ApplicationManager.getApplication().getService(ActionManager.class);
  }

  public abstract AnAction getAction(String actionId);

  public abstract String getId(AnAction action);

  public abstract void registerAction(String actionId, AnAction action);

  /** A toolbar of the group's actions, shown at the place. */
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return new com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal);
  }

  /** The ids of the registered actions that start with [idPrefix]. */
  public abstract java.util.List<String> getActionIdList(String idPrefix);
}
