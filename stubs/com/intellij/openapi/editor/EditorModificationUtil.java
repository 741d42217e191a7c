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

  /** What [producer] gives, or the clipboard's content when there is no producer; null when there is nothing. */
  public static java.awt.datatransfer.Transferable getContentsToPasteToEditor(com.intellij.util.Producer<? extends java.awt.datatransfer.Transferable> producer) {
    if (producer != null) return producer.produce();
    return com.intellij.openapi.ide.CopyPasteManager.getInstance().getContents();
  }

  /** Whether the editor's document may be changed: not in a viewer, nor in a read-only document. */
  public static boolean checkModificationAllowed(Editor editor) {
    return !editor.isViewer() && editor.getDocument().isWritable();
  }

  /** Asks to make the editor's file writable, as the writing-access providers answer; true when it may be written. */
  public static boolean requestWriting(Editor editor) {
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.getDocument());
    if (file == null) return true;
    for (com.intellij.openapi.vfs.WritingAccessProvider provider :
      com.intellij.openapi.extensions.ExtensionPointName.<com.intellij.openapi.vfs.WritingAccessProvider>create("com.intellij.writingAccessProvider").getExtensionList()) {
      if (!provider.requestWriting(java.util.List.of(file)).isEmpty()) return false;
    }
    return true;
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
