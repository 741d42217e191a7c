// Stand-in for the host platform's MultiCaretCodeInsightAction: an editor action its handler runs at every caret.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class MultiCaretCodeInsightAction extends AnAction {
  /** What the action does at one caret of an editor. */
  protected abstract void invoke(Editor editor, Caret caret);

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getDataContext().getData(CommonDataKeys.EDITOR);
    if (editor == null) return;
    for (Caret caret : editor.getCaretModel().getAllCarets()) invoke(editor, caret);
  }
}
