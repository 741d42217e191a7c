package com.jetbrains.rider.editorActions

import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

/** What follows a single-caret item insertion: waiting until the requests applied ahead of the backend's answer are through. */
class RiderPatchEngineProtocolItemHandleSingleCaretInsertClosure internal constructor(private val item: RiderItemCompletionRequest) : suspend () -> Unit {
  override suspend fun invoke() {
    FrontendAsyncRequestExecutor.getInstance(item.session).awaitSpeculativeRequests()
  }
}

/** What follows a multi-caret item insertion: the same wait as for one caret. */
class RiderPatchEngineProtocolItemHandleMultiCaretInsertClosure internal constructor(private val item: RiderMultiCaretItemCompletionRequest) : suspend () -> Unit {
  override suspend fun invoke() {
    FrontendAsyncRequestExecutor.getInstance(item.session).awaitSpeculativeRequests()
  }
}
