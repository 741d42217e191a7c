// Stand-in for the host platform's Project: the project-level container, here an opened solution folder.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  String getProjectFilePath();

  String getLocationHash();

  boolean isOpen();

  boolean isInitialized();

  boolean isDefault();
}
