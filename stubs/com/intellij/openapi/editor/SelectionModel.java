// Stand-in for the host platform's SelectionModel: the selection of the editor's current caret.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionListener;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  boolean hasSelection();

  String getSelectedText();

  void setSelection(int startOffset, int endOffset);

  void removeSelection();

  /** Removes the selection of the current caret, or of every caret when [allCarets]; this stand-in's editor selects at its current caret only. */
  default void removeSelection(boolean allCarets) {
    removeSelection();
  }

  void addSelectionListener(SelectionListener listener);

  void removeSelectionListener(SelectionListener listener);

  default void addSelectionListener(SelectionListener listener, com.intellij.openapi.Disposable parentDisposable) {
    addSelectionListener(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> removeSelectionListener(listener));
  }
}
