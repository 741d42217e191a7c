package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.ide.toPath
import com.jetbrains.rider.projectView.workspace.FileSystemEntity
import java.io.File

/** Leaves out of watching what lies under a root the workspace model marks as excluded. */
class VfsWatchRootFilter(private val project: Project) {
  fun shouldWatch(file: File): Boolean {
    val snapshot = WorkspaceModel.getInstance(project).currentSnapshot
    val path = file.toPath().toAbsolutePath().normalize()
    return snapshot.entities(FileSystemEntity::class.java)
      .filter { it.exclude }
      .none { path.startsWith(it.url.toPath().toAbsolutePath().normalize()) }
  }
}
