package com.jetbrains.rider.rdclient.languages

import com.intellij.openapi.editor.Editor

/**
 * A session's handler that runs editor actions and typed keys on a backend synchronously, for callers that need the
 * outcome before going on. By default no backend is asked: nothing is handled (false) and the handler is not available.
 */
open class DefaultFrontendRemoteEditorActionHandler {
  open fun handleEditorActionSynchronously(frontendEditorActionId: String, editor: Editor): Boolean = false

  open fun handleTypedKeySynchronously(key: Char, editor: Editor): Boolean = false

  open fun isAvailable(): Boolean = false
}
