// Stand-in for the host platform's CodeStyleStatusBarUIContributor: what the status bar's code style widget shows and offers.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface CodeStyleStatusBarUIContributor {
  boolean areActionsAvailable(VirtualFile file);

  AnAction[] getActions(PsiFile file);

  String getActionGroupTitle();
}
