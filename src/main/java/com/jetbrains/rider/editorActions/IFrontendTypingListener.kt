package com.jetbrains.rider.editorActions

import com.intellij.openapi.editor.Editor

/** Told on the project's message bus (FrontendTypedHandlerManager.BEFORE_TYPING_SENT) just before a typed key goes to the backend. */
interface IFrontendTypingListener {
  fun beforeSendType(editor: Editor, timestamp: Int, isCompletionTerminator: Boolean)
}
