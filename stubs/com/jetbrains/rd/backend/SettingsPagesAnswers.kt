// Stand-in backend's settings pages and layers: the page of inspection severities it describes (one choice per kind of
// issue its inspections find, as chosen so far), applied when the settings dialog saves; the layers it keeps settings in,
// offered to the dialog's save-to drop-down and listed by Manage Layers (the one chosen opens in the settings).
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.popups.RdMainWindowCenteredPopupWindowContext
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.popupInteractionModel
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.rider.model.ComboOptionItem
import com.jetbrains.rider.model.OptionsDialog
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import com.jetbrains.rider.model.RichTextOptionItem
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.SettingsLayerCollection
import com.jetbrains.rider.model.SimpleOptionsPageContent
import com.jetbrains.rider.model.optionsUtils
import java.io.File

/** The page id of the inspection severities. */
const val severityPageId = "CodeInspectionSeverity"
private val severities = listOf("Error", "Warning", "Suggestion", "Hint", "Do not show")
/** The kinds of issues the inspections find, with the severity each has until the user chooses another. */
private val issueKinds = linkedMapOf("Empty catch clause" to "Warning", "TODO comment" to "Suggestion", "FIXME comment" to "Suggestion", "Line too long" to "Hint")

/** The layers this backend keeps settings in for the solution file [sln]: this computer's, the solution's shared and its personal one. */
fun settingsLayers(sln: String): List<SettingsLayer> = listOf(
  SettingsLayer("This computer", File(System.getenv("RESHARPER_HOST_CONFIG_DIR") ?: System.getProperty("user.home"), "GlobalSettingsStorage.DotSettings").path),
  SettingsLayer("Solution team-shared", "$sln.DotSettings"),
  SettingsLayer("Solution personal", "$sln.DotSettings.user"))

/** Answers an opened settings dialog: the layers it may save to, the severity page when asked for, and its save. */
fun Backend.answerSettingsDialog(dialog: OptionsDialog) {
  openSolutions.values.firstOrNull()?.let { dialog.settingsLayerCollection.set(SettingsLayerCollection(settingsLayers(it.path))) }
  val choices = issueKinds.mapValues { (type, default) ->
    ComboOptionItem("$type:", "").apply { possibleValues.set(severities); value.set(chosenSeverities[type] ?: default) }
  }
  dialog.loadedPages.view(lifetime) { _, (id, page) ->
    if (id == PageId(severityPageId)) page.body.set(OptionsPageInfo(SimpleOptionsPageContent(listOf(RichTextOptionItem("Severity of each kind of issue", true)) + choices.values)))
  }
  fun saved(where: String) {
    val changed = choices.filter { (type, choice) -> choice.value.valueOrNull.let { it != null && it != (chosenSeverities[type] ?: issueKinds[type]) } }
    changed.forEach { (type, choice) -> chosenSeverities[type] = choice.value.valueOrNull!! }
    log("settings saved to $where: " + changed.entries.joinToString { (type, choice) -> "$type = ${choice.value.valueOrNull}" }.ifEmpty { "nothing changed" })
  }
  dialog.save.advise(lifetime) { saved(dialog.layer?.displayName ?: "the solution") }
  dialog.saveTo.advise(lifetime) { saved(it.displayName) }
}

/** "ShowLayersDialog": the layers kept for the open solution, each with whether its file is there; the one chosen opens in the settings. */
fun Backend.showLayers() {
  val sln = openSolutions.values.firstOrNull()?.path ?: return log("settings layers: no solution is open")
  val layers = settingsLayers(sln)
  val popup = RdPopupMenuModel(RdMainWindowCenteredPopupWindowContext(), footer = "${layers.size} layers")
  popup.toolbar.caption.set(BeRichText("Settings Layers"))
  popup.items.set(RdPopupMenuModelItems(1, layers.mapIndexed { i, layer ->
    RdPopupMenuModelItem(i, "${layer.displayName}: ${layer.originText}" + if (File(layer.originText).isFile) "" else " (no file yet)", tooltip = "Edit ${layer.displayName}")
  }))
  popup.executeItem.set { itemId -> protocol.optionsUtils.open.fire(layers[itemId]) }
  popup.isPrepared.set(true)
  protocol.popupInteractionModel.popups[popupIds.incrementAndGet()] = popup
  log("settings layers: " + layers.joinToString { it.displayName })
}
