/*
 * Runs a block through the platform helper that cancels current input-event processing. The block
 * is dispatched on the coroutine dispatcher built from an rd scheduler and wrapped in
 * DelegatingActionCookie.using.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.actionSystem.impl.Utils
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher

@Suppress("UnstableApiUsage")
suspend fun <T> runOnSchedulerWithActionInterruption(scheduler: IScheduler, block: () -> T): T =
  Utils.cancelCurrentInputEventProcessingAndRun(scheduler.asCoroutineDispatcher) {
    runWithActionCookie(block)
  }

private fun <T> runWithActionCookie(block: () -> T) =
  DelegatingActionCookie.using {
    block()
  }
