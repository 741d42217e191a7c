// Stand-in for the host client's editor requests: a typed key or an editor action in an editor, for the patch engine.
package com.jetbrains.rdclient.editorActions.cwm

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult

/** What undo calls an editor action, and the group it merges into. */
class EditorActionInfo(val name: String?, val groupId: Any?)

interface FrontendTypeKeyRequest : FrontendAsyncRequestWithImmediateResult {
  val editorId: TextControlId
}

interface FrontendEditorActionRequest : FrontendAsyncRequestWithImmediateResult {
  val editorId: TextControlId
  val info: EditorActionInfo?
}
