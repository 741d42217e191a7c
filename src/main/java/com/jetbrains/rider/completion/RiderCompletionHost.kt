package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.editors.RiderBackendInteractionHelper

class RiderCompletionHost(project: Project) : PreemptiveCompletionHost(project) {

  /**
   * Reads the registry flag that decides whether a completion timeout triggers the background
   * closure.
   */
  private fun doNothing(): RegistryValue = Registry.get("rider.completion.timeout.diagnostic")

  override fun shouldBeTriggered(editor: Editor, type: CompletionType): Boolean {
    // Completion is not triggered while a sync from the backend is in progress
    if (RiderBackendInteractionHelper.getInstance(project).isSyncFromBackendInProgress()) return false
    return super.shouldBeTriggered(editor, type)
  }

  override fun completionStarted(sessionLifetime: Lifetime, editor: Editor, offset: Int) {
    // While any remote client session exists, the preemptive start is skipped for every editor,
    // local ones included.
    if (ClientSessionsManager.getAppSessions(ClientKind.REMOTE).any()) {
      return
    }

    super.completionStarted(sessionLifetime, editor, offset)
  }

  override fun onCompletionTimeout() {
    if (doNothing().asBoolean())
      // Runs on the eternal lifetime, so the closure is not cancelled when the completion session
      // ends.
      Lifetime.Eternal.launchBackground(action = RiderCompletionHostOnCompletionTimeoutClosure())
  }
}
