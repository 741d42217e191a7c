// Stand-in for the host platform's EditorHighlighter: what colours an editor's text (by lexer tokens in the host).
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorHighlighter {
  /** The attributes the text at [offset] is drawn with. */
  TextAttributes getAttributes(int offset);
}
