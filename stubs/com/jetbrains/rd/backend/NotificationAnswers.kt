// Stand-in for the backend's notifications: a solution that names a project whose file is not on disk gets a warning popup
// at the front end (the project is not loaded), and what the user does with it is logged.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.NotificationPopupModel
import com.jetbrains.rider.model.RdNotificationSeverity
import com.jetbrains.rider.model.rdShellModel
import java.io.File

private val projectFileLine = Regex("""^Project\("\{[^}]*}"\)\s*=\s*"([^"]*)"\s*,\s*"([^"]*\.\w*proj)"""")

/** Warns of each project of the solution's file whose project file is missing (solution folders have none). */
fun Backend.notifyUnloadedProjects(solution: Solution) {
  val description = solution.solutionOpenStrategy.description as? RdExistingSolution ?: return
  val sln = File(description.solutionDirectory, description.solutionFileName.valueOrNull ?: return)
  if (!sln.isFile) return
  for (line in sln.readLines()) {
    val match = projectFileLine.find(line.trim()) ?: continue
    val path = match.groupValues[2].replace('\\', '/')
    if (File(sln.absoluteFile.parentFile, path).isFile) continue
    val name = match.groupValues[1]
    val popup = NotificationPopupModel("Project not loaded", "Project '$name' was not loaded: $path is not on disk", RdNotificationSeverity.Warning,
                                       false, false, null, "Dismiss", null, null)
    protocol.rdShellModel.showNotificationPopup.start(lifetime, popup, null).result.advise(lifetime) { result ->
      result.unwrap().onDismissCommand.advise(lifetime) { log("notification of $name dismissed") }
    }
    log("notified: project $name not loaded ($path is not on disk)")
  }
}
