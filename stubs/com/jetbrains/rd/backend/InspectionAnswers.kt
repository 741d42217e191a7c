// Stand-in for the backend's inspections service: the runnable inspections of an open solution, runs and the power save state.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionModel
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionsModel
import com.jetbrains.rider.model.inspections.inspectionsModel

/** The inspections the user may run: one per project of the solution as read from disk. */
fun runnableInspections(loaded: SolutionOnDisk): List<RiderRunnableInspectionModel> =
  loaded.projects.map { RiderRunnableInspectionModel("inspect:${it.name}", "Inspect Code in ${it.name}") }

fun Backend.openInspectionsSolution(id: Int, solution: Solution) {
  val model = solution.inspectionsModel
  model.powerSaveEnabled.advise(lifetime) { log("solution $id: power save mode ${if (it) "on, analysis paused" else "off"}") }
  model.getRunnableInspections.set { _ ->
    RiderRunnableInspectionsModel(openSolutions[id]?.let { runnableInspections(it) }.orEmpty())
  }
  model.runInspections.advise(lifetime) { args ->
    val loaded = openSolutions[id] ?: return@advise
    val index = args.inspectionIndex
    val projects = when {
      index != null -> listOfNotNull(loaded.projects.getOrNull(index))
      else -> loaded.projects
    }
    if (projects.isEmpty()) log("solution $id: no inspection at index $index to run")
    else log("solution $id: inspecting " + projects.joinToString { "${it.name} (${it.files.size} files)" })
  }
}
