package com.jetbrains.rider.ui.components

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.util.Key
import java.awt.Dimension
import javax.swing.JButton

/** A button for one action: shows the presentation (its icon, or its text when it has none or asks for it) and runs the action on click. */
class RdActionButton(
  private val action: AnAction,
  private val presentation: Presentation,
  private val place: String,
  minimumSize: Dimension
) : JButton() {
  companion object {
    /** Set on a presentation whose text is shown beside its icon. */
    val SHOW_TEXT: Key<Boolean> = Key.create("RdActionButton.showText")
  }

  init {
    this.minimumSize = minimumSize
    addActionListener { click() }
    refresh()
  }

  private fun event() = AnActionEvent.createFromDataContext(place, presentation, DataManager.getInstance().getDataContext(this))

  /** Updates the action, then shows its presentation. */
  fun refresh() {
    action.update(event())
    icon = presentation.icon
    text = if (presentation.icon == null || presentation.getClientProperty(SHOW_TEXT) == true) presentation.text else null
    toolTipText = presentation.text
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
    isSelected = (action as? ToggleAction)?.isSelected(event()) ?: false
  }

  fun click() {
    ActionUtil.performAction(action, event())
    refresh()
  }
}
