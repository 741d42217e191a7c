// Stand-in for the host platform's PsiDocumentManager: the PSI file of a document, found through the document's file.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDocumentManager {
  private final Project myProject;

  private PsiDocumentManager(Project project) {
    myProject = project;
  }

  public static PsiDocumentManager getInstance(Project project) {
    return new PsiDocumentManager(project);
  }

  /** Runs [action] once every document is committed; this stand-in's PSI follows the documents at once, so it runs now. */
  public void performWhenAllCommitted(Runnable action) {
    action.run();
  }

  public PsiFile getPsiFile(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    return file == null ? null : PsiManager.getInstance(myProject).findFile(file);
  }

  /** The document of [file]'s virtual file, null when it has none. */
  public Document getDocument(PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null ? null : FileDocumentManager.getInstance().getDocument(virtualFile);
  }

  /** Commits every document; this stand-in's PSI follows the documents at once, so none waits. */
  public void commitAllDocuments() {
  }
}
