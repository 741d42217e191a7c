/*
 * Runs editor actions and typed keys on a lightweight backend synchronously, blocking the calling
 * thread until the backend answers or the user cancels. The public entry points build a phantom
 * request for the editor's text control and pass it to executeSynchronously. That method checks
 * the project, the caret count, the language, the session, the backend pid and flushJob before it
 * sends anything. It then starts the request as a coroutine on the session protocol's dispatcher
 * while the calling thread pumps the protocol queue and drives an overlay progress indicator.
 * runThreadDumper logs and dumps backend threads twice a second while the backend stays silent.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.util.PotemkinOverlayProgress
import com.intellij.openapi.util.Disposer
import com.intellij.psi.util.PsiUtilBase
import com.intellij.rider.lightweightBackend.editor.lightweightTextControlId
import com.intellij.util.application
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rdclient.requests.RequestStatus
import com.jetbrains.rdclient.services.RdActionsSupport
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcesses
import com.jetbrains.rider.model.RiderTypeKeyRequestWithPatch
import com.jetbrains.rider.protocol.backendPidKey
import java.util.concurrent.TimeUnit
import kotlin.io.resolve
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class RiderLightweightBackendExecutor(val serviceScope: CoroutineScope) {
  /**
   * Starts already completed so the first call is accepted; executeSynchronously returns false
   * whenever this job is still active.
   */
  var flushJob: Job = Job().apply { complete() }

  companion object {
    fun getInstance(application: Application): RiderLightweightBackendExecutor = application.service()

    private val logger: Logger = logger<Companion>()
  }

  fun executeEditorActionSynchronously(session: ClientAppSession, frontendActionId: String, editor: Editor): Boolean {
    // The non-null assertion throws for an editor without a lightweight text control id, before
    // any of executeSynchronously's checks run.
    val editorId = editor.lightweightTextControlId!!
    val request = PhantomCallEditorActionRequest(RdActionsSupport.getInstance().getBackendActionId(frontendActionId), editorId, null)
    return executeSynchronously(session, request, editor)
  }

  fun typeKeySynchronously(session: ClientAppSession, key: Char, editor: Editor): Boolean {
    val editorId = editor.lightweightTextControlId!!
    val request = PhantomTypeKeyRequest(key, editorId)
    return executeSynchronously(session, request, editor)
  }

  fun executeSynchronously(session: ClientAppSession, request: FrontendAsyncRequest, editor: Editor): Boolean {
    val project = editor.project
    // Only single-caret editors that belong to a project are handled; anything else returns false
    // without sending a request.
    if (project == null || editor.caretModel.caretCount != 1) {
      return false
    }

    val language = PsiUtilBase.getLanguageInEditor(editor, project)
    // Comparing with != true treats a missing ProtocolLanguageManager the same as an unsupported
    // language.
    if (language == null || ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) != true) {
      logger.warn("Language'$language' isn't supported by backend")
      return false
    }

    val lightweightAppSession = session.lightweightAppSession
    if (lightweightAppSession == null) {
      logger.error("There is no lightweight session")
      return false
    }

    val pid = lightweightAppSession.getUserData(backendPidKey)
    if (pid == null) {
      logger.error("There is no pid for light weight session. Probably process is dead or wasn't started")
      return false
    }

    // While flushJob is still running, callers get false at once instead of blocking on the
    // backend.
    if (!flushJob.isCompleted) {
      logger.warn("Lightweight backend is not responding right now. Cannot execute request ")
      return false
    }

    // The same dispatcher runs the request coroutine and is pumped on this thread, so the request
    // makes progress while the caller waits.
    val lightweightDispatcher = lightweightAppSession.protocol.scheduler.asRdDispatcher
    try {
      // The whole exchange runs inside a write action, so the calling thread holds the write lock
      // until the job finishes or is cancelled.
      application.runWriteAction {
        val start = System.nanoTime()
        logCallDuration {
          val clientSession = lightweightAppSession as ClientSession
          val asyncRequestExecutor = clientSession.getService(FrontendAsyncRequestExecutor::class.java)
            ?: error("Can't find service for $clientSession")

          // Terminating this lifetime at the end cancels its coroutine scope, so the job cannot
          // outlive the call even when pumping throws.
          val lifetimeDef = LifetimeDefinition()
          try {
            val lifetime = lifetimeDef.lifetime
            // UNDISPATCHED runs the job body on the current thread up to its first suspension, so
            // the request is issued before pumping starts.
            val job = lifetime.coroutineScope.launch(
              lightweightDispatcher.asCoroutineDispatcher,
              CoroutineStart.UNDISPATCHED,
              RiderLightweightBackendExecutorExecuteSynchronouslyJobClosure1x1x1x1(
                asyncRequestExecutor, request, this@RiderLightweightBackendExecutor, pid, start, lightweightAppSession
              )
            )
            val progressIndicator = PotemkinOverlayProgress(editor.component)
            try {
              // The overlay shows only after 300 ms, so quick answers show no UI.
              progressIndicator.delayInMillis = 300
              // Keep pumping the protocol queue until the request job finishes or the user cancels it
              lightweightDispatcher.pumpProtocolQueue {
                progressIndicator.interact()
                if (progressIndicator.isCanceled) {
                  job.cancel()
                }
                // Pumping goes on after a cancel until the cancelled job has actually completed.
                !job.isCompleted
              }
            } finally {
              // Disposed even if pumping throws, so the overlay never stays over the editor.
              Disposer.dispose(progressIndicator)
            }
          } finally {
            lifetimeDef.terminate()
          }
        }
      }
    } catch (e: ProcessCanceledException) {
      // A ProcessCanceledException is logged as an error, while other exceptions are logged only
      // at debug level; both then fall through to the status check.
      getLogger().error("Synchronous call to lightweight backend for '$request' request was cancelled by timeout")
    } catch (e: Exception) {
      getLogger().debug("Lightweight backend couldn't execute request '$request'", e)
    }

    // The result comes only from the request status, so a cancelled or failed request yields false
    // even when no exception was thrown.
    return request.status == RequestStatus.COMPLETED
  }

  // Periodically dumps threads of the lightweight backend while it stays unresponsive
  @Suppress("LocalVariableName")
  internal suspend fun CoroutineScope.runThreadDumper(lightweightBackendPid: Long, start: Long) {
    // Failures inside the loop go to getOrLogException with the companion logger instead of
    // escaping directly.
    runCatching {
      val BACKEND_THREAD_DUMP_DIR = RiderEnvironment.backendThreadDumpDir
      val OUTPUT_FILE_NAME = "LightweightBackend_$lightweightBackendPid"
      // The loop ends only when the scope is cancelled; each pass waits 500 ms and then spends
      // however long the dump takes.
      while (isActive) {
        delay(500.milliseconds)
        val s = "There is no response for ${elapsedMillis(start)} seconds from lightweight backend: $lightweightBackendPid. Dump threads"
        logger.warn(s)
        val report = CollectThreadDumpRequest.automaticDiagnosticsSuppressThrottling(s)
        // The dump goes to a file named after the pid in the backend dump directory; a null result
        // skips the follow-up message.
        val dump = requestThreadDumpForClrProcesses(report, lightweightBackendPid, BACKEND_THREAD_DUMP_DIR.resolve(OUTPUT_FILE_NAME))
        // Stops after a possibly long dump if the call finished in the meantime, so no stale
        // message is logged.
        ensureActive()
        dump?.let { ourDump ->
          val message = s + ". Check ThreadDumps: ${ourDump.file.absolutePath}"
          // Escalates once the total wait reaches 5000 ms: at 1200 ms the message is a warning, at
          // 5300 ms it is an error.
          if (elapsedMillis(start) >= 5000) {
            logger.error(message)
          } else {
            logger.warn(message)
          }
        }
      }
    }.getOrLogException(logger)
  }

  private fun elapsedMillis(start: Long): Long {
    // Converts a nanoTime difference to milliseconds, for example 2_500_000_000 ns gives 2500.
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
  }

  /**
   * If the block throws, the debug line is skipped and the exception propagates to the caller.
   */
  private fun logCallDuration(block: () -> Unit) {
    val start = System.currentTimeMillis()
    block()
    val end = System.currentTimeMillis()
    getLogger().debug("Synchronous call to lightweight backend took: '${(end - start)}' milliseconds")
  }

  private fun getLogger(): Logger {
    return logger<RiderLightweightBackendExecutor>()
  }

  /**
   * A phantom simple request whose model is a type-key request for this character and editor, with
   * a null patch.
   */
  class PhantomTypeKeyRequest(private val char: Char, val editorId: TextControlId) : FrontendSimpleRequest(isPhantom = true) {
    override fun createModel(): RdRequest = RiderTypeKeyRequestWithPatch(char, editorId, null)
    override fun debugDescription(): String {
      return "Phantom type '$char' key, editor=${editorId.toDebugString()}"
    }
  }
}
