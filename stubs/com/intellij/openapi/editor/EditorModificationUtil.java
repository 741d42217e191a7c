// Stand-in for the host platform's EditorModificationUtil.
package com.intellij.openapi.editor;

public final class EditorModificationUtil {
  private EditorModificationUtil() {
  }

  /** Brings the caret into view; the headless editor shows its whole text, so the caret is always in view. */
  public static void scrollToCaret(Editor editor) {
  }
}
