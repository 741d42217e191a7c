// Stand-in for the host platform's PreviousOccurenceToolbarAction: goes to the previous occurrence of a view and navigates there.
package com.intellij.ide.actions;

import com.intellij.ide.OccurenceNavigator;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class PreviousOccurenceToolbarAction extends AnAction {
  private final OccurenceNavigator myNavigator;

  public PreviousOccurenceToolbarAction(OccurenceNavigator navigator) {
    myNavigator = navigator;
    getTemplatePresentation().setText(navigator.getPreviousOccurenceActionName());
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(myNavigator.hasPreviousOccurence());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    if (!myNavigator.hasPreviousOccurence()) return;
    OccurenceNavigator.OccurenceInfo info = myNavigator.goPreviousOccurence();
    if (info != null && info.getNavigateable() != null && info.getNavigateable().canNavigate()) {
      info.getNavigateable().navigate(true);
    }
  }
}
