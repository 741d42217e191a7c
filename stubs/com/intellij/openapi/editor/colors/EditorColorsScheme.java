// Stand-in for the host platform's EditorColorsScheme: a named colour scheme, the text attributes of each key.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorColorsScheme {
  String getName();

  /** The attributes of [key]; null when the scheme has none for it. */
  TextAttributes getAttributes(TextAttributesKey key);

  void setAttributes(TextAttributesKey key, TextAttributes attributes);
}
