// Stand-in for the host platform's Editor: a document shown with carets and selections (headless here).
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  boolean isDisposed();

  /** The component the editor's text is shown in; null for an editor shown nowhere. */
  default javax.swing.JComponent getContentComponent() {
    return null;
  }

  /** The editor's outer component; here the one its text is shown in. */
  default javax.swing.JComponent getComponent() {
    return getContentComponent();
  }

  boolean isViewer();

  EditorKind getEditorKind();

  LogicalPosition offsetToLogicalPosition(int offset);

  int logicalPositionToOffset(LogicalPosition pos);

  /** Shown as in the text: no folding or soft wraps in this headless editor. */
  default VisualPosition offsetToVisualPosition(int offset) {
    LogicalPosition pos = offsetToLogicalPosition(offset);
    return new VisualPosition(pos.line, pos.column);
  }

  /** The offset of a visual position; a column past the line end (virtual space) gives the line end. */
  default int visualPositionToOffset(VisualPosition pos) {
    Document document = getDocument();
    if (document.getLineCount() == 0) return 0;
    int line = Math.max(0, Math.min(pos.line, document.getLineCount() - 1));
    int start = document.getLineStartOffset(line);
    return Math.min(start + Math.max(0, pos.column), document.getLineEndOffset(line));
  }

  /** The height of a line in the content component. */
  default int getLineHeight() {
    return EditorGeometry.LINE_HEIGHT;
  }

  /** The top left corner of the character at [offset] in the content component; characters are of one width. */
  default java.awt.Point offsetToXY(int offset) {
    LogicalPosition pos = offsetToLogicalPosition(offset);
    return new java.awt.Point(pos.column * EditorGeometry.CHAR_WIDTH, pos.line * getLineHeight());
  }

  /** As offsetToXY(offset): characters are of one width and lines do not wrap here. */
  default java.awt.Point offsetToXY(int offset, boolean leanForward, boolean beforeSoftWrap) {
    return offsetToXY(offset);
  }

  /** The editor's colours: the global scheme's. */
  default com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
    return com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme();
  }

  /** Typing inserts (no overwrite mode in this headless editor). */
  default boolean isInsertMode() {
    return true;
  }

  /** The editor's scrolling: its whole text is in view. */
  default ScrollingModel getScrollingModel() {
    return new ScrollingModel() { };
  }

  /** The file of the editor's document; null for a document of no file. */
  default com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(getDocument());
  }

  /** The editor's fold regions. */
  default com.intellij.openapi.editor.ex.FoldingModelEx getFoldingModel() {
    return com.intellij.openapi.editor.impl.EditorLayers.folding(this);
  }

  /** The editor's inline elements. */
  default InlayModel getInlayModel() {
    return com.intellij.openapi.editor.impl.EditorLayers.inlays(this);
  }
}
