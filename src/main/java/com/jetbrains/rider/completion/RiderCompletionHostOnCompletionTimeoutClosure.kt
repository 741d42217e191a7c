package com.jetbrains.rider.completion

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

/** Logs what every thread was doing when waiting for completion items timed out. */
internal class RiderCompletionHostOnCompletionTimeoutClosure : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dump = Thread.getAllStackTraces().entries.joinToString("\n\n") { (thread, stack) ->
      "\"${thread.name}\" ${thread.state}\n" + stack.joinToString("\n") { "  at $it" }
    }
    Logger.getInstance(RiderCompletionHost::class.java).warn("Completion items did not come in time; threads:\n$dump")
  }
}
