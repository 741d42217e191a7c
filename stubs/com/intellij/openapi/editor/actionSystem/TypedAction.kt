// Stand-in for the host platform's TypedAction: typing in editors, with the raw handler that owns typing's undo steps.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.TypedActionImpl

abstract class TypedAction {
  /** The handler typed characters go to. */
  abstract fun getHandler(): TypedActionHandler

  companion object {
    @JvmStatic
    fun getInstance(): TypedAction = ApplicationManager.getApplication().getService(TypedActionImpl::class.java)
  }
}
