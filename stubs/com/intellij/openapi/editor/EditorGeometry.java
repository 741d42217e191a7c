// Stand-in for the host platform's editor metrics: the headless host draws no text, so an editor's characters are
// laid out in cells of one fixed size.
package com.intellij.openapi.editor;

final class EditorGeometry {
  static final int LINE_HEIGHT = 16;
  static final int CHAR_WIDTH = 7;

  private EditorGeometry() {
  }
}
