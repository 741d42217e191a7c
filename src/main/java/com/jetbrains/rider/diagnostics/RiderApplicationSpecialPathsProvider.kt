/*
 * Collects the diagnostic file paths specific to the IDE for the special paths list. It always
 * tries the backend log and the backend log configuration. On Linux it also adds the user and
 * system desktop entry files when they exist.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.specialPaths.SpecialPathEntry
import com.intellij.diagnostic.specialPaths.SpecialPathsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.AppUIUtil
import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.protocol.protocol

import java.nio.file.Files
import java.nio.file.Paths

class RiderApplicationSpecialPathsProvider : SpecialPathsProvider {
  override fun collectPaths(project: Project?): List<SpecialPathEntry> {
    // With no project, the default project's protocol is used, so paths can still be collected
    // outside a project.
    val protocolOrNull = project?.protocol ?: ProjectManager.getInstance().defaultProject.protocol

    return buildList {
      run {
        // The backend may not have reported its log path yet. In that case the entry is left out
        // and only a warning is logged.
        val backendLogFilePath = protocolOrNull.loggerModel.backendLogFilePath.valueOrNull
        if (backendLogFilePath != null) {
          add(SpecialPathEntry("LOGS backend log", backendLogFilePath, SpecialPathEntry.Kind.File))
        } else {
          logger.warn("backend.log path is not available yet")
        }
      }

      add(SpecialPathEntry("LOG CONF backend", RiderEnvironment.getLogBackendConf(), SpecialPathEntry.Kind.File))

      if (SystemInfo.isLinux) {
        // Both desktop entries are named after the frame class. For a frame class "x", the user
        // entry is ~/.local/share/applications/x.desktop.
        val userDesktopEntry = Paths.get(System.getProperty("user.home"), ".local/share/applications/" + AppUIUtil.getFrameClass() + ".desktop");
        val systemDesktopEntry = Paths.get("/usr/share/applications/" + AppUIUtil.getFrameClass() + ".desktop");

        // Only paths that exist as regular files are listed, so a missing desktop entry adds
        // nothing.
        if (Files.isRegularFile(userDesktopEntry))
          add(SpecialPathEntry("User desktop entry", userDesktopEntry.toString(), SpecialPathEntry.Kind.File))

        if (Files.isRegularFile(systemDesktopEntry))
          add(SpecialPathEntry("System desktop entry", systemDesktopEntry.toString(), SpecialPathEntry.Kind.File))
      }
    }
  }
}
