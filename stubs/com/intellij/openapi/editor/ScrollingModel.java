// Stand-in for the host platform's scrolling of editors: the headless editor shows its whole text, so every position is in view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  /** Brings [pos] into view: it is always in view here. */
  default void scrollTo(LogicalPosition pos, ScrollType scrollType) {
  }

  default void scrollToCaret(ScrollType scrollType) {
  }
}
