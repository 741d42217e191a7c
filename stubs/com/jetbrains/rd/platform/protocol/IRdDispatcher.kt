// Stand-in for the RPC platform layer's dispatcher: the protocol scheduler of the front end, which runs
// protocol work on the UI thread; a thread may be let in for a while (allowBackgroundThread...), pumping
// may be held back (suppressPumping), and a caller may run queued work itself while it waits (pumpProtocolQueue).
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdDispatcher : IScheduler {
  /** Posts the queued work to run again. */
  fun repost()

  /** Where background protocol work runs. */
  val backgroundScheduler: IScheduler

  /** Lets the calling thread act as the dispatcher's thread until [lifetime] ends. */
  fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime)

  /** Lets every thread act as the dispatcher's thread until [lifetime] ends. */
  fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime)

  /** Runs queued protocol work on the calling thread for as long as [condition] holds. */
  fun pumpProtocolQueue(condition: () -> Boolean)

  /** Holds back queued protocol work until [lifetime] ends. */
  fun suppressPumping(lifetime: Lifetime)

  fun assertThread() = check(isActive) { "Wrong thread for the protocol: ${Thread.currentThread().name}" }
}

/** Runs queued protocol work on the calling thread until [lifetime] ends. */
fun IRdDispatcher.pumpProtocolQueue(lifetime: Lifetime) {
  if (!java.awt.EventQueue.isDispatchThread()) return pumpProtocolQueue { lifetime.isAlive }
  // on the UI thread the wait is a secondary event loop, as under a modal dialog: the UI's events go on being handled,
  // and between them the protocol's queued work is run here (even while its own draining is held back)
  val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  fun tick() {
    if (!lifetime.isAlive) {
      loop.exit()
      return
    }
    var once = true
    pumpProtocolQueue { lifetime.isAlive && once.also { once = false } }
    java.awt.EventQueue.invokeLater { tick() }
  }
  java.awt.EventQueue.invokeLater { tick() }
  loop.enter()
}

val IScheduler.asRdDispatcher: IRdDispatcher get() = this as IRdDispatcher

@JvmName("asRdDispatcherOf")
fun IScheduler.getAsRdDispatcher(): IRdDispatcher = asRdDispatcher

/** A dispatcher made before the real one exists: it forwards to [actualScheduler] once that is set. */
class SwitchingScheduler(initial: IRdDispatcher) : IRdDispatcher {
  @Volatile var actualScheduler: IRdDispatcher = initial
  override val isActive: Boolean get() = actualScheduler.isActive
  override val executionOrder get() = actualScheduler.executionOrder
  override val backgroundScheduler: IScheduler get() = actualScheduler.backgroundScheduler
  override fun queue(action: () -> Unit) = actualScheduler.queue(action)
  override fun flush() = actualScheduler.flush()
  override fun repost() = actualScheduler.repost()
  override fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) = actualScheduler.allowBackgroundThreadAndSuppressPumping(lifetime)
  override fun allowAllBackgroundThreadsAndSuppressPumping(lifetime: Lifetime) = actualScheduler.allowAllBackgroundThreadsAndSuppressPumping(lifetime)
  override fun pumpProtocolQueue(condition: () -> Boolean) = actualScheduler.pumpProtocolQueue(condition)
  override fun suppressPumping(lifetime: Lifetime) = actualScheduler.suppressPumping(lifetime)
}

/** Runs the protocol's queued work on this thread while [lifetime] lives; the plain-function form. */
@JvmName("pumpProtocolQueueOf")
fun pumpProtocolQueue(dispatcher: IRdDispatcher, lifetime: Lifetime) = dispatcher.pumpProtocolQueue(lifetime)

/** Runs [dispatcher]'s queued protocol work on the calling thread while [condition] holds; TimeoutException after [timeoutMs]. */
fun pumpProtocolQueue(dispatcher: IRdDispatcher, timeoutMs: Long, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  var timedOut = false
  dispatcher.pumpProtocolQueue { condition() && !(System.currentTimeMillis() > end).also { timedOut = it } }
  if (timedOut) throw java.util.concurrent.TimeoutException("The protocol queue was pumped for $timeoutMs ms")
}
