// Stand-in for the RPC client layer's synchronous calls: send a request and wait for its answer, running the protocol's
// queue meanwhile when called on its thread.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The answer to [request] (a bindable one bound while [lifetime] lasts), or null when none comes within [timeouts] or [lifetime] ends first; a fault is thrown. */
fun <TReq, TRes> IRdCall<TReq, TRes>.callSynchronously(request: TReq, protocol: IProtocol, lifetime: Lifetime = Lifetime.Eternal,
                                                       timeouts: RpcTimeouts? = null): TRes? {
  val callLifetime = lifetime.createNested()
  try {
    val done = CountDownLatch(1)
    val task = start(lifetime, request)
    task.result.advise(callLifetime) { done.countDown() }
    callLifetime.onTermination { done.countDown() }
    val waitMs = (timeouts ?: RpcTimeouts.default).errorAwaitTimeMs.coerceAtMost(Long.MAX_VALUE / 2)
    val end = System.currentTimeMillis() + waitMs
    val dispatcher = protocol.scheduler as? IRdDispatcher
    if (dispatcher != null && dispatcher.isActive) dispatcher.pumpProtocolQueue { done.count > 0 && System.currentTimeMillis() < end }
    else done.await(waitMs, TimeUnit.MILLISECONDS)
    return task.result.valueOrNull?.unwrap()
  }
  finally {
    callLifetime.terminate()
  }
}
