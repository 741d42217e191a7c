/*
 * Mirrors the IDE's configured log categories into the trace scenarios registry's set of
 * additional categories to send. Each change event launches a coroutine on a one-at-a-time
 * dispatcher that reads the current categories and sends them into a channel. A single consumer,
 * started at construction, applies the lists in turn. Because the channel drops the oldest
 * buffered list when full, sending never waits, and a slow consumer only sees the newest pending
 * list.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.logs.LogLevelConfigurationManager
import com.intellij.openapi.diagnostic.getOrLogException
import com.jetbrains.rd.platform.diagnostics.LogTraceScenariosRegistry
import com.jetbrains.rider.coroutines.applicationScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class LogDebugCategorySynchronizer : LogLevelConfigurationManager.Listener {
  /**
   * Parallelism of one makes the read-and-send coroutines run one at a time instead of
   * concurrently.
   */
  private val dispatcher = Dispatchers.Default.limitedParallelism(1)
  private val currentCategories = Channel<List<String>>(onBufferOverflow = BufferOverflow.DROP_OLDEST)

  init {
    applicationScope.launch {
      // Holds the last applied list; it is null before the first one and treated as empty through
      // orEmpty.
      val additionalCategories = AtomicReference<List<String>>()
      currentCategories.consumeEach { list ->
        runCatching {
          val registry = LogTraceScenariosRegistry.getInstanceAsync()
          // Registry is updated whenever the list differs from the one applied last.
          val cleanupNeeded = (additionalCategories.get().orEmpty() != list)
          if (cleanupNeeded) {
            if (logger.isTraceEnabled()) {
              logger.trace("Removing trace registration for additional categories: ${additionalCategories.get().orEmpty().joinToString()}.")
            }
            // Removing before adding keeps categories that appear in both the old and the new
            // list.
            registry.additionalCategoriesToSend.removeAll(additionalCategories.get().orEmpty())
            registry.additionalCategoriesToSend.addAll(list)
            additionalCategories.set(list)
            if (logger.isTraceEnabled()) {
              logger.trace("Requesting logger synchronization for additional categories: ${registry.additionalCategoriesToSend.joinToString()}.")
            }
            registry.synchronizeToLogger(false)
          }
        }.getOrLogException(logger)
      }
    }
  }

  override fun onCategoriesChanged() {
    applicationScope.launch(context = dispatcher) {
      val categories = LogLevelConfigurationManager.getInstance().categories
      currentCategories.send(categories.map { it.category })
    }
  }
}
