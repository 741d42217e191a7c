// Stand-in for the host platform's DataManager: the data context of what has the focus. This headless host has no
// focused component: the focus is in the open project, in its selected editor (with its caret) when one is open.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.AsyncResult;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.PromiseKt;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;

public class DataManager {
  private static final DataManager ourInstance = new DataManager();

  public static DataManager getInstance() {
    return ourInstance;
  }

  /** The context of the focus, as it is now. */
  public DataContext getDataContext() {
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    Project project = projects.length == 0 ? null : projects[projects.length - 1];
    Editor editor = project == null ? null : FileEditorManager.getInstance(project).getSelectedTextEditor();
    return SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .add(CommonDataKeys.EDITOR, editor)
      .add(CommonDataKeys.CARET, editor == null ? null : editor.getCaretModel().getCurrentCaret())
      .build();
  }

  /** The context of [component]: no component here has context of its own, so the focus's. */
  public DataContext getDataContext(Component component) {
    return getDataContext();
  }

  /** The focus's context, taken on the UI thread after the events queued before this call. */
  public Promise<DataContext> getDataContextFromFocusAsync() {
    CompletableFuture<DataContext> future = new CompletableFuture<>();
    EventQueue.invokeLater(() -> future.complete(getDataContext()));
    return PromiseKt.promiseOf(future);
  }

  public AsyncResult<DataContext> getDataContextFromFocus() {
    CompletableFuture<DataContext> future = new CompletableFuture<>();
    EventQueue.invokeLater(() -> future.complete(getDataContext()));
    return new AsyncResult<>(future);
  }
}
