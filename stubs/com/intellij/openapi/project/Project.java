// Stand-in for the host platform's Project: the project-level container, here an opened solution folder.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager {
  String getName();

  String getBasePath();

  String getProjectFilePath();

  String getLocationHash();

  boolean isOpen();

  boolean isInitialized();

  boolean isDefault();

  /** The project's folder, when it exists. */
  default VirtualFile getBaseDir() {
    String basePath = getBasePath();
    return basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
  }
}
