// Stand-in for the host client's patch handler context: the patch being applied, how, for which request and session.
package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch
import com.intellij.openapi.application.EDT
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.PatchItemOperationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FrontendRdPatchHandlerContext(
  val session: ClientAppSession,
  val patch: RdPatch,
  val operation: PatchItemOperationType,
  val request: FrontendAsyncRequest?
) {
  /** Runs [block] on the UI thread in the session's request scope, started as [start] says. */
  fun launch(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job =
    FrontendAsyncRequestExecutor.getInstance(session).scope.launch(Dispatchers.EDT, start, block)
}
