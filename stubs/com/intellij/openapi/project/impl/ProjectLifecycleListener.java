// Stand-in for the host platform's ProjectLifecycleListener: told on the application's bus when a project has closed.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface ProjectLifecycleListener {
  Topic<ProjectLifecycleListener> TOPIC = new Topic<>(ProjectLifecycleListener.class, Topic.BroadcastDirection.NONE);

  default void afterProjectClosed(Project project) { }
}
