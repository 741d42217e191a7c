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

  default VisualPosition getVisualPosition() {
    return getEditor().offsetToVisualPosition(getOffset());
  }

  /** Moves to the offset the position names; a caret in virtual space stands at the line end here. */
  default void moveToVisualPosition(VisualPosition pos) {
    moveToOffset(getEditor().visualPositionToOffset(pos));
  }

  /** Where the selection was started from: the end opposite the caret. */
  default int getLeadSelectionOffset() {
    if (!hasSelection()) return getOffset();
    return getOffset() == getSelectionStart() ? getSelectionEnd() : getSelectionStart();
  }

  default VisualPosition getLeadSelectionPosition() {
    return getEditor().offsetToVisualPosition(getLeadSelectionOffset());
  }

  default VisualPosition getSelectionStartPosition() {
    return getEditor().offsetToVisualPosition(getSelectionStart());
  }

  default VisualPosition getSelectionEndPosition() {
    return getEditor().offsetToVisualPosition(getSelectionEnd());
  }

  /** Selects between the two offsets; the visual positions only matter in virtual space, which this headless editor has not. */
  default void setSelection(VisualPosition startPosition, int startOffset, VisualPosition endPosition, int endOffset) {
    setSelection(Math.min(startOffset, endOffset), Math.max(startOffset, endOffset));
  }

  default LogicalPosition getLogicalPosition() {
    return getEditor().offsetToLogicalPosition(getOffset());
  }
}
