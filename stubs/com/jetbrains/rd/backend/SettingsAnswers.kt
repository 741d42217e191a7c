// Stand-in backend's side of the settings the front end keeps in sync with it and of its settings dialog: it asks for the front end's registry and logs what comes (the right margin, the values put in its settings storage, the registry, the file encodings, the dialog's save and cancel); its pages and layers are in SettingsPagesAnswers.kt.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.model.dialog.getRiderSettingsModel
import com.jetbrains.rider.model.settingsViewModel

fun Backend.bindSettings() {
  val model = protocol.settingsModel
  model.rightMargin.advise(lifetime) { log("settings: right margin $it") }
  model.protocolStorage.advise(lifetime) { event -> log("settings: ${event.key.rawKey} = ${event.newValueOpt}") }
  val riderSettings = protocol.getRiderSettingsModel()
  riderSettings.registry.advise(lifetime) { log("settings: registry of ${it.size} keys") }
  riderSettings.initRegistrySynchronization.start(lifetime, Unit, null)
  model.defaultEncoding.advise(lifetime) { log("settings: default encoding $it") }
  model.fileEncodings.advise(lifetime) { event -> log("settings: encoding of ${event.key} = ${event.newValueOpt}") }
  protocol.settingsViewModel.optionsDialog.advise(lifetime) { dialog ->
    log("settings dialog opened")
    answerSettingsDialog(dialog)
    dialog.save.advise(lifetime) { log("settings dialog: save") }
    dialog.cancel.advise(lifetime) { log("settings dialog: cancel") }
  }
}
