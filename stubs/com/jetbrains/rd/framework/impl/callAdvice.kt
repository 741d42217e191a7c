// Stand-in for the RPC framework's start-and-advise helpers of calls: the handler is told of a successful answer only.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime

/** Calls with [request]; [onSuccess] gets the answer when the call succeeds while [lifetime] lasts. */
fun <TReq, TRes> IRdCall<TReq, TRes>.startAndAdviseSuccess(lifetime: Lifetime, request: TReq, onSuccess: (TRes) -> Unit) {
  start(lifetime, request).result.advise(lifetime) { res ->
    if (res is RdTaskResult.Success) onSuccess(res.value)
  }
}

/** Like the lifetime form, for as long as the call is bound. */
fun <TReq, TRes> IRdCall<TReq, TRes>.startAndAdviseSuccess(request: TReq, onSuccess: (TRes) -> Unit) =
  startAndAdviseSuccess(Lifetime.Eternal, request, onSuccess)
