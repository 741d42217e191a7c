// Stand-in for the host platform's IntentionAction: an action offered at the caret of an editor (Alt+Enter).
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  String getText();

  String getFamilyName();

  boolean isAvailable(Project project, Editor editor, PsiFile psiFile);

  void invoke(Project project, Editor editor, PsiFile psiFile);

  boolean startInWriteAction();
}
