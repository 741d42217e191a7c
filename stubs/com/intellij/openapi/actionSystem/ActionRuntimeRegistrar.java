// Stand-in for the host platform's ActionRuntimeRegistrar: registers actions and puts them into groups at run time.
package com.intellij.openapi.actionSystem;

public interface ActionRuntimeRegistrar {
  AnAction getActionOrStub(String actionId);

  void registerAction(String actionId, AnAction action);

  void unregisterAction(String actionId);

  void addToGroup(AnAction group, AnAction action);

  void removeFromGroup(AnAction group, AnAction action);
}
