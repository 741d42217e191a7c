// Stand-in for the host platform's TypedActionImpl: its raw handler splits the typing command so post-processing undoes apart.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.actionSystem.TypedAction

@Service
class TypedActionImpl : TypedAction() {
  class DefaultRawTypedHandler {
    /** What the running typing command changes from now on is a separate undo step. */
    fun beginUndoablePostProcessing() = CommandProcessor.getInstance().splitCurrentCommand()
  }

  private val rawHandler = DefaultRawTypedHandler()

  fun getDefaultRawTypedHandler(): DefaultRawTypedHandler = rawHandler
}
