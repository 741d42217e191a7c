package com.jetbrains.rider.util.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withModalProgress
import com.jetbrains.rd.framework.IRdCall
import kotlinx.coroutines.runBlocking

/**
 * Makes the call and waits for its answer under a modal progress of the project; cancelling the
 * progress cancels the call and gives null.
 */
fun <TReq, TRes> IRdCall<TReq, TRes>.runUnderProgress(
  request: TReq,
  project: Project,
  @NlsContexts.ProgressTitle title: String,
  isCancelable: Boolean = true
): TRes? {
  val cancellation = if (isCancelable) TaskCancellation.cancellable() else TaskCancellation.nonCancellable()
  return try {
    runBlocking {
      withModalProgress(ModalTaskOwner.project(project), title, cancellation) { startSuspending(request) }
    }
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    null
  }
}
