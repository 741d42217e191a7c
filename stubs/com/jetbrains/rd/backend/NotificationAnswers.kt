// Stand-in for the backend's notifications: a solution that names a project whose file is not on disk gets a warning popup
// at the front end (the project is not loaded), and what the user does with it is logged.
package com.jetbrains.rd.backend

import com.jetbrains.rider.model.NotificationPopupModel
import com.jetbrains.rider.model.RdNotificationSeverity
import com.jetbrains.rider.model.rdShellModel
import java.io.File

/** Warns of each project entry of [loaded] whose project file is missing (solution folders have none). */
fun Backend.notifyUnloadedProjects(loaded: SolutionOnDisk) {
  for (entry in loaded.entries.filter { it.isMissing && !it.filtered }) {
    val path = entry.file.absoluteFile.relativeToOrSelf(File(loaded.path).absoluteFile.parentFile).invariantSeparatorsPath
    val popup = NotificationPopupModel("Project not loaded", "Project '${entry.name}' was not loaded: $path is not on disk", RdNotificationSeverity.Warning,
                                       false, false, null, "Dismiss", null, null)
    protocol.rdShellModel.showNotificationPopup.start(lifetime, popup, null).result.advise(lifetime) { result ->
      result.unwrap().onDismissCommand.advise(lifetime) { log("notification of ${entry.name} dismissed") }
    }
    log("notified: project ${entry.name} not loaded ($path is not on disk)")
  }
}
