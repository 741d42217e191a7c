// Stand-in for the host platform's EditorFontType: the styles of the editor font.
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
  PLAIN(java.awt.Font.PLAIN), BOLD(java.awt.Font.BOLD), ITALIC(java.awt.Font.ITALIC), BOLD_ITALIC(java.awt.Font.BOLD | java.awt.Font.ITALIC);

  private final int myStyle;

  EditorFontType(int style) {
    myStyle = style;
  }

  public int getStyle() {
    return myStyle;
  }
}
