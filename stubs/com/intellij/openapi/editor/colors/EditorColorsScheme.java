// Stand-in for the host platform's EditorColorsScheme: a named colour scheme, the text attributes of each key.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorColorsScheme {
  String getName();

  /** The attributes of [key]; null when the scheme has none for it. */
  TextAttributes getAttributes(TextAttributesKey key);

  void setAttributes(TextAttributesKey key, TextAttributes attributes);

  /** The colour of [key]; null when the scheme has none. */
  default java.awt.Color getColor(ColorKey key) {
    return key.getDefaultColor();
  }

  default int getEditorFontSize() {
    return FontPreferences.DEFAULT_FONT_SIZE;
  }

  /** The scheme's editor font of [type]. */
  default java.awt.Font getFont(EditorFontType type) {
    return new java.awt.Font(java.awt.Font.MONOSPACED, type.getStyle(), getEditorFontSize());
  }
}
