/*
 * Wraps one typed character, its editor id and a recorded patch as a frontend async request whose
 * protocol model depends on whether a patch is present.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.editorActions.cwm.FrontendTypeKeyRequestBase
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rider.model.RdMultiCaretTypeKeyRequest

internal class RiderFrontendOnlyTypeKeyRequest(patch: RdPatch,
                                               val charTyped: Char,
                                               val editorId: TextControlId,
                                               session: ClientAppSession,
                                               resetUndoHistoryToken: ResetUndoHistoryToken?) :
  FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken),
  FrontendTypeKeyRequestBase {
  /**
   * Example: typing 'a' with a non-null patch yields RdMultiCaretTypeKeyRequest('a', patch,
   * editorId); with patch null the elvis falls back to RdTypeKeyRequest('a', editorId), which
   * carries no patch.
   */
  override fun createModel(): RdRequest =
    patch?.let { RdMultiCaretTypeKeyRequest(charTyped, it, editorId) } ?: RdTypeKeyRequest(charTyped, editorId)

  override fun debugDescription() = "MultiCaret Key:$charTyped Patch: ${patch.printToString()}"
}
