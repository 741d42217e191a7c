// Stand-in for the RPC framework's schedulers: one that runs actions at once, one that runs them on its own thread.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/** Runs every action on the calling thread, at once. */
object SynchronousScheduler : IScheduler {
  override val isActive: Boolean get() = true
  override val executionOrder: ExecutionOrder get() = ExecutionOrder.Sequential
  override fun queue(action: () -> Unit) = action()
  override fun flush() {}
}

/** Runs the queued actions one after another on a daemon thread named [name], until [lifetime] ends. */
class SingleThreadScheduler(lifetime: Lifetime, val name: String) : IScheduler {
  private val actions = LinkedBlockingQueue<() -> Unit>()
  val tasksInQueue = AtomicInteger()
  @Volatile private var stopped = false

  private val thread = Thread({
    while (!stopped) {
      val action = try { actions.take() } catch (e: InterruptedException) { break }
      try {
        action()
      } catch (e: Throwable) {
        System.err.println("$name: action failed: $e")
      } finally {
        tasksInQueue.decrementAndGet()
      }
    }
  }, name).apply { isDaemon = true; start() }

  init {
    lifetime.onTermination {
      stopped = true
      actions.add {}
    }
  }

  override val isActive: Boolean get() = Thread.currentThread() === thread
  override val executionOrder: ExecutionOrder get() = ExecutionOrder.Sequential

  override fun queue(action: () -> Unit) {
    tasksInQueue.incrementAndGet()
    actions.add(action)
  }

  override fun flush() {
    if (isActive || stopped) return
    val done = CountDownLatch(1)
    queue { done.countDown() }
    done.await()
  }
}
