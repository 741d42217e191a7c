/*
 * Pushes a project's settings to the usual settings model. When the lightweight backend is
 * enabled, it repeats the same update against the settings model of the linked lightweight
 * session's protocol, so both backends receive identical settings.
 */
package com.intellij.rider.lightweightBackend.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.lightweightAppSession
import com.intellij.rider.lightweightBackend.isLightweightBackendEnabled
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.settings.SettingsSynchronizer

class SettingsSynchronizerLightweightBackendAware(session: ClientAppSession)
  : SettingsSynchronizer(session) {

  override fun updateSettings(project: Project, settingsModel: SettingsModel) {
    super.updateSettings(project, settingsModel)

    if (!isLightweightBackendEnabled()) return

    // The !! throws NullPointerException when no lightweight session is linked.
    val lightweightAppSession = session.lightweightAppSession!!
    super.updateSettings(project, lightweightAppSession.protocol.settingsModel)
  }
}
