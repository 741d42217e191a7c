// Stand-in for the host platform's CloseTabToolbarAction: the toolbar button that closes a tab; what closing means is the subclass's.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class CloseTabToolbarAction extends AnAction {
  protected CloseTabToolbarAction() {
    super("Close");
  }
}
