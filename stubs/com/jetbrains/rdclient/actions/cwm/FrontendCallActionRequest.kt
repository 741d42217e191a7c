// Stand-in for the host client's request to run an action on the backend: the action's id and the project it runs in.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.requests.FrontendAsyncRequest

class FrontendCallActionRequest(val frontendActionId: String, val project: Project?) : FrontendAsyncRequest {
  override val patch: RdPatch get() = FrontendAsyncRequest.emptyPatch

  override fun toString() = "Call action '$frontendActionId'"
}
