// Stand-in for the host platform's DefaultActionGroup: a group whose children are added and removed in order.
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new CopyOnWriteArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(String text) {
    super(text);
  }

  public DefaultActionGroup(AnAction... actions) {
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(String text, List<? extends AnAction> actions) {
    super(text);
    for (AnAction action : actions) add(action);
  }

  /**
   * The action is added with no check in this stub, so duplicates or the group itself get in,
   * unlike the platform's group, which refuses both.
   */
  public void add(AnAction action) {
    myChildren.add(action);
  }

  public void remove(AnAction action) {
    myChildren.remove(action);
  }

  public AnAction[] getChildActionsOrStubs() {
    return myChildren.toArray(new AnAction[0]);
  }

  @Override
  public AnAction[] getChildren(AnActionEvent e) {
    return getChildActionsOrStubs();
  }
}
