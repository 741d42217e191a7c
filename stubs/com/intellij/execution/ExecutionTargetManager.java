// Stand-in for the host platform's ExecutionTargetManager: a project's run targets are worked out again on update; here it counts the updates.
package com.intellij.execution;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicInteger;

@Service(Service.Level.PROJECT)
public final class ExecutionTargetManager {
  private final AtomicInteger myUpdateCount = new AtomicInteger();

  public static ExecutionTargetManager getInstance(Project project) {
    return project.getService(ExecutionTargetManager.class);
  }

  /** Works the project's targets out again (they may depend on devices and simulators). */
  public static void update(Project project) {
    getInstance(project).myUpdateCount.incrementAndGet();
  }

  public int getUpdateCount() {
    return myUpdateCount.get();
  }
}
