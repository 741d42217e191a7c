// Stand-in for the host platform's Task: work with a title, run by the ProgressManager in the background or modally.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;
  protected String myTitle;
  private final boolean myCanBeCancelled;

  public Task(Project project, String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
    myCanBeCancelled = canBeCancelled;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() { }

  public void onCancel() { }

  public void onThrowable(Throwable error) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task.class).error(error);
  }

  public void onFinished() { }

  public Project getProject() { return myProject; }

  public String getTitle() { return myTitle; }

  public boolean isCancellable() { return myCanBeCancelled; }

  public boolean isModal() { return false; }

  /** Runs on a pooled thread while the caller goes on. */
  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    public Backgroundable(Project project, String title) {
      this(project, title, true);
    }
  }

  /** Runs while the caller waits. */
  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @Override
    public boolean isModal() { return true; }
  }
}
