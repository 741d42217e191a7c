// Stand-in for the host platform's BaseCodeInsightAction: an action that runs its handler on the editor of the context.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilBase;

public abstract class BaseCodeInsightAction extends AnAction {
  protected abstract CodeInsightActionHandler getHandler();

  protected CodeInsightActionHandler getHandler(DataContext dataContext) {
    return getHandler();
  }

  /** Whether the action may run while a lookup is shown. */
  protected boolean isValidForLookup() {
    return false;
  }

  /** The editor of the context; with none there, the project's selected text editor. */
  protected Editor getEditor(DataContext dataContext, Project project, boolean forUpdate) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    return editor != null ? editor : com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).getSelectedTextEditor();
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;
    Editor editor = getEditor(e.getDataContext(), project, false);
    if (editor == null) return;
    PsiFile file = PsiUtilBase.getPsiFileInEditor(editor, project);
    if (file != null) getHandler(e.getDataContext()).invoke(project, editor, file);
  }
}
