// Stand-in for the host platform's AutoScrollToSourceHandler: while its mode is on, selecting in a tree navigates to
// the selection's source.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.pom.Navigatable;

import javax.swing.JTree;
import java.awt.Component;

public abstract class AutoScrollToSourceHandler {
  protected abstract boolean isAutoScrollMode();

  protected abstract void setAutoScrollMode(boolean state);

  public void install(JTree tree) {
    tree.addTreeSelectionListener(e -> {
      if (isAutoScrollMode() && tree.getSelectionCount() == 1) scrollToSource(tree);
    });
  }

  /** Navigates, without taking the focus, to the navigatable the component's data provider names. */
  protected void scrollToSource(Component tree) {
    Navigatable navigatable = UiDataProvider.dataContextOf(tree).getData(CommonDataKeys.NAVIGATABLE);
    if (navigatable != null && navigatable.canNavigateToSource()) navigatable.navigate(false);
  }

  public ToggleAction createToggleAction() {
    return new ToggleAction("Autoscroll to Source") {
      @Override
      public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
      }

      @Override
      public boolean isSelected(AnActionEvent e) {
        return isAutoScrollMode();
      }

      @Override
      public void setSelected(AnActionEvent e, boolean state) {
        setAutoScrollMode(state);
      }
    };
  }
}
