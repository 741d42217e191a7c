/*
 * Wraps the platform's runWithModalProgressBlocking so that Rider progress models can drive a
 * modal progress dialog. runWithModalProgress maps the cancelable flag to a TaskCancellation,
 * obtains a raw reporter for the current step and runs the action on the EDT. showModalProgress
 * uses it with a body that suspends until a lifetime terminates;
 * runWithModalProgressReportedToBackend wraps it in the host's runWithSupplyingProgressToBackend.
 * bindProgress copies model changes into the reporter for as long as a lifetime lives.
 */
@file:JvmName("RiderGlobalProgressHostKt")

package com.jetbrains.rider.services

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RdCancelableProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Show supplied progress to user as modal progress until [lifetime] terminates
 */
fun showModalProgress(project: Project,
                      lifetime: Lifetime,
                      @NlsContexts.ProgressTitle title: String,
                      // Frontend should show cancel button
                      isCancelable: Boolean = false,
                      progressHandler: (RawProgressReporter) -> Unit = {})
  {
    runWithModalProgress(project, title, isCancelable = isCancelable, progressHandler) {
      // Keep the modal progress open until the lifetime terminates
      suspendCancellableCoroutine<Unit> { continuation ->
        if (!lifetime.onTerminationIfAlive(RiderGlobalProgressHostShowModalProgressClosure2x1x1(continuation))) {
          // onTerminationIfAlive returns false when the lifetime has already terminated. Resuming
          // at once closes the dialog instead of leaving it open forever.
          continuation.resume(Unit)
        }
      }
    }
  }


/**
 * Runs suspend computation in new frontend's progress.
 */
@Suppress("DialogTitleCapitalization")
internal fun <T> runWithModalProgress(project: Project,
                                      @NlsContexts.ProgressTitle title: String,
                                      isCancelable: Boolean = false,
                                      progressHandler: (RawProgressReporter) -> Unit = {},
                                      action: suspend () -> T): T {
  // Only a cancellable task gets a cancel button in the modal dialog.
  val cancellation = if (isCancelable) {
    TaskCancellation.cancellable()
  }
  else {
    TaskCancellation.nonCancellable()
  }

  return runWithModalProgressBlocking(ModalTaskOwner.project(project), title, cancellation) {
    // use closes the step's raw reporter when the block ends, normally or by exception.
    internalCurrentStepAsRaw().use {
      val reporter = it.reporter

      // The action, the handler and the reporter are handed to the EDT together, so progress
      // updates and the action both run inside the modal session.
      withContext(Dispatchers.EDT, RiderGlobalProgressHostRunWithModalProgressClosure2x1x1(progressHandler, reporter, action))
    }
  }
}

/**
 * Execute action in EDT. The progress model shared with backend is reflected in the modal progress.
 */
internal fun <T> runWithModalProgressReportedToBackend(
  project: Project,
  @NlsContexts.ProgressTitle taskName: String,
  isCancelable: Boolean,
  action: suspend () -> T
): T {
  // The host supplies a lifetime and a published model. bindProgress ties that model to the
  // dialog's reporter, and the host ends both once action returns or throws.
  return RiderGlobalProgressHost.getInstance(project).runWithSupplyingProgressToBackend(taskName, isCancelable){
    lifetime, progress ->
      runWithModalProgress(project, taskName, isCancelable, { sink -> bindProgress(lifetime, progress, sink) }, action)
  }
}


internal fun bindProgress(lifetime: Lifetime, progressModel: RdCancelableProgress, progressSink: RawProgressReporter) {
  // Fraction is forwarded only for determinate models. The name goes to the main text and text to
  // the details line.
  if (!progressModel.isIndeterminate)
  {
    // Each advise subscription is removed when lifetime terminates, so the reporter is not updated
    // after the task ends.
    progressModel.fraction.advise(lifetime){
        v ->
      progressSink.fraction(v)
    }
  }

  progressModel.name.advise(lifetime){
      t -> progressSink.text(t)
  }

  progressModel.text.advise(lifetime){
      t -> progressSink.details(t)
  }
}
