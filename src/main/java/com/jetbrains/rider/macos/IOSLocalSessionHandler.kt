/*
 * Runs iOS run and debug sessions when the host is this Mac, so commands run as local processes
 * instead of going through a remote connection. Launches take one path: runDeviceInternal or
 * runDeviceWithDebuggingInternal builds the launch arguments with generateLaunchCommand, starts
 * them through executeCommand, then attaches a launch listener. Simulators come from the simulator
 * registry and USB devices from the device manager. Four methods read
 * JBDeviceFramework.instance.error and turn it into a configuration problem, Problems View
 * entries, or a replacement action for empty device and simulator lists.
 */
package com.jetbrains.rider.macos

import com.intellij.credentialStore.Credentials
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.NetworkUtils
import com.intellij.util.system.OS
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.execution.JBDeviceFramework
import com.jetbrains.cidr.execution.JBDeviceFrameworkError
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorsRegistryExt
import com.jetbrains.cidr.execution.simulatorSupport.Xcode6SimulatorConfiguration
import com.jetbrains.rd.ide.model.RdProblemsViewExecuteCommandAction
import com.jetbrains.rd.ide.model.RdProblemsViewItemAttentionKind
import com.jetbrains.rd.ide.model.RdProblemsViewWebLink
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.CPUKind
import com.jetbrains.rider.macos.utils.toIOSDevice
import com.jetbrains.rider.model.RunnableProject
import com.jetbrains.rider.model.debuggerWorker.XamarinIOSLocalUsbStartInfo
import com.jetbrains.rider.model.debuggerWorker.XamarinStartInfoBase
import com.jetbrains.rider.multiPlatform.RiderMultiPlatformBundle
import com.jetbrains.rider.problemsView.RiderProblem
import com.jetbrains.rider.problemsView.RiderProblemsProvider
import com.jetbrains.rider.problemsView.views.RiderProblemsViewToolwindowUtils
import com.jetbrains.rider.run.RiderRunBundle
import com.jetbrains.rider.run.configurations.multiPlatform.ios.IOSConnectionSessionHost
import com.jetbrains.rider.run.devices.ConfigurationProblem
import com.jetbrains.rider.run.devices.NoDeviceAction
import com.jetbrains.rider.run.multiPlatform.ios.IOSDeploymentInfo
import com.jetbrains.rider.run.multiPlatform.ios.IOSProfileState
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSDevice
import com.jetbrains.rider.run.multiPlatform.ios.devices.IOSSimulatorKind
import com.jetbrains.rider.run.multiPlatform.ios.sessions.IOSSessionHandler
import com.jetbrains.rider.run.multiPlatform.ios.sessions.RiderMultiPlatformLaunchListenerWithNotification
import com.jetbrains.rider.utils.toUnixPath
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The session lifetime is nested in the project lifetime, so it ends when the project's lifetime
 * ends.
 */
