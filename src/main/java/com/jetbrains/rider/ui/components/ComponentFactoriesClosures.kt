package com.jetbrains.rider.ui.components

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon

/** Runs [onClick] on a left click of an enabled component. */
internal class ComponentFactoriesCompanionPrepareMouseAdapterClosure(private val onClick: () -> Unit) : MouseAdapter() {
  override fun mouseClicked(e: MouseEvent) {
    if (e.button == MouseEvent.BUTTON1 && e.component?.isEnabled != false) onClick()
  }
}

/** An action with [text] and [icon] that runs [onClick]; with [textInToolbar] its button shows the text too. */
internal class ComponentFactoriesCompanionGetAnActionClosure(
  icon: Icon?,
  text: String?,
  private val onClick: () -> Unit,
  textInToolbar: Boolean
) : AnAction(text, null, icon) {
  init {
    templatePresentation.putClientProperty(RdActionButton.SHOW_TEXT, textInToolbar)
  }

  override fun actionPerformed(e: AnActionEvent) = onClick()
}
