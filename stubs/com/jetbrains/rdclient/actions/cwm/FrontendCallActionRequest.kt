// Stand-in for the host client's request to run a (non-editor) action on the backend after what the front end did:
// the action's id and the project it runs in.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult

class FrontendCallActionRequest(localPatch: RdPatch, val frontendActionId: String, session: ClientAppSession, val project: Project? = null) :
  FrontendAsyncRequestWithImmediateResult(session, localPatch, null) {
  override fun createModel(): RdRequest = RdCallActionRequest(frontendActionId, patch)

  override fun debugDescription() = "Call action '$frontendActionId'"

  override fun toString() = debugDescription()
}
