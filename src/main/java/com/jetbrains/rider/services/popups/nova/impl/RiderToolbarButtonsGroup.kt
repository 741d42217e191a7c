package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.ide.model.popups.RdPopupButton
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.fire

/** The title-bar buttons the backend gives a popup, as actions: performing one tells the backend it was pressed. */
class RiderToolbarButtonsGroup(private val buttons: List<RdPopupButton>) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = buttons.map { button ->
    object : AnAction(button.text, null, button.icon?.fromModel()) {
      override fun actionPerformed(e: AnActionEvent) = button.click.fire()
    }
  }.toTypedArray()
}
