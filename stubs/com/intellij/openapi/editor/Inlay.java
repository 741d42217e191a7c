// Stand-in for the host platform's Inlay: an element drawn by its renderer at an offset of an editor's text.
package com.intellij.openapi.editor;

public interface Inlay<T extends EditorCustomElementRenderer> {
  Editor getEditor();

  int getOffset();

  T getRenderer();

  boolean isValid();

  void dispose();
}
