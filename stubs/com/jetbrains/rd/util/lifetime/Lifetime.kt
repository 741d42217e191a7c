// Stand-in for the RPC framework's lifetimes: a lifetime ends once, running what it holds in reverse order.
package com.jetbrains.rd.util.lifetime

enum class LifetimeStatus { Alive, Terminating, Terminated }

sealed class Lifetime {
  abstract val status: LifetimeStatus

  /** Adds [action] to run at termination; false (and nothing added) when the lifetime is no longer alive. */
  abstract fun onTerminationIfAlive(action: () -> Unit): Boolean

  /** Adds [action] to run at termination; runs it at once when the lifetime has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  /** A nested lifetime handed to [atomicAction] as soon as it is made. */
  fun createNested(atomicAction: (LifetimeDefinition) -> Unit): LifetimeDefinition = createNested().also(atomicAction)

  /** Runs [opening] and holds [terminationAction] while alive; returns null and runs nothing otherwise. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (status != LifetimeStatus.Alive) return null
    val res = opening()
    if (!onTerminationIfAlive(terminationAction)) {
      terminationAction()
      return null
    }
    return res
  }

  /** Runs [opening] and holds [terminationAction] till the end; throws CancellationException when not alive. */
  fun <T> bracketOrThrow(opening: () -> T, terminationAction: () -> Unit): T {
    if (status != LifetimeStatus.Alive) throw kotlinx.coroutines.CancellationException("Lifetime is not alive: $this")
    val res = opening()
    if (!onTerminationIfAlive(terminationAction)) {
      terminationAction()
      throw kotlinx.coroutines.CancellationException("Lifetime is not alive: $this")
    }
    return res
  }

  /** Runs [opening] now and [terminationAction] when this lifetime ends; when it has ended already, both run at once. */
  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T {
    val res = opening()
    onTermination(terminationAction)
    return res
  }

  internal abstract fun remove(action: () -> Unit)

  companion object {
    /** A lifetime for [block] only: it ends when the block returns or throws. */
    inline fun <T> using(block: (Lifetime) -> T): T {
      val definition = LifetimeDefinition()
      try {
        return block(definition.lifetime)
      }
      finally {
        definition.terminate()
      }
    }

    val Eternal: Lifetime = EternalLifetime
    /** The older name of [Eternal]. */
    @get:JvmName("eternalLifetime")
    val eternal: Lifetime get() = Eternal

    fun intersect(vararg lifetimes: Lifetime): LifetimeDefinition {
      val res = LifetimeDefinition()
      for (lt in lifetimes) lt.attach(res)
      return res
    }
  }
}

private object EternalLifetime : Lifetime() {
  override val status get() = LifetimeStatus.Alive
  override fun onTerminationIfAlive(action: () -> Unit) = true
  override fun remove(action: () -> Unit) {}
}

class LifetimeDefinition() : Lifetime() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var myStatus = LifetimeStatus.Alive
  override val status: LifetimeStatus get() = myStatus

  constructor(parent: Lifetime) : this() {
    parent.attach(this)
  }

  val lifetime: Lifetime get() = this

  /** Runs [action] while the lifetime is alive; null when it has ended. */
  fun <T> executeIfAlive(action: () -> T): T? = if (myStatus == LifetimeStatus.Alive) action() else null

  override fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (myStatus != LifetimeStatus.Alive) return false
    actions.add(action)
    true
  }

  override fun remove(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  /** Like terminate(); [supportsTerminationUnderExecuting] tells that it may be called while the lifetime's own code runs, which this host allows always. */
  fun terminate(supportsTerminationUnderExecuting: Boolean) = terminate()

  /** Ends the lifetime: runs the held actions, the last added first. A second call does nothing. */
  fun terminate() {
    val toRun = synchronized(actions) {
      if (myStatus != LifetimeStatus.Alive) return
      myStatus = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      } catch (e: Throwable) {
        System.err.println("Lifetime termination action failed: $e")
      }
    }
    myStatus = LifetimeStatus.Terminated
  }
}

/** Ends [child] with this lifetime, and forgets it here once the child ends on its own. */
private fun Lifetime.attach(child: LifetimeDefinition) {
  val terminateChild: () -> Unit = { child.terminate() }
  if (!onTerminationIfAlive(terminateChild)) {
    child.terminate()
    return
  }
  child.onTerminationIfAlive { remove(terminateChild) }
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = status != LifetimeStatus.Alive

fun Lifetime.intersect(other: Lifetime): LifetimeDefinition = Lifetime.intersect(this, other)

operator fun Lifetime.plusAssign(action: () -> Unit) = onTermination(action)

/** A row of lifetimes under [parent] where starting the next one ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition = synchronized(this) {
    current?.terminate()
    LifetimeDefinition(parent).also { current = it }
  }

  fun terminateCurrent() = synchronized(this) {
    current?.terminate()
    current = null
  }

  val isTerminated: Boolean get() = synchronized(this) { current?.isAlive != true }

  /** Starts the next lifetime (ending the current one) and runs [action] with it. */
  fun defineNext(action: (LifetimeDefinition, Lifetime) -> Unit) {
    val next = next()
    action(next, next.lifetime)
  }
}

/** A lifetime that ends as soon as any of [lifetimes] ends. */
fun defineIntersection(vararg lifetimes: Lifetime): LifetimeDefinition = Lifetime.intersect(*lifetimes)
