package com.jetbrains.rider.settings

import com.intellij.application.options.editor.EditorOptionsListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Settings a plug-in part keeps in step with the backend: values it sends under settings paths,
 * the topics after which they are sent again, and the model values it follows.
 */
interface ExtraSettingsSync {
  companion object {
    val EP_NAME = ExtensionPointName<ExtraSettingsSync>("com.intellij.rider.extraSettingsSync")
  }

  fun getOverriddenSettings(project: Project?): Iterable<Pair<KeyPathComponents, (Project) -> PredefinedValue>>

  fun getSettingsChangeTopics(): Iterable<Topic<EditorOptionsListener>>

  fun syncAndSubscribe(lifetime: Lifetime, settingsModel: SettingsModel)
}
