package com.jetbrains.rider.run.multiPlatform.ios.sessions

import com.intellij.credentialStore.Credentials
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.CPUKind
import com.jetbrains.rider.macos.IOSDebuggingPorts
import com.jetbrains.rider.model.RunnableProject
import com.jetbrains.rider.model.debuggerWorker.XamarinStartInfoBase
import com.jetbrains.rider.problemsView.RiderProblem
import com.jetbrains.rider.problemsView.views.RiderToolsetProblemsView
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.devices.ConfigurationProblem
import com.jetbrains.rider.run.multiPlatform.ios.IOSDeploymentInfo
import com.jetbrains.rider.run.multiPlatform.ios.IOSProfileState
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice

/**
 * Folders of an iOS session on its Mac: where the chosen Xcode is.
 */
interface IOSSessionDirectories {
  /** The path of the Xcode .app the session uses, or null when there is none. */
  suspend fun getXcodeAppPath(): String?
}

/**
 * A session with a Mac (this computer or a remote one) that lists its simulators and devices, runs
 * commands there and launches apps on its devices.
 */
abstract class IOSSessionHandler(
  val hostName: String,
  val lifetime: LifetimeDefinition,
  val connectionHost: IOSConnectionSessionHost,
  val directories: IOSSessionDirectories,
) {
  abstract val OSCpuKind: CPUKind
  abstract val isLocal: Boolean
  abstract val deploymentPort: Int
  abstract val credentials: Credentials?

  abstract suspend fun getXcodePath(): String?
  abstract suspend fun executeCommand(commandParts: Array<String>, lifetime: Lifetime): ProcessHandler
  abstract suspend fun executeCommandAndWait(commandParts: Array<String>): ProcessOutput
  abstract suspend fun executeCommandAndWait(command: String, useBash: Boolean): ProcessOutput
  abstract suspend fun runDeviceInternal(iOSDeploymentInfo: IOSDeploymentInfo, device: IOSDevice, appInfo: IOSProfileState.IOSAppInfo,
                                         sessionLifetime: Lifetime, envs: Map<String, String>, extraMlaunchParameters: String): ProcessHandler?
  abstract suspend fun runDeviceWithDebuggingInternal(iOSDeploymentInfo: IOSDeploymentInfo, device: IOSDevice, appInfo: IOSProfileState.IOSAppInfo,
                                                      debuggingPorts: IOSDebuggingPorts, sessionLifetimeDefinition: LifetimeDefinition,
                                                      envs: Map<String, String>, extraMlaunchParameters: String): ProcessHandler?
  abstract fun getUsbStartInfo(udid: String, connectionPort: Int): XamarinStartInfoBase
  abstract suspend fun getHostAddresses(): List<String>
  abstract suspend fun getSimulators(): List<IOSDevice>
  abstract fun getConnectedDevices(): List<IOSDevice>
  abstract fun getAbsoluteAppBundlePath(relativeAppPath: String, buildSessionId: String, runnableProject: RunnableProject): String
  abstract fun getPossibleAppBaseFolders(outputsFolderPath: String, tfmString: String?, runnableProject: RunnableProject): List<String>
  abstract fun checkConfiguration(): ConfigurationProblem?
  abstract fun getConfigurationProblemsToReport(): List<RiderProblem>
  abstract fun getMissingConnectedDevicesAction(): AnAction?
  abstract fun getMissingSimulatorsAction(): AnAction?

  /** Shows the session's configuration problems in the problems view (its toolset and environment tab). Call it on the UI thread. */
  fun reportConfigurationProblems() = RiderToolsetProblemsView.getInstance(connectionHost.project).show(getConfigurationProblemsToReport())

  /**
   * A shell script that prints "<port> is free" for the first port from [basePort] up (at most 100 tried)
   * that nothing on the Mac listens on.
   */
  protected fun getFreePortScript(basePort: Int): String =
    "for p in \$(seq $basePort ${basePort + 99}); do if ! lsof -nP -iTCP:\$p -sTCP:LISTEN >/dev/null 2>&1; then echo \"\$p is free\"; break; fi; done"

  /**
   * The launcher's command that installs and starts the app on the device (a simulator or a connected
   * device), with its environment, the debugger agent's port (0: no debugging) and the user's extra
   * launcher parameters (split at spaces).
   */
  protected fun generateLaunchCommand(iOSDeploymentInfo: IOSDeploymentInfo, device: IOSDevice, appInfo: IOSProfileState.IOSAppInfo,
                                      port: Int, envs: Map<String, String>, extraMlaunchParameters: String): Array<String> {
    val command = mutableListOf(iOSDeploymentInfo.mlaunchPath, "--sdkroot", iOSDeploymentInfo.sdkRoot)
    if (device.isSimulator) {
      command += listOf("--launchsim", appInfo.appBundlePath, "--device", ":v2:udid=${device.id}")
    }
    else {
      command += listOf("--launchdev", appInfo.appBundlePath, "--devname", device.id)
    }
    envs.forEach { (name, value) -> command += "--setenv=$name=$value" }
    if (port > 0) command += "--argument=-monodevelop-port=$port"
    command += extraMlaunchParameters.split(' ').filter { it.isNotBlank() }
    return command.toTypedArray()
  }

  /** The simulators as the device list shows them: by name, then the newest runtime first. */
  protected open fun customizeSimulators(simulators: MutableList<IOSDevice>): List<IOSDevice> =
    simulators.sortedWith(compareBy<IOSDevice> { it.name }.thenDescending { a, b -> StringUtil.compareVersionNumbers(a.runtime.version, b.runtime.version) })
}

/**
 * Tells the user, by a notification, when an app launched on a device ends with a failure.
 */
class RiderMultiPlatformLaunchListenerWithNotification(private val device: IOSDevice, private val project: Project) : ProcessListener {
  override fun processTerminated(event: ProcessEvent) {
    if (event.exitCode != 0) {
      Notification("Device Support", "The app on ${device.name} ended with exit code ${event.exitCode}", NotificationType.WARNING).notify(project)
    }
  }
}
