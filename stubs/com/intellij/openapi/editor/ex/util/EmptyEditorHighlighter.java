// Stand-in for the host platform's EmptyEditorHighlighter: draws all text with one set of attributes.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public class EmptyEditorHighlighter implements EditorHighlighter {
  private final TextAttributes myAttributes;

  public EmptyEditorHighlighter(TextAttributes attributes) {
    myAttributes = attributes;
  }

  @Override
  public TextAttributes getAttributes(int offset) {
    return myAttributes;
  }
}
