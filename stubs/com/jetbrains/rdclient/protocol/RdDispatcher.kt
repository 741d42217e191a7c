// Stand-in for the front-end client layer's protocol dispatcher: protocol work is queued and drained on the
// UI thread (the AWT event queue); a thread let in by allowBackgroundThreadAndSuppressPumping counts as the
// dispatcher's thread for a while, suppressPumping holds the draining back, and pumpProtocolQueue drains on
// the calling thread while its condition holds.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.awt.EventQueue
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

open class RdDispatcher(private val application: Application, private val lifetime: Lifetime) : IRdDispatcher {
  private val allowedThreads = Collections.synchronizedSet(HashSet<Thread>())
  private val allThreadsAllowed = AtomicInteger()
  private val suppressed = AtomicInteger()
  private val pending = LinkedBlockingQueue<() -> Unit>()
  private val pumpingThread = ThreadLocal.withInitial { false }

  override val backgroundScheduler: IScheduler by lazy { SingleThreadScheduler(lifetime, "RdDispatcher background") }

  override val executionOrder: ExecutionOrder get() = ExecutionOrder.Sequential

  override val isActive: Boolean
    get() = EventQueue.isDispatchThread() || pumpingThread.get() || allThreadsAllowed.get() > 0 || Thread.currentThread() in allowedThreads

  override fun queue(action: () -> Unit) {
    pending.add(action)
    if (suppressed.get() == 0) repost()
  }

  override fun repost() = EventQueue.invokeLater { drain() }

  private fun drain() {
    if (suppressed.get() > 0) return
    while (true) {
      val action = pending.poll() ?: return
      // the rest get an event of their own first: a nested event loop the action runs (a modal progress) still runs them
      if (pending.isNotEmpty()) repost()
      run(action)
    }
  }

  private fun run(action: () -> Unit) {
    try {
      action()
    }
    catch (e: Throwable) {
      LOG.error(e)
    }
  }

  override fun flush() {
    if (EventQueue.isDispatchThread()) drain() else EventQueue.invokeAndWait { drain() }
  }

  override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) {
    val thread = Thread.currentThread()
    allowedThreads.add(thread)
    suppressPumping(lifetime)
    lifetime.onTermination { allowedThreads.remove(thread) }
  }

  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) {
    allThreadsAllowed.incrementAndGet()
    suppressPumping(lifetime)
    lifetime.onTermination { allThreadsAllowed.decrementAndGet() }
  }

  override fun suppressPumping(lifetime: Lifetime) {
    suppressed.incrementAndGet()
    lifetime.onTermination {
      if (suppressed.decrementAndGet() == 0) repost()
    }
  }

  override fun pumpProtocolQueue(condition: () -> Boolean) {
    pumpingThread.set(true)
    try {
      while (condition()) pending.poll(10, TimeUnit.MILLISECONDS)?.let(::run)
    }
    finally {
      pumpingThread.set(false)
    }
  }

  override fun toString() = "RdDispatcher"

  /** The permitted modalities this dispatcher pumps under. */
  open fun getPermittedModalitiesInstance(): PermittedModalitiesImpl = PermittedModalitiesImpl(application)

  companion object {
    private val LOG = Logger.getInstance(RdDispatcher::class.java)
  }
}
