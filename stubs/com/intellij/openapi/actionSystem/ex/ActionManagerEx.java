// Stand-in for the host platform's ActionManagerEx: the action manager that actions can be added to and removed from at run time.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionRuntimeRegistrar;

public abstract class ActionManagerEx extends ActionManager {
  public static ActionManagerEx getInstanceEx() {
    return (ActionManagerEx)getInstance();
  }

  public abstract void unregisterAction(String actionId);

  public abstract ActionRuntimeRegistrar asActionRuntimeRegistrar();

  /** The ids of the registered actions that start with the prefix (all of them for ""), sorted. */
  public abstract java.util.List<String> getActionIdList(String idPrefix);
}
