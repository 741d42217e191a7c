// Stand-in backend's side of the settings the front end keeps in sync with it and of its settings dialog: it asks for the front end's registry and logs what comes (the right margin, the values put in its settings storage, the registry, the file encodings, the dialog's save and cancel) and keeps nothing; the Xamarin settings (the Xcode chosen) it reads from the solution's settings layer (<solution>.DotSettings) when the solution opens and tells the front end, and it logs the Apple device the front end chooses to run on; its pages and layers are in SettingsPagesAnswers.kt.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.model.dialog.getRiderSettingsModel
import com.jetbrains.rider.model.settingsViewModel
import com.jetbrains.rider.model.xamarinSettingsHostModel
import com.jetbrains.rider.model.xamarinFeaturesModel
import com.jetbrains.rd.ide.model.Solution
import java.io.File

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
    answerCodeStylePages(dialog)
    dialog.save.advise(lifetime) { log("settings dialog: save") }
    dialog.cancel.advise(lifetime) { log("settings dialog: cancel") }
  }
}

/** The key of the Xcode (the path of its .app) chosen for Xamarin in a settings layer. */
const val XCODE_CUSTOM_PATH_KEY = "/Default/Environment/Xamarin/XcodeCustomPath/@EntryValue"

/** Tells the front end the Xcode the solution's settings layer chooses for Xamarin, when it chooses one; logs the Apple device the front end chooses to run on. */
fun Backend.openXamarinSettings(loaded: SolutionOnDisk, solution: Solution) {
  solution.xamarinFeaturesModel.currentAppleDevice.advise(lifetime) { device ->
    log(if (device == null) "xamarin: no Apple device chosen" else "xamarin: run on ${device.name} (${device.modelIdentifier}, ${device.runtime} ${device.runtimeVersion}, ${device.architecture})")
  }
  val layer = File(loaded.path + ".DotSettings").takeIf { it.isFile } ?: return
  val entry = Regex("""<s:String x:Key="${Regex.escape(XCODE_CUSTOM_PATH_KEY)}">([^<]*)</s:String>""").find(layer.readText()) ?: return
  val path = entry.groupValues[1].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
  protocol.xamarinSettingsHostModel.xcodeCustomPath.set(path)
  log("xamarin settings: Xcode $path (from ${layer.name})")
}
