// Stand-in for the host platform's ApplicationEx: the application with restart.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
  void restart(boolean exitConfirmed);

  void exit(boolean force, boolean exitConfirmed, boolean restart);

  default void exit(boolean force, boolean exitConfirmed) {
    exit(force, exitConfirmed, false);
  }

  default boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, com.intellij.openapi.project.Project project) {
    return com.intellij.openapi.progress.ProgressManager.getInstance().runProcessWithProgressSynchronously(process, progressTitle, canBeCanceled, project);
  }
}
