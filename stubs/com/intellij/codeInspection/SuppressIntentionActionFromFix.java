// Stand-in for the host platform's SuppressIntentionActionFromFix: a suppress fix of an inspection offered as an intention.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class SuppressIntentionActionFromFix implements IntentionAction {
  private final SuppressQuickFix myFix;
  private final String myText;

  public SuppressIntentionActionFromFix(SuppressQuickFix fix, String text) {
    myFix = fix;
    myText = text;
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public String getFamilyName() {
    return myText;
  }

  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile psiFile) {
    return myFix.isAvailable(project, psiFile);
  }

  /** This stand-in has no problem descriptor of the warning at hand, so the fix is applied without one. */
  @Override
  public void invoke(Project project, Editor editor, PsiFile psiFile) {
    myFix.applyFix(project, null);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
