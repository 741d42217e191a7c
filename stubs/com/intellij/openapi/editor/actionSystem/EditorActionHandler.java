// Stand-in for the host platform's EditorActionHandler: what an editor action does at a caret and when it is enabled.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  protected EditorActionHandler() {
  }

  /** Runs the action at [caret], or at the editor's primary caret when [caret] is null. */
  public final void execute(Editor editor, Caret caret, DataContext dataContext) {
    doExecute(editor, caret, dataContext);
  }

  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    throw new UnsupportedOperationException(getClass().getName() + " does not run here");
  }

  /** Whether the action is enabled at [caret], or at the editor's primary caret when [caret] is null. */
  public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
    Caret target = caret != null ? caret : editor.getCaretModel().getPrimaryCaret();
    return isEnabledForCaret(editor, target, dataContext);
  }

  protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
    return true;
  }
}
