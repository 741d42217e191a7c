// Stand-in for the host platform's EditorAction: an action run by its editor-action handler in the context's editor.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;

public class EditorAction extends AnAction {
  private EditorActionHandler myHandler;

  public EditorAction(EditorActionHandler handler) {
    myHandler = handler;
  }

  public final EditorActionHandler getHandler() {
    return myHandler;
  }

  /** Replaces the handler; returns the one replaced. */
  public final EditorActionHandler setupHandler(EditorActionHandler handler) {
    EditorActionHandler old = myHandler;
    myHandler = handler;
    return old;
  }

  @Override
  public void update(AnActionEvent e) {
    Editor editor = e.getDataContext().getData(CommonDataKeys.EDITOR);
    e.getPresentation().setEnabled(editor != null && myHandler.isEnabled(editor, null, e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getDataContext().getData(CommonDataKeys.EDITOR);
    if (editor != null) myHandler.execute(editor, null, e.getDataContext());
  }
}
