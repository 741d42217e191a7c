// Stand-in for the host platform's PsiUtilBase.
package com.intellij.psi.util;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;

public final class PsiUtilBase {
  private PsiUtilBase() {
  }

  /** The language at the offset: a file of the stand-in holds one language, the file's. */
  public static Language getLanguageAtOffset(PsiFile file, int offset) {
    return file.getLanguage();
  }

  /** The language at the caret of [editor]'s file in [project]; null when the document is of no file. */
  public static Language getLanguageInEditor(com.intellij.openapi.editor.Editor editor, com.intellij.openapi.project.Project project) {
    PsiFile file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    return file == null ? null : getLanguageAtOffset(file, editor.getCaretModel().getOffset());
  }

  /** The PSI file of the editor's document in [project]; null when it has none. */
  public static PsiFile getPsiFileInEditor(com.intellij.openapi.editor.Editor editor, com.intellij.openapi.project.Project project) {
    return com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
  }

  /** Fails when [editor] belongs to a project other than [project]. */
  public static void assertEditorAndProjectConsistent(com.intellij.openapi.project.Project project, com.intellij.openapi.editor.Editor editor) {
    com.intellij.openapi.project.Project editorProject = editor.getProject();
    if (editorProject != null && editorProject != project) {
      throw new AssertionError("Editor of " + editorProject + " used in " + project);
    }
  }
}
