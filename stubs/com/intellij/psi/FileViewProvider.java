// Stand-in for the host platform's FileViewProvider: a PSI file's document and the languages it is parsed in.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;

import java.util.Set;

public final class FileViewProvider {
  private final PsiFile myFile;

  public FileViewProvider(PsiFile file) {
    myFile = file;
  }

  public Document getDocument() {
    return myFile.getVirtualFile() == null ? null : FileDocumentManager.getInstance().getDocument(myFile.getVirtualFile());
  }

  public java.util.List<PsiFile> getAllFiles() {
    return java.util.List.of(myFile);
  }

  public Set<Language> getLanguages() {
    return Set.of(myFile.getLanguage());
  }
}
