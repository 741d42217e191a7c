// Stand-in for the host platform's NextOccurenceToolbarAction: goes to the next occurrence of a view and navigates there.
package com.intellij.ide.actions;

import com.intellij.ide.OccurenceNavigator;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class NextOccurenceToolbarAction extends AnAction {
  private final OccurenceNavigator myNavigator;

  public NextOccurenceToolbarAction(OccurenceNavigator navigator) {
    myNavigator = navigator;
    getTemplatePresentation().setText(navigator.getNextOccurenceActionName());
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(myNavigator.hasNextOccurence());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    if (!myNavigator.hasNextOccurence()) return;
    OccurenceNavigator.OccurenceInfo info = myNavigator.goNextOccurence();
    if (info != null && info.getNavigateable() != null && info.getNavigateable().canNavigate()) {
      info.getNavigateable().navigate(true);
    }
  }
}
