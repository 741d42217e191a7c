package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.services.IdeBackend

/** How a character typed into a backend-served editor reaches the backend: in a typing session or synchronously. */
interface FrontendTypedHandlerStrategy {
  fun typeChar(c: Char, typedHandler: FrontendTypedHandler, editor: Editor, backend: IdeBackend): TypedHandlerDelegate.Result
}
