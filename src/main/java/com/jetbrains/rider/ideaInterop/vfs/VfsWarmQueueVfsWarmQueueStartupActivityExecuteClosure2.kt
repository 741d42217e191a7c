package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

// On the UI thread: the project's watch-root host starts warming the solution folder
internal class VfsWarmQueueVfsWarmQueueStartupActivityExecuteClosure2(private val project: Project) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    VfsWatchRootHost.getInstance(project).startup()
  }
}
