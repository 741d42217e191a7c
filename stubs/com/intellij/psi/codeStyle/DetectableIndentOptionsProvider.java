// Stand-in for the host platform's DetectableIndentOptionsProvider: indents detected from a file's text, switched on or
// off per project.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import javax.swing.Icon;

public final class DetectableIndentOptionsProvider {
  private DetectableIndentOptionsProvider() {
  }

  public static void setIndentDetectionEnabled(Project project, boolean enabled) {
    CodeStyle.getSettings(project).AUTODETECT_INDENTS = enabled;
  }

  /** The action that turns detection on, when it is off for the file's project and no other contributor is active. */
  public static AnAction getActivatingIndentDetectionAction(CodeStyleStatusBarUIContributor activeUiContributor, PsiFile file) {
    Project project = file.getProject();
    if (activeUiContributor != null || CodeStyle.getSettings(project).AUTODETECT_INDENTS) return null;
    return DumbAwareAction.create("Enable Indent Detection", e -> setIndentDetectionEnabled(project, true));
  }

  public static Icon getIndentDetectionIcon() {
    return com.intellij.icons.AllIcons.General.Information;
  }
}
