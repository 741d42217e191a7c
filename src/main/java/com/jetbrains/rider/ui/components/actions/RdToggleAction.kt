/*
 * Ties a toggle action to a reactive boolean property: isSelected reads it, setSelected writes it,
 * and while the lifetime lasts each change of the property, made here or elsewhere, renames the
 * template presentation.
 */
package com.jetbrains.rider.ui.components.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rider.ui.components.RdActionButton
import javax.swing.Icon

/** A toggle bound to [selected] for [lifetime]: its text follows the state ([textToggled] when on). */
class RdToggleAction(
  private val selected: IProperty<Boolean>,
  lifetime: Lifetime,
  private val text: String?,
  private val textToggled: String?,
  icon: Icon?,
  showText: Boolean = false
) : ToggleAction(text, null, icon) {
  init {
    templatePresentation.putClientProperty(RdActionButton.SHOW_TEXT, showText)
    // When textToggled is null, the on state keeps text, so a toggle with one label keeps one
    // name.
    selected.advise(lifetime) { templatePresentation.text = if (it) textToggled ?: text else text }
  }

  override fun isSelected(e: AnActionEvent): Boolean = selected.value

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    selected.set(state)
  }
}
