// Stand-in for the host platform's EditorTextInsertHandler: a paste handler that takes the content to paste from a producer.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.util.Producer;
import java.awt.datatransfer.Transferable;

public interface EditorTextInsertHandler {
  /** Pastes what [producer] gives, or the clipboard when it is null. */
  void execute(Editor editor, DataContext dataContext, Producer<? extends Transferable> producer);
}
