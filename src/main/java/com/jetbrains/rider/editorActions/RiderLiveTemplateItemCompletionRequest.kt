package com.jetbrains.rider.editorActions

import com.jetbrains.rd.ide.model.ItemCompletionData
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.RdLiveTemplateItemCompletionRequest

/** The item chosen in a lookup the backend built ([data] null when no focused item was chosen), for the backend to complete in [textControlId]. */
class RiderLiveTemplateItemCompletionRequest(val data: ItemCompletionData?, val textControlId: TextControlId) : FrontendSimpleRequest(false) {
  override fun createModel(): RdRequest = RdLiveTemplateItemCompletionRequest(data, textControlId)
  override fun debugDescription() = "Complete live template item '${data?.completionItem?.shortText}' in $textControlId"
}
