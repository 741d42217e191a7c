/*
 * Runs at project startup only when the backend process carries internal profiling info. It shows
 * a cancellable progress that lasts until the user stops it, then writes a get-snapshot command
 * into the info's input file and clears the profiling VM options. Under a non-cancellable
 * progress, it then waits for the snapshot to be saved and announces the first directory in the
 * snapshot folder.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.settings.RdClientDotnetBundle

import java.io.File

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

class BackendUnderProfileActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val backend = project.protocolHost as IProtocolHostWithBackend
    val backendProcess = backend.resharperProcess ?: return
    val info = backendProcess.internalProfilingInfo ?: return
    try {
      withBackgroundProgress(project, RdClientDotnetBundle.message("progress.title.profiling.in.progress.stop.it.manually", "rider.backend"), true,
                             BackendUnderProfileActivityExecuteClosure2())
    }
    catch (e: CancellationException) {
      // cancelling the progress ends the profiling session
    }

    // The catch above swallows the user's cancel, so this throws only if the startup coroutine
    // itself was cancelled.
    coroutineContext.ensureActive()

    info.inputFile.writer().use {
      it.write("##dotTrace[\"get-snapshot\"]")
    }
    clearProfilingProperties()
    withBackgroundProgress(project, RdClientDotnetBundle.message("progress.title.dumping.snapshot"), TaskCancellation.nonCancellable()) {
      info.snapshotSaved.join()
      val snapshotDir = info.snapshotDir.listFiles { it: File -> it.isDirectory }.first()
      DotnetSelfProfilingCommon.showSnapshotSavedNotification(snapshotDir, project)
    }
  }
}
