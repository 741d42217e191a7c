// Stand-in for the RPC client layer's synchronous calls: send a request and wait for its answer.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The answer to [request], or null when none comes within [timeouts] or [lifetime] ends first; a fault is thrown. */
fun <TReq, TRes> IRdCall<TReq, TRes>.callSynchronously(request: TReq, protocol: IProtocol, lifetime: Lifetime = Lifetime.Eternal,
                                                       timeouts: RpcTimeouts? = null): TRes? {
  val callLifetime = lifetime.createNested()
  try {
    val done = CountDownLatch(1)
    val task = start(callLifetime, request)
    task.result.advise(callLifetime) { done.countDown() }
    callLifetime.onTermination { done.countDown() }
    done.await((timeouts ?: RpcTimeouts.default).errorAwaitTimeMs, TimeUnit.MILLISECONDS)
    return task.result.valueOrNull?.unwrap()
  }
  finally {
    callLifetime.terminate()
  }
}
