package com.jetbrains.rider.util.idea

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.editors.RiderBackendInteractionHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Calls the backend and waits for the answer; the protocol's queued work runs meanwhile when the
 * caller is the protocol's thread. Null when [lifetime] ends (or the call is cancelled) first; a
 * failure on the backend is thrown as an [RdFault].
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.syncFromBackend(arg: TReq, lifetime: Lifetime): TRes? {
  val callLifetime = lifetime.createNested()
  try {
    val dispatcher = (this as? IRdDynamic)?.protocol?.scheduler as? IRdDispatcher
    // on the protocol's thread the answer is taken in the queue's order, after what the backend sent before it
    val task = start(callLifetime, arg, dispatcher?.takeIf { it.isActive })
    val done = CountDownLatch(1)
    task.result.advise(callLifetime) { done.countDown() }
    callLifetime.onTermination { done.countDown() }
    if (dispatcher != null && dispatcher.isActive) dispatcher.pumpProtocolQueue { done.count > 0 }
    else while (!done.await(10, TimeUnit.MILLISECONDS) && lifetime.isAlive) Unit
    return task.result.valueOrNull?.unwrap()
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    return null
  }
  finally {
    callLifetime.terminate()
  }
}

/** Like [syncFromBackend] for as long as the project is open. */
fun <TReq, TRes> IRdCall<TReq, TRes>.syncFromBackend(arg: TReq, project: Project): TRes? =
  syncFromBackend(arg, project.lifetime)

/**
 * Like [syncFromBackend] for as long as [lifetime] lasts; [backend] is the project's backend that answers, after the
 * front end's held-back changes have gone to it (none is held back until the answer is in).
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.syncFromBackend(arg: TReq, backend: IdeBackend, lifetime: Lifetime): TRes? {
  val callLifetime = lifetime.createNested()
  try {
    RiderBackendInteractionHelper.getInstance(backend.project).syncFromBackend(callLifetime)
    return syncFromBackend(arg, callLifetime)
  }
  finally {
    callLifetime.terminate()
  }
}

/** Like [syncFromBackend] for as long as [lifetime] lasts; [session] is the client session the call goes through. */
@Suppress("UNUSED_PARAMETER")
fun <TReq, TRes> IRdCall<TReq, TRes>.syncFromBackend(arg: TReq, session: com.intellij.openapi.client.ClientAppSession, lifetime: Lifetime): TRes? =
  syncFromBackend(arg, lifetime)
