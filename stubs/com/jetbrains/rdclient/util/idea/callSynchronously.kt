// Stand-in for the host client's synchronous protocol call: waits for the answer, running the protocol's queue meanwhile
// when called on its thread, and gives up after the timeouts' error time.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

fun <TReq, TRes> IRdCall<TReq, TRes>.callSynchronously(request: TReq, protocol: IProtocol, timeouts: RpcTimeouts = RpcTimeouts.default): TRes {
  val lifetime = LifetimeDefinition()
  try {
    val done = CountDownLatch(1)
    val task = start(lifetime, request, null)
    task.result.advise(lifetime) { done.countDown() }
    val end = System.currentTimeMillis() + timeouts.errorAwaitTimeMs.coerceAtMost(Long.MAX_VALUE / 2)
    val dispatcher = protocol.scheduler as? IRdDispatcher
    if (dispatcher != null && dispatcher.isActive) dispatcher.pumpProtocolQueue { done.count > 0 && System.currentTimeMillis() < end }
    else done.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
    val result = task.result.valueOrNull ?: throw TimeoutException("No answer in ${timeouts.errorAwaitTimeMs} ms")
    return result.unwrap()
  }
  finally {
    lifetime.terminate()
  }
}
