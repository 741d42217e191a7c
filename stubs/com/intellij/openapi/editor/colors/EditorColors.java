// Stand-in for the host platform's EditorColors: the keys of the editor's own colours.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  ColorKey WHITESPACES_COLOR = ColorKey.createColorKey("WHITESPACES", new java.awt.Color(0xAD, 0xAD, 0xAD));
}
