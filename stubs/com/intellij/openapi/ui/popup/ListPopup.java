// Stand-in for the host platform's ListPopup: a popup that shows the values of a list step.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
  ListPopupStep getListStep();

  void showInBestPositionFor(com.intellij.openapi.actionSystem.DataContext dataContext);
}