class IOSLocalSessionHandler(project: Project, host: IOSConnectionSessionHost) :
    IOSSessionHandler(
        RiderMultiPlatformBundle.message("rider.this.computer.host.message"),
        project.lifetime.createNested(),
        host,
        IOSLocalSessionDirectories(project)
    ) {
    companion object {
        /**
         * Shared by the companion helpers and by instance members, so all command tracing goes to
         * one category.
         */
        internal val logger = Logger.getInstance(IOSLocalSessionHandler::class.java)

        private const val DEFAULT_COMMAND_TIMEOUT_MILLIS = 3 * 60 * 1000

        /**
         * With useBash the whole string goes to /bin/sh -c, so pipes, quotes and && work. Without
         * it, the string is the executable path and gets no arguments, so "ls -l" would be looked
         * up as a program named "ls -l".
         */
        suspend fun executeCommandAndWait(
            command: String, useBash: Boolean
        ): ProcessOutput {
            val commandLine = if (useBash) GeneralCommandLine("/bin/sh", "-c", command) else GeneralCommandLine(command)
            return commandLine.runCommand()
        }

        /**
         * Runs on Dispatchers.IO so the blocking wait for process output does not tie up the
         * caller's thread.
         */
        private suspend fun GeneralCommandLine.runCommand(): ProcessOutput =
            withContext(Dispatchers.IO, IOSLocalSessionHandlerCompanionRunCmdClosure2(this))
    }

    /**
     * The target host is this machine, so its CPU kind is the system's own.
     */
    override val OSCpuKind: CPUKind
        get() = CPUKind.SYSTEM_CPU_KIND

    override suspend fun getXcodePath(): String? {
        return directories.getXcodeAppPath()
    }

    /**
     * This handler reports -1 as its deployment port and null credentials, where another host
     * would give a real port or login.
     */
    override val isLocal = true

    override val deploymentPort: Int
        get() = -1

    override val credentials: Credentials?
        get() = null

    /**
     * CapturingProcessHandler starts the process when it is constructed. The caller gets the
     * handler back to attach listeners before output is read.
     */
    override suspend fun executeCommand(
        commandParts: Array<String>, lifetime: Lifetime
    ): ProcessHandler {
        val commandLine = GeneralCommandLine(*commandParts)
        logger.trace { "Starting commandLine $commandLine" }
        val process = CapturingProcessHandler(commandLine)
        return process
    }

    /**
     * The array overload runs the parts directly with no shell, while the string overload goes to
     * the companion version and uses the shell only if asked.
     */
    override suspend fun executeCommandAndWait(commandParts: Array<String>) = GeneralCommandLine(*commandParts).runCommand()
    override suspend fun executeCommandAndWait(command: String, useBash: Boolean) = Companion.executeCommandAndWait(command, useBash)

    /**
     * The port comes from the first stdout line containing " is free". For example, "55555 is
     * free" gives 55555. If no line matches, or the rest isn't a bare integer (as in "port 55555
     * is free"), NetworkUtils.findFreePort(basePort) picks the port instead.
     */
    suspend fun getFreePort(basePort: Int): Int = withContext(Dispatchers.Default) {
        logger.trace { "Getting free port with base port $basePort" }
        val result = executeCommandAndWait(getFreePortScript(basePort), true)
        logger.trace { "stdout: ${result.stdout}" }
        logger.trace { "stderr: ${result.stderr}" }

        val port = result.stdoutLines.firstOrNull { it.contains(" is free") }
            ?.removeSuffix(" is free")
            ?.toIntOrNull()
            ?: NetworkUtils.findFreePort(basePort) // If the script reports no free port, fall back to our generator

        // Output on stderr is only logged as a warning and does not replace a port parsed from
        // stdout.
        if (result.stderr.isNotEmpty()) {
            logger.warn(result.stderr)
        }

        logger.trace { "Finished getting free port with base port $basePort: $port" }
        port
    }

    /**
     * A plain run passes port 0, because no debugger connection is needed. The listener is added
     * to the handler right after executeCommand returns it.
     */
    override suspend fun runDeviceInternal(
        iOSDeploymentInfo: IOSDeploymentInfo,
        device: IOSDevice,
        appInfo: IOSProfileState.IOSAppInfo,
        sessionLifetime: Lifetime,
        envs: Map<String, String>,
        extraMlaunchParameters: String,
    ): ProcessHandler? {
        return generateLaunchCommand(
            iOSDeploymentInfo, device, appInfo, port = 0, envs = envs, extraMlaunchParameters = extraMlaunchParameters
        ).let { launchCommands ->
            executeCommand(launchCommands, sessionLifetime).also {
                it.addProcessListener(RiderMultiPlatformLaunchListenerWithNotification(device, connectionHost.project))
            }
        }
    }

    /**
     * Same steps as runDeviceInternal, except the device-side debugging port goes into the launch
     * command and the session's lifetime definition is handed to executeCommand.
     */
    override suspend fun runDeviceWithDebuggingInternal(
        iOSDeploymentInfo: IOSDeploymentInfo,
        device: IOSDevice,
        appInfo: IOSProfileState.IOSAppInfo,
        debuggingPorts: IOSDebuggingPorts,
        sessionLifetimeDefinition: LifetimeDefinition,
        envs: Map<String, String>,
        extraMlaunchParameters: String,
    ): ProcessHandler? {
        return generateLaunchCommand(
            iOSDeploymentInfo,
            device,
            appInfo,
            debuggingPorts.portForDevice,
            envs,
            extraMlaunchParameters = extraMlaunchParameters
        ).let { launchCommands ->
            executeCommand(launchCommands, sessionLifetimeDefinition).also {
                it.addProcessListener(RiderMultiPlatformLaunchListenerWithNotification(device, connectionHost.project))
            }
        }
    }

    /**
     * The debugger worker receives only the device udid and the connection port for a local USB
     * session.
     */
    override fun getUsbStartInfo(udid: String, connectionPort: Int): XamarinStartInfoBase =
        XamarinIOSLocalUsbStartInfo(udid, connectionPort)

    override suspend fun getHostAddresses(): List<String> =
        withContext(Dispatchers.IO, IOSLocalSessionHandlerGetHostAddressesClosure2())

    /**
     * The assert only fires when JVM assertions are enabled, so on other systems it does not stop
     * the call in a normal run. Only Xcode6SimulatorConfiguration entries are kept, and any that
     * toIOSDevice maps to null are dropped before customizeSimulators gets a mutable copy.
     */
    override suspend fun getSimulators(): List<IOSDevice> {
        assert(OS.CURRENT == OS.macOS)

        val registry = SimulatorsRegistryExt.getInstanceAndWaitLoaded()
        val simulators = registry.configurations
            .filterIsInstance<Xcode6SimulatorConfiguration>()
            .mapNotNull { it.toIOSDevice() }

        return customizeSimulators(simulators.toMutableList())
    }

    /**
     * Each device the device manager reports becomes exactly one IOSDevice, in the same order.
     */
    override fun getConnectedDevices(): List<IOSDevice> {
        assert(OS.CURRENT == OS.macOS)

        return AMDeviceManager.getInstance().devices.map { it.toIOSDevice() }
    }

    /**
     * The app path is resolved against the project file's folder, then normalized. For example,
     * "/a/App/App.csproj" with "bin/../bin/iPhone/App.app" gives "/a/App/bin/iPhone/App.app".
     */
    override fun getAbsoluteAppBundlePath(
        relativeAppPath: String, buildSessionId: String, runnableProject: RunnableProject
    ) = Path.of(runnableProject.projectFilePath).parent.resolve(relativeAppPath).normalize()
        .toAbsolutePath().toString().toUnixPath()

    /**
     * Only outputsFolderPath is returned. tfmString and runnableProject do not change the result.
     */
    override fun getPossibleAppBaseFolders(
        outputsFolderPath: String,
        tfmString: String?,
        runnableProject: RunnableProject,
    ): List<String> = listOf(outputsFolderPath)

    /**
     * The when has no else branch, so adding a constant to JBDeviceFrameworkError stops this file
     * compiling until each of these four methods handles it.
     */
    override fun checkConfiguration(): ConfigurationProblem? {
        return when (JBDeviceFramework.instance.error) {
            JBDeviceFrameworkError.NO_ERROR -> null
            JBDeviceFrameworkError.XCODE_NOT_FOUND -> ConfigurationProblem(
                RiderRunBundle.message("invalid.xcode.installation.message")
            )

            JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR,
            JBDeviceFrameworkError.JB_DEVICE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_PLIST_FILE_ERROR -> ConfigurationProblem(
                RiderRunBundle.message("xcode.communication.services.failed.message")
            )
        }
    }

    /**
     * XCODE_NOT_FOUND adds no Problems View entry here, although checkConfiguration reports it.
     * Only the plist error gets the permissions problem with its fix command. The other service
     * errors get the help link alone.
     */
    override fun getConfigurationProblemsToReport(): List<RiderProblem> {
        return when (JBDeviceFramework.instance.error) {
            JBDeviceFrameworkError.NO_ERROR -> listOf()
            JBDeviceFrameworkError.XCODE_NOT_FOUND -> listOf()
            JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR,
            JBDeviceFrameworkError.JB_DEVICE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_FILE_ERROR -> listOf(createCommunicationProblem(connectionHost.project))

            JBDeviceFrameworkError.BRIDGE_SERVICE_PLIST_FILE_ERROR -> listOf(createPermissionsProblem(connectionHost.project))
        }
    }

    /**
     * Without a framework error the generic missing-device action is shown. Otherwise the action
     * opens the Problems View, with text matching the message from checkConfiguration.
     */
    override fun getMissingConnectedDevicesAction(): AnAction? {
        return when (JBDeviceFramework.instance.error) {
            JBDeviceFrameworkError.NO_ERROR -> NoDeviceAction(
                RiderMultiPlatformBundle.message("rider.missing.device.message"),
                AllIcons.Nodes.Plugin
            )

            JBDeviceFrameworkError.XCODE_NOT_FOUND -> ShowToolsetProblemsViewAction(
                RiderRunBundle.message("invalid.xcode.installation.message")
            )

            JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR,
            JBDeviceFrameworkError.JB_DEVICE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_PLIST_FILE_ERROR -> ShowToolsetProblemsViewAction(
                RiderRunBundle.message("xcode.communication.services.failed.message")
            )
        }
    }

    /**
     * Mirrors getMissingConnectedDevicesAction, except that the no-error case offers the simulator
     * issue action.
     */
    override fun getMissingSimulatorsAction(): AnAction? {
        return when (JBDeviceFramework.instance.error) {
            JBDeviceFrameworkError.NO_ERROR -> IOSSimulatorKind.SimulatorIssueAction(
                RiderMultiPlatformBundle.message("rider.missing.simulator.message")
            )

            JBDeviceFrameworkError.XCODE_NOT_FOUND -> ShowToolsetProblemsViewAction(
                RiderRunBundle.message("invalid.xcode.installation.message")
            )

            JBDeviceFrameworkError.JB_DEVICE_FRAMEWORK_LOAD_ERROR,
            JBDeviceFrameworkError.JB_DEVICE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_FILE_ERROR,
            JBDeviceFrameworkError.BRIDGE_SERVICE_PLIST_FILE_ERROR -> ShowToolsetProblemsViewAction(
                RiderRunBundle.message("xcode.communication.services.failed.message")
            )
        }
    }

    /**
     * Offers only the help link, because this problem has no command that can repair it.
     */
    private fun createCommunicationProblem(project: Project): RiderProblem {
        return RiderProblem(
            RiderProblemsProvider(project),
            RiderRunBundle.message("xcode.communication.services.failed.message"),
            RiderRunBundle.message("rider.installation.probably.corrupted.message"),
            RdProblemsViewItemAttentionKind.Error,
            RiderRunBundle.message("toolwindow.subsystem.environment.label"),
            listOf(createHelpLink()),
            null,
            null,
        )
    }

    /**
     * The fix command is listed before the help link, so it is the first remedy offered.
     */
    private fun createPermissionsProblem(project: Project): RiderProblem {
        return RiderProblem(
            RiderProblemsProvider(project),
            RiderRunBundle.message("xcode.communication.services.failed.message"),
            RiderRunBundle.message("xcode.communication.services.failed.description"),
            RdProblemsViewItemAttentionKind.Error,
            RiderRunBundle.message("toolwindow.subsystem.environment.label"),
            listOf(createFixPermissionsAction(), createHelpLink()),
            null,
            null,
        )
    }

    private fun createHelpLink(): RdProblemsViewWebLink {
        return RdProblemsViewWebLink(
            "https://support.example/articles/troubleshooting-ios-simulators",
            RiderRunBundle.message("see.other.solutions.action.message")
        )
    }

    private fun createFixPermissionsAction(): RdProblemsViewExecuteCommandAction {
        // The fix removes the bridge service plist and resets its LaunchAgents folder to mode 755;
        // the two commands are chained by a shell.
        val file = OCPathManager.getUserLibrarySubFile("LaunchAgents/com.jetbrains.AppCode.BridgeService.plist")
        // Both paths are wrapped in single quotes so spaces in the home folder path don't split
        // arguments. With &&, chmod runs only if rm succeeds, and rm -f also succeeds when the
        // file is already gone.
        return RdProblemsViewExecuteCommandAction(
            RiderRunBundle.message("fix.xcode.communication.services.permissions.action.message"),
            listOf("/bin/sh", "-c", "rm -f '${file.absolutePath}' && chmod 755 '${file.parentFile.absolutePath}'"),
            true,
            null
        )
    }

    /**
     * Stands in for an empty device or simulator list when the device framework reports an error,
     * showing the error text with a warning icon.
     */
    private class ShowToolsetProblemsViewAction(
        val text: String
    ) : AnAction(text) {

        /**
         * The text is set again on each update, so the presentation always shows this action's
         * message.
         */
        override fun update(e: AnActionEvent) {
            with(e.presentation) {
                setText(this@ShowToolsetProblemsViewAction.text)
                icon = AllIcons.General.Warning
            }
        }

        override fun actionPerformed(e: AnActionEvent) {
            // Does nothing when the event carries no project, since the Problems View belongs to a
            // project.
            val project = e.project ?: return
            RiderProblemsViewToolwindowUtils.selectToolsetFileTab(project)
        }

        /**
         * update runs on the EDT, where it changes only the presentation's text and icon.
         */
        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.EDT
        }
    }
}
