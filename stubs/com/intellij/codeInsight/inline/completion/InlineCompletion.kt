// Stand-in for the host platform's InlineCompletion: the inline completion handler installed in an editor.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

object InlineCompletion {
  private val KEY = Key.create<InlineCompletionHandler>("InlineCompletionHandler")

  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = editor.getUserData(KEY)

  /** Installs a handler in [editor] (listening to its document), once. */
  fun install(editor: Editor): InlineCompletionHandler =
    getHandlerOrNull(editor) ?: InlineCompletionHandler(editor).also {
      editor.putUserData(KEY, it)
      editor.document.addDocumentListener(it)
    }
}
