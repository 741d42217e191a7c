package com.jetbrains.rider.settings

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.OptionAction
import java.awt.event.ActionEvent
import javax.swing.Action

/**
 * The Save button of RiderSettingsDialog: saves to the dialog's layer; its options (set by the
 * dialog once the backend lists the layers) save to another layer.
 */
class SaveToAction(private val dialog: RiderSettingsDialog) : DialogWrapper.DialogWrapperAction(RiderSettingsDialog.saveButtonName), OptionAction {
  override fun getOptions(): Array<Action> = emptyArray()

  override fun doAction(e: ActionEvent) = dialog.doOKAction()
}
