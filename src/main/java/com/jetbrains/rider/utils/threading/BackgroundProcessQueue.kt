package com.jetbrains.rider.utils.threading

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Items processed one at a time, in the order they were queued, on a background thread of the queue's own.
 * A failing item is logged and the next one goes on.
 */
class BackgroundProcessQueue<T>(private val processor: (T) -> Unit) {
  private val pending = AtomicInteger()
  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "BackgroundProcessQueue").apply { isDaemon = true }
  }

  /** No item is waiting or being processed. */
  val isReady: Boolean
    get() = pending.get() == 0

  fun enqueue(item: T) {
    pending.incrementAndGet()
    executor.execute {
      try {
        processor(item)
      } catch (e: Throwable) {
        logger.error(e)
      } finally {
        pending.decrementAndGet()
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(BackgroundProcessQueue::class.java)
  }
}
