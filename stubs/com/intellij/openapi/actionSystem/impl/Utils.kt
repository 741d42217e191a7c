// Stand-in for the host platform's action utilities: this headless host has no input event being processed,
// so running "instead of the current input event" is running the block in the given context.
package com.intellij.openapi.actionSystem.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

object Utils {
  suspend fun <T> cancelCurrentInputEventProcessingAndRun(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)
}
