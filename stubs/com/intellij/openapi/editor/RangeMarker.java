// Stand-in for the host platform's RangeMarker: a range of a document that moves with its edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

public interface RangeMarker {
  Document getDocument();

  int getStartOffset();

  int getEndOffset();

  boolean isValid();

  void dispose();

  /** Whether text inserted right at the end of the range becomes part of it. */
  default boolean isGreedyToRight() {
    return false;
  }

  default void setGreedyToRight(boolean greedy) {
    throw new UnsupportedOperationException("This range cannot grow");
  }

  default TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }
}
