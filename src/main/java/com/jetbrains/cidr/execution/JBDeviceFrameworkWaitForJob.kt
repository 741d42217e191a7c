package com.jetbrains.cidr.execution

import com.intellij.openapi.progress.ProgressIndicator

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.milliseconds

/**
 * Awaits the job completion, suspending this coroutine while checking if the job was cancelled.
 *
 * Instead of calling [job].await() directly, it periodically calls [ProgressIndicator.checkCanceled]
 * until the job is completed, and only then awaits its result.
 */
suspend fun <T> waitForJobWithProgress(job: Deferred<T?>, progressIndicator: ProgressIndicator): T? {
  // This starts false, so an already completed job returns without any check; after each 100 ms
  // wait, cancellation is checked before polling again. The job itself is never cancelled here.
  var cancellationCheckNeeded = false
  while (true) {
    if (cancellationCheckNeeded) {
      progressIndicator.checkCanceled()
      cancellationCheckNeeded = false
    }
    if (!job.isCompleted) {
      delay(100.milliseconds)
      cancellationCheckNeeded = true
    }
    else {
      return job.await()
    }
  }
}
