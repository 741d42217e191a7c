/*
 * Limits which protocol extensions this listener manager will listen to on a lightweight backend
 * session: a bound extension is allowed only if its runtime class is in a fixed allow-list. All
 * four constructor arguments are passed unchanged to ProtocolExtListenerManager, and this class
 * changes only the allow check. Supporting another model therefore means adding its class to the
 * companion set, with no change needed elsewhere in this class.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.ide.model.CommandModel
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.EditorConfigModel
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.RiderActionGroupModel
import com.jetbrains.rd.ide.model.RiderAsyncActionModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.ShellModel
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.FormatterModel
import com.jetbrains.rider.model.LayersModel
import com.jetbrains.rider.model.OptionsUtils
import com.jetbrains.rider.model.ProjectModelShellModel
import com.jetbrains.rider.model.RdEnsureWritableHandlerModel
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.model.RiderSolutionLifecycle
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.ServicesUtils
import com.jetbrains.rider.model.SettingsHelperModel
import com.jetbrains.rider.model.SettingsViewModel
import com.jetbrains.rider.model.dialog.RiderSettingsModel
import com.jetbrains.rider.rdct.model.RiderRdctClientManagerModel
import kotlin.reflect.KClass

class RiderLightweightBackendProtocolExtListenerManager(
  lifetime: Lifetime,
  appSession: ClientAppSession,
  protocol: Protocol,
  endpoint: String
) : ProtocolExtListenerManager(lifetime, appSession, protocol, endpoint) {

  /**
   * The lookup is by exact runtime KClass, so a subclass of a listed model is rejected unless that
   * subclass is listed itself.
   */
  override fun isExtListeningAllowed(boundExt: RdExtBase): Boolean = boundExt::class in allowedLightweightBackendModels

  companion object {
    /**
     * A fixed allow-list of 25 model classes, built once in the companion object and shared by
     * every instance; any extension whose class is missing here makes isExtListeningAllowed return
     * false.
     */
    val allowedLightweightBackendModels: Set<KClass<out RdExtBase>> = setOf(
      AsyncActionsModel::class,
      RiderAsyncActionModel::class,
      SolutionModel::class,
      DocumentsOperationModel::class,
      RequestResponseModel::class,
      LoggerModel::class,
      SettingsModel::class,
      ShellModel::class,
      CommandModel::class,
      ClipboardModel::class,
      RdShellModel::class,
      LayersModel::class,
      SettingsHelperModel::class,
      RiderActionGroupModel::class,
      RiderSettingsModel::class,
      SettingsViewModel::class,
      OptionsUtils::class,
      ServicesUtils::class,
      ProjectModelShellModel::class,
      RiderRdctClientManagerModel::class,
      RiderSolutionLifecycle::class,
      RdEnsureWritableHandlerModel::class,
      FormatterModel::class,
      RiderTestModel::class,
      EditorConfigModel::class
    )
  }
}
