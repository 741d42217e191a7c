// Stand-in for the host platform's ActionPlaces: marks of where and how actions run.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

public final class ActionPlaces {
  private ActionPlaces() {
  }

  /** Set on an editor whose editor actions are to run on the front end alone. */
  public static final String CALL_HIERARCHY_VIEW_POPUP = "CallHierarchyViewPopup";
  public static final Key<Boolean> EXECUTE_EDITOR_ACTION_ON_FRONTEND = Key.create("ActionPlaces.EXECUTE_EDITOR_ACTION_ON_FRONTEND");

  public static final String MAIN_MENU = "MainMenu";
}
