/*
 * Pairs a profiling input file with a snapshot directory and lets callers wait until the snapshot
 * is saved, which complete() signals.
 */
package com.jetbrains.rider.protocol

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

data class InternalAutoBackendProfilingInfo(val inputFile: File, val snapshotDir: File) {
  private val internalDeferred = CompletableDeferred<Unit>()

  /**
   * Exposed as a Job so outside code can wait on it but cannot complete it.
   */
  val snapshotSaved: Job
    get() = internalDeferred

  internal fun complete() {
    internalDeferred.complete(Unit)
  }

  companion object {
    val RIDER_BACKEND_JET_RUN_WITH_SNAPSHOT = "rider.backend.JET_RUN_WITH_SNAPSHOT"
    val RIDER_BACKEND_JET_PROFILER_USE_GLOBAL = "rider.backend.JET_PROFILER_USE_GLOBAL"
  }
}
