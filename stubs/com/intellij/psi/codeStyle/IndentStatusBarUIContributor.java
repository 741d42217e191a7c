// Stand-in for the host platform's IndentStatusBarUIContributor: the status bar's view of a file's indent options
// (their text, hint, icon and the action that turns their source off).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import javax.swing.Icon;

public abstract class IndentStatusBarUIContributor implements CodeStyleStatusBarUIContributor {
  private final CommonCodeStyleSettings.IndentOptions myIndentOptions;

  protected IndentStatusBarUIContributor(CommonCodeStyleSettings.IndentOptions options) {
    myIndentOptions = options;
  }

  public CommonCodeStyleSettings.IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  public abstract String getHint();

  public Icon getIcon() {
    return null;
  }

  public DumbAwareAction createDisableAction(Project project) {
    return null;
  }

  /** The widget's text: the indent kind and size, and the hint. */
  public String getStatusText() {
    String kind = myIndentOptions.USE_TAB_CHARACTER ? "Tab" : myIndentOptions.INDENT_SIZE + " spaces";
    String hint = getHint();
    return hint == null ? kind : kind + " (" + hint + ")";
  }
}
