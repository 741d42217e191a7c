/*
 * Routes frontend editor actions and typed keys to the lightweight backend executor when that
 * backend is enabled, and otherwise falls back to the default remote handling of the parent class.
 * The session given at construction is passed with each executor call.
 */
package com.intellij.rider.lightweightBackend.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.rider.lightweightBackend.RiderLightweightBackendExecutor
import com.intellij.rider.lightweightBackend.isLightweightBackendEnabled
import com.intellij.util.getApplication
import com.jetbrains.rider.rdclient.languages.DefaultFrontendRemoteEditorActionHandler

class RiderLightweightBackendRemoteHandler(val session: ClientAppSession) : DefaultFrontendRemoteEditorActionHandler() {

  /**
   * The enabled flag is checked on every call, so changing it takes effect without recreating the
   * handler; the result is whatever the executor or parent returns.
   */
  override fun handleEditorActionSynchronously(frontendEditorActionId: String, editor: Editor): Boolean {
    if (!isLightweightBackendEnabled()) return super.handleEditorActionSynchronously(frontendEditorActionId, editor)
    return RiderLightweightBackendExecutor.getInstance(getApplication())
      .executeEditorActionSynchronously(session, frontendEditorActionId, editor)
  }

  override fun handleTypedKeySynchronously(key: Char, editor: Editor): Boolean {
    if (!isLightweightBackendEnabled()) return super.handleTypedKeySynchronously(key, editor)
    return RiderLightweightBackendExecutor.getInstance(getApplication())
      .typeKeySynchronously(session, key, editor)
  }

  /**
   * Availability follows the same flag, so with the backend off the handler reports itself
   * unavailable even though both handle methods would still delegate to the parent.
   */
  override fun isAvailable(): Boolean {
    return isLightweightBackendEnabled()
  }
}
