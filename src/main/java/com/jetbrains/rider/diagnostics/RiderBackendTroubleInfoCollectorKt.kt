/*
 * Turns an rd call into a blocking one that shows modal progress until the call settles. The
 * call's promise is tied to a nested lifetime. That lifetime is terminated on success, on error or
 * when the progress is cancelled. The result starts as errorResult and is replaced only on
 * success.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.platform.util.toAsyncPromise
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.services.showModalProgress

import java.util.concurrent.CancellationException

internal fun <TReq : Any, TRes : Any> IRdCall<TReq, TRes>.runSynchronouslyUnderProgress(
  project: Project,
  lifetime: Lifetime,
  @NlsContexts.ProgressTitle title: String,
  isCancelable: Boolean = false,
  req: TReq, errorResult: TRes
): TRes {
  // Terminating ld is how each callback, or a cancellation, ends the modal progress below.
  val ld = lifetime.createNested()
  // Stays errorResult on error, cancellation or a late response.
  var result = errorResult

  start(lifetime, req).toAsyncPromise(ld).onSuccess {
    result = it
    ld.terminate()
  }.onError {
    ld.terminate()
  }

  try {
    // Blocks while showing progress bound to ld.
    showModalProgress(project, ld, title, isCancelable)
  }
  catch (e: CancellationException) {
    // On cancellation ld is terminated, so the result stays errorResult unless the call had
    // already succeeded.
    ld.terminate()
  }

  return result
}
