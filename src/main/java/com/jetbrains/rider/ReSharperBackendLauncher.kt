/*
 * Starts the client side of the backend when the application launches. It may run the preload
 * hook, refuses a 32-bit JVM unless RIDER_32_BIT is true, and prints the IDE directories. It then
 * creates a ProtocolManager through a replaceable factory and stores it on the application under a
 * key. When the app is about to close, each protocol host is asked to shut down, and a second
 * listener is bound to the component lifetime. Subclasses can override launchBackend and pass
 * their own key and factory through ProtocolLauncherHelper.
 */
package com.jetbrains.rider

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.bootstrap.StartupErrorReporter
import com.intellij.util.SystemProperties
import com.intellij.util.system.CpuArch
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rider.protocol.EarlyBackendStarter
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.nio.file.Path
import java.util.Locale
import kotlin.system.exitProcess

open class ReSharperBackendLauncher {
  companion object {
    /**
     * A single default factory, shared by every launcher instance that uses launchBackend.
     */
    private val protocolManagerFactory = ProtocolManagerFactory()
  }

  open fun launchBackend(application: Application, configPath: Path) {
    launchReSharperBackend(application, configPath, ProtocolLauncherHelper(ProtocolKeys.protocolManagerKey, protocolManagerFactory))
  }

  protected fun launchReSharperBackend(application: Application, configPath: Path, protocolLauncherHelper: ProtocolLauncherHelper) {
    // beforeRiderLoaded runs here only when EarlyBackendStarter is not enabled.
    if (!EarlyBackendStarter.isEnabled())
      RiderApplicationPreloadListener.beforeRiderLoaded(application, configPath)
    // Make extra sure that bitness is correct
    if (CpuArch.is32Bit()) {
      launcherLogger.warn("Attempt to run Rider in 32-bit Java Runtime")

      val r32Env = System.getenv("RIDER_32_BIT")
      launcherLogger.info("Environment variable RIDER_32_BIT=$r32Env")
      // The check ignores case, so "TRUE" also lets a 32-bit runtime continue. An unset or other
      // value shows the error and exits with code 1.
      if (r32Env?.lowercase(Locale.ROOT) != "true") {
        val title = RdClientDotnetBundle.message("unsupported.java.runtime.title")
        // os holds the product name, which fills the message template.
        val os = application.let { ApplicationNamesInfo.getInstance().productName }
        val template = RdClientDotnetBundle.message("unsupported.java.runtime.message.template", os)
        StartupErrorReporter.showError(title, template)
        exitProcess(1)
      }
    }

    println("Installation home directory: file:///" + FileUtil.toSystemIndependentName(PathManager.getHomePath()))
    println("System directory: file:///" + FileUtil.toSystemIndependentName(PathManager.getSystemPath()))
    println("Config directory: file:///" + FileUtil.toSystemIndependentName(PathManager.getConfigPath()))
    println("Log directory: file:///" + FileUtil.toSystemIndependentName(PathManager.getLogPath()))

    // This lifetime bounds both the protocol manager and the nested disposable for the listener
    // registered below.
    val componentLifetime = application.getLifetime()
    val protocolKey = protocolLauncherHelper.protocolKey
    val protocolManager = protocolLauncherHelper.protocolManagerFactory.createProtocolManager(application, componentLifetime)
    // Other code must use this same key to fetch the manager from the application.
    application.putUserData(protocolKey, protocolManager)

    val messageBusConnection = application.messageBus.connect()
    messageBusConnection.subscribe(AppLifecycleListener.TOPIC, object : AppLifecycleListener {
      override fun appWillBeClosed(isRestart: Boolean) {
        // Throws if the component lifetime has already ended before close.
        componentLifetime.assertAlive()
        for (backend in protocolManager.protocolHosts) {
          protocolManager.requestShutdown(backend)

          // Only with the waitForBackendShutdown property set does this block. Because hosts are
          // handled in order, each backend then exits before the next shutdown request is sent.
          if (SystemProperties.getBooleanProperty("waitForBackendShutdown", false)) {
            launcherLogger.info("Waiting for backend shutdown in Playback tests")
            // Hosts without a process are skipped by the safe call.
            backend.resharperProcess?.waitFor(false) {}
            launcherLogger.info("Backend process shutdown complete")
          }
        }
      }
    })

    // The listener is removed when the component lifetime ends, through the nested disposable.
    application.addApplicationListener(ReSharperBackendLauncherLaunchReSharperBackendClosure2(protocolManager), componentLifetime.createNestedDisposable())
  }

  /**
   * Open so subclasses can create a different ProtocolManager for the same launch sequence.
   */
  open class ProtocolManagerFactory {
    open fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager {
      return ProtocolManager(application, componentLifetime, false)
    }
  }

  /**
   * Carries the key and factory that launchReSharperBackend uses, so subclasses can supply both
   * together.
   */
  class ProtocolLauncherHelper(val protocolKey: Key<ProtocolManager>, val protocolManagerFactory: ProtocolManagerFactory)
}
