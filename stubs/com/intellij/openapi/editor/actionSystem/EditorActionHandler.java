// Stand-in for the host platform's EditorActionHandler: what an editor action does at a caret.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  /** Runs the action in [editor], at [contextCaret] when one is given. */
  public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
    doExecute(editor, contextCaret, dataContext);
  }

  protected abstract void doExecute(Editor editor, Caret caret, DataContext dataContext);
}
