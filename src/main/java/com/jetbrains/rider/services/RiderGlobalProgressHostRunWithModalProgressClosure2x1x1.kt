package com.jetbrains.rider.services

import com.intellij.platform.util.progress.RawProgressReporter
import kotlinx.coroutines.CoroutineScope

/** The body of a modal progress on the UI thread: the reporter goes to the handler first, then the action runs. */
internal class RiderGlobalProgressHostRunWithModalProgressClosure2x1x1<T>(
  private val progressHandler: (RawProgressReporter) -> Unit,
  private val reporter: RawProgressReporter,
  private val action: suspend () -> T
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(scope: CoroutineScope): T {
    progressHandler(reporter)
    return action()
  }
}
