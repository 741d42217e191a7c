package com.jetbrains.rider.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

/**
 * The EDT half of SettingsSynchronizer's set-up: the readers become overrides the synchronizer
 * sends with every update, all values are sent now and again after each settings change topic
 * the extensions name, and the extensions follow the model's values for the project's lifetime.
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
    for (topic in extraSettings.flatMap { it.getSettingsChangeTopics() }.distinct()) {
      connection.subscribe(topic, com.intellij.application.options.editor.EditorOptionsListener {
        synchronizer.updateSettings(project, synchronizer.settingsModel)
      })
    }
    for (extraSetting in extraSettings) extraSetting.syncAndSubscribe(lifetime, synchronizer.settingsModel)
  }
}
