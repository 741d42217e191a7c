// Stand-in for the host platform's CommonActionsManager: the expand/collapse-all and occurrence actions of views.
package com.intellij.ide;

import com.intellij.ide.actions.CollapseAllAction;
import com.intellij.ide.actions.ExpandAllAction;
import com.intellij.ide.actions.NextOccurenceToolbarAction;
import com.intellij.ide.actions.PreviousOccurenceToolbarAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;

import javax.swing.JComponent;

public class CommonActionsManager {
  private static final CommonActionsManager ourInstance = new CommonActionsManager();

  public static CommonActionsManager getInstance() {
    return ourInstance;
  }

  public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
    AnAction action = new ExpandAllAction(() -> expander);
    // Registers an empty shortcut set, so the action gets no key binding on the component; the
    // platform's manager binds the keymap's expand-all shortcuts here.
    action.registerCustomShortcutSet(CustomShortcutSet.EMPTY, component, null);
    return action;
  }

  public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
    AnAction action = new CollapseAllAction(() -> expander);
    action.registerCustomShortcutSet(CustomShortcutSet.EMPTY, component, null);
    return action;
  }

  public AnAction createPrevOccurenceAction(OccurenceNavigator navigator) {
    return new PreviousOccurenceToolbarAction(navigator);
  }

  public AnAction createNextOccurenceAction(OccurenceNavigator navigator) {
    return new NextOccurenceToolbarAction(navigator);
  }
}
