// Stand-in for the host platform's CaretListener: told when a caret moves, or carets come and go.
package com.intellij.openapi.editor.event;

public interface CaretListener {
  default void caretPositionChanged(CaretEvent event) {
  }

  default void caretAdded(CaretEvent event) {
  }

  default void caretRemoved(CaretEvent event) {
  }
}
