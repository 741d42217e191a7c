// Stand-in for the RPC UI layer's action that shows a component of its own in a toolbar.
package com.jetbrains.rd.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

class ComponentActionWrapper(private val factory: () -> JComponent) : AnAction() {
  /** A new component for a toolbar that shows this action. */
  fun createCustomComponent(): JComponent = factory()

  override fun actionPerformed(e: AnActionEvent) {}
}
