package com.jetbrains.rider.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import javax.swing.Icon

/** The sample popup's title-bar button: it tells that it was pressed. */
internal class ShowHelloWorldPopupActionActionPerformedActionClosure1x1(icon: Icon) : DumbAwareAction("Hello World Button", null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    Messages.showInfoMessage("Button pressed", "Test")
  }
}
