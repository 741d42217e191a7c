// Stand-in for the host platform's Caret: a caret offset with its own selection.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface Caret {
  Editor getEditor();

  CaretModel getCaretModel();

  int getOffset();

  void moveToOffset(int offset);

  boolean hasSelection();

  int getSelectionStart();

  int getSelectionEnd();

  String getSelectedText();

  void setSelection(int startOffset, int endOffset);

  void removeSelection();

  boolean isValid();

  default TextRange getSelectionRange() {
    return new TextRange(getSelectionStart(), getSelectionEnd());
  }

  default LogicalPosition getLogicalPosition() {
    return getEditor().offsetToLogicalPosition(getOffset());
  }
}
