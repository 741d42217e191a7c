// Stand-in for the RPC platform layer's blocking call that the running progress may cancel.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.progress.ProgressManager
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Calls the other side and waits for the answer, checking for cancellation while it waits (ProcessCanceledException).
 * A bindable answer stays bound for as long as the call's model is.
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.callWithCancellation(request: TReq): TRes {
  val task = start(Lifetime.Eternal, request)
  val waiting = LifetimeDefinition()
  try {
    val done = CountDownLatch(1)
    task.result.advise(waiting) { done.countDown() }
    while (!done.await(10, TimeUnit.MILLISECONDS)) ProgressManager.checkCanceled()
    return task.result.valueOrNull!!.unwrap()
  }
  finally {
    waiting.terminate()
  }
}
