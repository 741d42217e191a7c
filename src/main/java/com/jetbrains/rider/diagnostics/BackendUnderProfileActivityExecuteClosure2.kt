package com.jetbrains.rider.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/** The profiling progress lasts until the user cancels it. */
internal class BackendUnderProfileActivityExecuteClosure2 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = awaitCancellation()
}
