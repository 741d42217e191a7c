package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.ItemCompletionData
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPrefixRange
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.RdItemCompletionRequest
import com.jetbrains.rider.model.RdMultiCaretItemCompletionRequest

/**
 * The lookup item chosen in [textControlId] for the backend to complete: [completedAction] is the front end's own
 * insertion of it; [resetUndoHistoryToken] marks the undo history from before the insertion.
 */
class RiderItemCompletionRequest(
  val session: ClientAppSession,
  val textControlId: TextControlId,
  val data: ItemCompletionData,
  val lookupSessionId: Int,
  val completedAction: RdPatch,
  val resetUndoHistoryToken: ResetUndoHistoryToken
) : FrontendSimpleRequest(false) {
  // the front end's own insertion goes to the backend with the request
  override val patch: RdPatch get() = completedAction
  override fun createModel(): RdRequest = RdItemCompletionRequest(textControlId, data, lookupSessionId, completedAction)
  override fun debugDescription() = "Complete item '${data.completionItem.shortText}' of lookup $lookupSessionId in $textControlId"
}

/** Like [RiderItemCompletionRequest] for several carets: their state before the insertion and each caret's prefix range. */
class RiderMultiCaretItemCompletionRequest(
  val session: ClientAppSession,
  val data: ItemCompletionData,
  val textControlId: TextControlId,
  val lookupSessionId: Int,
  val caretState: RdCaretState,
  val prefixRanges: List<RdPrefixRange>,
  val completedAction: RdPatch,
  val resetUndoHistoryToken: ResetUndoHistoryToken
) : FrontendSimpleRequest(false) {
  // the front end's own insertion goes to the backend with the request
  override val patch: RdPatch get() = completedAction
  override fun createModel(): RdRequest =
    RdMultiCaretItemCompletionRequest(textControlId, data, lookupSessionId, caretState, prefixRanges, completedAction)
  override fun debugDescription() = "Complete item '${data.completionItem.shortText}' at ${prefixRanges.size} carets of lookup $lookupSessionId in $textControlId"
}
