// Stand-in for the host platform's HighlighterColors: the colour keys of plain text.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class HighlighterColors {
  public static final TextAttributesKey TEXT = TextAttributesKey.createTextAttributesKey("TEXT");

  private HighlighterColors() {
  }
}
