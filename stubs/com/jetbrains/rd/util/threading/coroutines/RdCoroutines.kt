// Stand-in for the RPC framework's coroutine bridge: runs a suspending block on a scheduler's thread.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** A coroutine dispatcher that queues its work on [scheduler]. */
class RdSchedulerDispatcher(val scheduler: IScheduler) : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = scheduler.queue { block.run() }
}

suspend fun <T> withRdSchedulerContext(scheduler: IScheduler, block: suspend CoroutineScope.() -> T): T =
  withContext(RdSchedulerDispatcher(scheduler), block)
