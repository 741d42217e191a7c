package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Xcode projects open in an IDE project. A project service; where none is registered the model
 * works on its own files alone.
 */
public abstract class CoreXcodeWorkspace {
  @Nullable
  public static CoreXcodeWorkspace getInstance(@Nullable Project project) {
    return project == null ? null : project.getService(CoreXcodeWorkspace.class);
  }

  @Nullable
  public abstract PBXProjectFile findProject(@Nullable VirtualFile file);

  @NotNull
  public abstract Collection<PBXProjectFile> getAllProjects();

  public abstract void fireProjectChangedNotifications(@NotNull Notifications notifications);

  /**
   * The build settings of the scheme and configuration chosen for the reference's target, if any.
   */
  @Nullable
  public abstract BuildSettingsProvider getPreferredBuildSettingsProvider(@NotNull PBXReference reference);

  public abstract boolean ensureFilesWritable(@NotNull VirtualFile... files);

  @Nullable
  public abstract BuildLocationPaths getDerivedBuildLocationPaths();
}
