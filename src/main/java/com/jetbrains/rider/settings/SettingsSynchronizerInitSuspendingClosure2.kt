package com.jetbrains.rider.settings

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

/**
 * The EDT half of SettingsSynchronizer's set-up: the readers become overrides the synchronizer
 * sends with every update, all values are sent now and again after each change the editor's
 * options pages, the extensions' topics or the code style tell of, and the extensions follow
 * the model's values for the project's lifetime.
 */
class SettingsSynchronizerInitSuspendingClosure2(
  private val lifetime: Lifetime,
  private val synchronizer: SettingsSynchronizer,
  private val customSettings: Map<KeyPathComponents, (Project) -> PredefinedValue>,
  private val project: Project,
  private val extraSettings: List<ExtraSettingsSync>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    synchronizer.overriddenReSharperSetting2Accessors.putAll(customSettings)
    synchronizer.updateSettings(project, synchronizer.settingsModel)

    val connection = project.messageBus.connect(lifetime.createNestedDisposable("SettingsSynchronizer"))
    // the editor's options pages tell of their changes on these topics, the extensions name more; the code style tells of its own
    val topics = listOf(EditorOptionsListener.OPTIONS_PANEL_TOPIC, EditorOptionsListener.APPEARANCE_CONFIGURABLE_TOPIC, EditorOptionsListener.FOLDING_CONFIGURABLE_TOPIC) +
                 extraSettings.flatMap { it.getSettingsChangeTopics() }
    for (topic in topics.distinct()) {
      connection.subscribe(topic, EditorOptionsListener {
        synchronizer.updateSettings(project, synchronizer.settingsModel)
      })
    }
    connection.subscribe(CodeStyleSettingsListener.TOPIC, CodeStyleSettingsListener { event ->
      if (event.project == project) synchronizer.updateSettings(project, synchronizer.settingsModel)
    })
    for (extraSetting in extraSettings) extraSetting.syncAndSubscribe(lifetime, synchronizer.settingsModel)
  }
}
