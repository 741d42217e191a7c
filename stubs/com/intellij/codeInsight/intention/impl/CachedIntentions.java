// Stand-in for the host platform's CachedIntentions: the intentions of one Alt+Enter menu, for a file in an editor.
package com.intellij.codeInsight.intention.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class CachedIntentions {
  private final Project myProject;
  private final PsiFile myFile;
  private final Editor myEditor;

  public CachedIntentions(Project project, PsiFile file, Editor editor) {
    myProject = project;
    myFile = file;
    myEditor = editor;
  }

  public Project getProject() {
    return myProject;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
