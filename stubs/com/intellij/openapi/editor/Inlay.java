// Stand-in for the host platform's Inlay: an element drawn by its renderer at an offset of an editor's text.
package com.intellij.openapi.editor;

public interface Inlay<T extends EditorCustomElementRenderer> extends com.intellij.openapi.Disposable {
  Editor getEditor();

  int getOffset();

  T getRenderer();

  boolean isValid();

  void dispose();

  /** Where the element is drawn in the content component: at its offset, as wide as its renderer says. */
  default java.awt.Rectangle getBounds() {
    java.awt.Point p = getEditor().offsetToXY(getOffset());
    return new java.awt.Rectangle(p.x, p.y, getRenderer().calcWidthInPixels(this), getRenderer().calcHeightInPixels(this));
  }
}
