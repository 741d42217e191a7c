// Stand-in for the host platform's EditorModificationUtil.
package com.intellij.openapi.editor;

public final class EditorModificationUtil {
  private EditorModificationUtil() {
  }

  /** Deletes the primary caret's selection, leaving the caret at its start. */
  public static void deleteSelectedText(Editor editor) {
    SelectionModel selection = editor.getSelectionModel();
    if (!selection.hasSelection()) return;
    int start = selection.getSelectionStart();
    int end = selection.getSelectionEnd();
    selection.removeSelection();
    editor.getDocument().deleteString(start, end);
    editor.getCaretModel().moveToOffset(start);
  }

  /**
   * Inserts [s] at the caret; the caret moves past it when [toMoveCaret]. The headless editor has no overwrite mode,
   * so [toProcessOverwriteMode] changes nothing. Returns the offset after the text.
   */
  public static int insertStringAtCaret(Editor editor, String s, boolean toProcessOverwriteMode, boolean toMoveCaret) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    if (toMoveCaret) editor.getCaretModel().moveToOffset(offset + s.length());
    return offset + s.length();
  }

  /** Brings the caret into view; the headless editor shows its whole text, so the caret is always in view. */
  public static void scrollToCaret(Editor editor) {
  }

  /** The text of [content], or null when it holds none. */
  public static String getStringContent(java.awt.datatransfer.Transferable content) {
    try {
      return content.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)
             ? (String)content.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor) : null;
    }
    catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
      return null;
    }
  }
}
