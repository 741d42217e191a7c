/*
 * Listens for a custom Xcode application path coming from the settings model and, on macOS only,
 * switches the selected Xcode installation to that path when it differs from the current
 * selection. extensionCreated subscribes to the model for the session's lifetime, and
 * switchXcodeIfChanged builds the Developer directory path and checks that it exists.
 * switchToXcode stores the new path, refreshes the Xcode installation and the device lists of
 * every project session, then logs the simulator runtimes on a pooled thread.
 */
package com.jetbrains.rider.macos

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeSettings
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rider.model.XamarinSettingsHostModel
import com.jetbrains.rider.run.devices.ActiveDeviceManager
import com.jetbrains.rider.utils.toUnixPath
import java.nio.file.Files
import java.nio.file.Paths

class XamarinSettingsHostModelListener : RootExtListener<XamarinSettingsHostModel> {
  companion object {
    private val logger = Logger.getInstance(XamarinSettingsHostModelListener::class.java)
  }

  /**
   * The subscription is tied to the given lifetime, so it stops when that lifetime ends; null
   * values from the model are skipped.
   */
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: XamarinSettingsHostModel) {
    if (SystemInfo.isMac && !session.isDisposed) {
      model.xcodeCustomPath.adviseNotNull(lifetime) { xcodeAppPath ->
        switchXcodeIfChanged(xcodeAppPath, session)
      }
    }
  }

  private fun switchXcodeIfChanged(xcodeAppPath: String, session: ClientAppSession) {
    // Returns early when the incoming value equals the currently stored selected base path.
    if (xcodeAppPath == XcodeSettings.getInstance().selectedXcodeBasePath) return
    val developerPath = xcodeAppPath.getDeveloperPath() ?: return
    // Switching happens only for a non-blank path that names an existing directory.
    if (developerPath.isNotBlank() && Files.isDirectory(Paths.get(developerPath)))
      switchToXcode(developerPath, session)
  }

  /**
   * For example, "/Applications/Xcode.app/ " becomes "/Applications/Xcode.app/Contents/Developer"
   * after the trim, trailing-slash removal and suffix.
   */
  private fun String?.getDeveloperPath() = this?.toUnixPath()?.trim()?.trimEnd('/')?.plus("/Contents/Developer")

  private fun switchToXcode(xcodeDeveloperPath: String, session: ClientAppSession) {
    logger.info("Switch to Xcode at $xcodeDeveloperPath")
    XcodeSettings.getInstance().setSelectedXcodeBasePath(xcodeDeveloperPath)
    // The installation is updated after the setting changes so that device refreshes below see the
    // new Xcode.
    Xcode.getInstance().updateInstallation()
    for (projectSession in session.projectSessions) {
      ActiveDeviceManager.getInstance(projectSession.project).startRefreshingDevices()
    }
    // Runs simctl off the calling thread because the process call can block for up to five
    // seconds.
    ApplicationManager.getApplication().executeOnPooledThread { logInstalledRuntimesInBackground() }
  }

  private fun logInstalledRuntimesInBackground() {
    val xcode = Xcode.getInstance()
    if (xcode.isInstalled) {
      val commandLine = GeneralCommandLine(xcode.simctlPath, "list", "runtimes")
      // Timeout is 5000 ms; only a zero exit code leads to logging, and other results are dropped
      // silently.
      val output = ExecUtil.execAndGetOutput(commandLine, 5000)
      if (output.exitCode == 0) {
        logger.info("Xcode installed runtimes: " + output.stdout)
      }
    }
  }

}
