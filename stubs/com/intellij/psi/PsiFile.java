// Stand-in for the host platform's PsiFile: the parsed form of a file.
package com.intellij.psi;

public interface PsiFile extends PsiFileSystemItem {
  String getName();

  /** The element at the offset: the stand-in parses no file, so it is the file itself while the offset lies inside it. */
  default PsiElement findElementAt(int offset) {
    return offset >= 0 ? this : null;
  }

  /** The type of the file behind it; null for a file with none on disk. */
  default com.intellij.openapi.fileTypes.FileType getFileType() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    return file == null ? null : file.getFileType();
  }

  /** The document of the file behind it, null for a file with none on disk. */
  default com.intellij.openapi.editor.Document getFileDocument() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    return file == null ? null : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file);
  }

  /** The text of its document. */
  default String getText() {
    com.intellij.openapi.editor.Document document = getFileDocument();
    return document == null ? "" : document.getText();
  }

  default int getTextLength() {
    return getText().length();
  }

  default FileViewProvider getViewProvider() {
    return new FileViewProvider(this);
  }

  /** A file is its own containing file. */
  @Override
  default PsiFile getContainingFile() {
    return this;
  }
}
