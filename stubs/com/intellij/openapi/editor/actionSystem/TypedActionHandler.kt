// Stand-in for the host platform's TypedActionHandler: puts a typed character into an editor.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

fun interface TypedActionHandler {
  fun execute(editor: Editor, charTyped: Char, dataContext: DataContext)
}
