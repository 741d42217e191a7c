package com.jetbrains.rider.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rider.model.SettingsLayer
import java.awt.event.ActionEvent

/** The dialog's OK action: saves. */
class RiderSettingsDialogGetOKActionSaveActionClosure(private val dialog: RiderSettingsDialog) : DialogWrapper.DialogWrapperAction(RiderSettingsDialog.saveButtonName) {
  override fun doAction(e: ActionEvent) = dialog.doOKAction()
}

/** The placeholder option of the Save button while the layers load: shows [text], does nothing. */
class RiderSettingsDialogUpdateSaveButtonClosure(text: String) : DialogWrapper.DialogWrapperAction(text) {
  init {
    isEnabled = false
  }

  override fun doAction(e: ActionEvent) {}
}

/** An option of the Save button: saves the dialog's settings to [layer] (named [layerText]). */
class RiderSettingsDialogUpdateSaveButtonLayerActionsClosure2x1x1(
  val layer: SettingsLayer,
  private val host: SettingsViewModelHost,
  private val layerText: String
) : DialogWrapper.DialogWrapperAction(layerText) {
  override fun doAction(e: ActionEvent) = host.saveTo(layerText)
}

/** A group holding one page, for a filtered page that is not a group itself. */
class RiderSettingsDialogFactoryGetOrCreateGroupWrappedGroupedClosure(private val source: Configurable) : ConfigurableGroup {
  override fun getDisplayName(): String = source.displayName

  override fun getConfigurables(): Array<Configurable> = arrayOf(source)
}
