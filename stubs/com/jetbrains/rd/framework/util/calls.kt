// Stand-in for the RPC framework's suspending call handlers.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Answers each call with what [handler] returns, run as a coroutine on [handlerScheduler] and cancelled with the call. */
fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspend(handlerScheduler: IScheduler? = null, handler: suspend (Lifetime, TReq) -> TRes) {
  set(null, null) { lifetime: Lifetime, request: TReq ->
    val task = RdTask<TRes>()
    lifetime.coroutineScope.launch(handlerScheduler?.asCoroutineDispatcher ?: Dispatchers.Default, CoroutineStart.DEFAULT) {
      try {
        task.set(handler(lifetime, request))
      }
      catch (e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) task.setCancelled() else task.fault(e)
      }
    }
    task
  }
}

/** As setSuspend(handlerScheduler, handler); a call's cancellation is told on the scheduler the call came on, whatever [cancellationScheduler]. */
fun <TReq, TRes> IRdEndpoint<TReq, TRes>.setSuspend(cancellationScheduler: IScheduler?, handlerScheduler: IScheduler?, handler: suspend (Lifetime, TReq) -> TRes) =
  setSuspend(handlerScheduler, handler)
