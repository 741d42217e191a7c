package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A model read from files on disk, reloaded when they change.
 */
public interface XCLoadable {
  void load(@NotNull ProjectFilesChanges changes) throws IOException;

  /**
   * Refuses further changes: for a model that is being saved or dropped.
   */
  void lock();

  /**
   * Fails for a file format this model does not read.
   */
  void checkCompatibility() throws IncompatibleVersionException;

  /**
   * The folder the model stands for (e.g. the .xcodeproj bundle).
   */
  @NotNull
  VirtualFile getLoadableRootFile();

  /**
   * The file its data is read from.
   */
  @NotNull
  VirtualFile getLoadableDataFile();
}
