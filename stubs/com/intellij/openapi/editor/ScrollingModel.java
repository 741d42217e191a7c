// Stand-in for the host platform's scrolling of editors: the headless editor shows its whole text, so every position is in view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  /** Brings [pos] into view: it is always in view here. */
  default void scrollTo(LogicalPosition pos, ScrollType scrollType) {
  }

  default void scrollToCaret(ScrollType scrollType) {
  }

  /** The part of the content component in view: all of it. */
  default java.awt.Rectangle getVisibleArea() {
    return new java.awt.Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
}
