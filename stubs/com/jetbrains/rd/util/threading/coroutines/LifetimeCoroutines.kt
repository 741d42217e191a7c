// Stand-in for the RPC framework's coroutine helpers tied to lifetimes and schedulers.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Launches [block] in a coroutine cancelled when this lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> Unit
): Job = coroutineScope.launch(context, start, block)

/** Runs [block] with a lifetime that ends when the block ends (normally, with an error, or cancelled). */
suspend fun <T> withLifetime(context: CoroutineContext = EmptyCoroutineContext, action: suspend CoroutineScope.(Lifetime) -> T): T =
  withContext(context) {
    val definition = LifetimeDefinition()
    try {
      coroutineScope { action(definition) }
    }
    finally {
      definition.terminate()
    }
  }

/** A coroutine dispatcher that runs its work through this scheduler. */
val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = object : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = !isActive
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
    override fun toString() = "Dispatcher of ${this@asCoroutineDispatcher}"
  }

/** Runs [action] in a scope that is cancelled when [lifetime] ends; throws CancellationException when it has ended. */
suspend fun <T> lifetimedCoroutineScope(lifetime: Lifetime, action: suspend CoroutineScope.() -> T): T = coroutineScope {
  val job = coroutineContext[Job]!!
  val done = java.util.concurrent.atomic.AtomicBoolean(false)
  val definition = lifetime.createNested()
  if (!definition.onTerminationIfAlive { if (!done.get()) job.cancel() }) job.cancel()
  try {
    action()
  } finally {
    done.set(true)
    definition.terminate()
  }
}
