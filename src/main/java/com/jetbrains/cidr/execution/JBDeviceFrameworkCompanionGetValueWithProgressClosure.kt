package com.jetbrains.cidr.execution

import com.intellij.openapi.progress.ProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Waits for the background job of [JBDeviceFramework.getValueWithProgress], checking the progress
 * indicator for cancellation.
 */
class JBDeviceFrameworkCompanionGetValueWithProgressClosure<T>(
  private val job: Deferred<T>,
  private val progressIndicator: ProgressIndicator,
) : suspend (CoroutineScope) -> T {
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(scope: CoroutineScope): T = waitForJobWithProgress(job, progressIndicator) as T
}
