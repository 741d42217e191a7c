// Stand-in for the backend's inspections service: the runnable inspections of an open solution, runs and the power save state;
// the solution-wide analysis' state, and a run's warnings as its file errors.
package com.jetbrains.rd.backend

import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.backgroundTasksModel
import com.jetbrains.rd.ide.model.RdUsageGroupingRule
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rider.model.inspections.InspectionResultsModel
import com.jetbrains.rider.model.inspections.IssueGroupingObjectModel
import com.jetbrains.rider.model.inspections.IssueModel
import java.io.File
import com.jetbrains.rider.model.ResourcesUtilizationMode
import com.jetbrains.rider.model.SolutionAnalysisErrors
import com.jetbrains.rider.model.SolutionAnalysisFusData
import com.jetbrains.rider.model.SolutionAnalysisIdWithContext
import com.jetbrains.rider.model.SolutionAnalysisState
import com.jetbrains.rider.model.solutionAnalysisModel
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionModel
import com.jetbrains.rider.model.inspections.RiderRunnableInspectionsModel
import com.jetbrains.rider.model.inspections.inspectionsModel

/** The inspections the user may run: one per project of the solution as read from disk. */
fun runnableInspections(loaded: SolutionOnDisk): List<RiderRunnableInspectionModel> =
  loaded.projects.map { RiderRunnableInspectionModel("inspect:${it.name}", "Inspect Code in ${it.name}") }

fun Backend.openInspectionsSolution(id: Int, solution: Solution) {
  val model = solution.inspectionsModel
  // solution-wide analysis is off until the user turns it on; an inspection run reports its warnings as the analysis' errors
  solution.solutionAnalysisModel.state.set(SolutionAnalysisState(false, false, ResourcesUtilizationMode.Moderate))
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
    else {
      log("solution $id: inspecting " + projects.joinToString { "${it.name} (${it.files.size} files)" })
      showInspectionResults(id, solution, projects)
    }
  }
}

/** A problem found in a line of a source file. */
data class FoundIssue(val severity: String, val category: String, val type: String, val message: String,
                      val project: ProjectOnDisk, val file: String, val line: Int)

private val emptyCatch = Regex("""catch\s*(\([^)]*\))?\s*\{\s*}""")
private val todoComment = Regex("""//\s*(TODO|FIXME)\b:?\s*(.*)""")
private const val maxLineLength = 120

/** Reads the C# files of the projects from disk and checks each line: empty catch clauses, TODO comments, long lines. */
fun inspectProjects(projects: List<ProjectOnDisk>): List<FoundIssue> = projects.flatMap { project ->
  val dir = project.projectFile.parentFile
  project.files.filter { it.endsWith(".cs") }.sorted().flatMap { relative ->
    File(dir, relative).readLines().withIndex().flatMap { (i, line) ->
      listOfNotNull(
        emptyCatch.find(line)?.let { FoundIssue("Warning", "Potential Code Quality Issues", "Empty catch clause", "Empty general catch clause", project, relative, i + 1) },
        todoComment.find(line)?.let { FoundIssue("Suggestion", "Code Notes", "${it.groupValues[1]} comment", "${it.groupValues[1]}: ${it.groupValues[2].trim()}", project, relative, i + 1) },
        if (line.length > maxLineLength) FoundIssue("Hint", "Formatting", "Line too long", "Line is ${line.length} characters long (more than $maxLineLength)", project, relative, i + 1) else null)
    }
  }
}

/** A result tab of a run: the issues found, grouped by severity, category, type, project and file; navigation is logged. */
private fun Backend.showInspectionResults(id: Int, solution: Solution, projects: List<ProjectOnDisk>) {
  val host = solution.findUsagesHost
  if (host.groupingRules.value.isEmpty()) host.groupingRules.set(listOf(
    RdUsageGroupingRule("Project", "Group by Project", null, 1, true, true, true, true, null, false),
    RdUsageGroupingRule("File", "Group by File", null, 2, true, true, true, true, null, false)))
  val results = InspectionResultsModel("Inspection Results: " + projects.joinToString { it.name })
  solution.inspectionsModel.inspectionsResultSessions.add(results)
  results.isCalculating.set(true)
  // the run shows as a backend task of the solution: its header, the project being read and the part done; it goes when done
  val tasks = solution.backgroundTasksModel.tasks
  val task = BackgroundTaskModel("Inspect Code", false).apply { header.set("Inspecting code") }
  // runs are answered one by one on the protocol thread and each removes its task, so one key does
  tasks[1] = task
  val issues = try {
    projects.flatMapIndexed { i, project ->
      task.description.set(project.name)
      task.progress.set(i.toDouble() / projects.size)
      inspectProjects(listOf(project))
    }
  } finally {
    tasks.remove(1)
  }
  issues.forEachIndexed { i, issue ->
    results.addIssue(IssueModel(i, "${issue.message} (${File(issue.file).name}:${issue.line})", null, listOf(
      IssueGroupingObjectModel("Severity", issue.severity, null),
      IssueGroupingObjectModel("IssueCategory", issue.category, null),
      IssueGroupingObjectModel("IssueType", issue.type, null),
      IssueGroupingObjectModel("Project", issue.project.name, null),
      IssueGroupingObjectModel("File", issue.file, null))))
  }
  results.isCalculating.set(false)
  log("solution $id: ${issues.size} issues found")
  val swea = solution.solutionAnalysisModel
  swea.sweaStarted.fire(Unit)
  val warnings = issues.filter { it.severity == "Warning" }.groupBy { File(it.project.projectFile.absoluteFile.parentFile, it.file) }
  for ((file, found) in warnings) projectItemIds[file]?.let { swea.fileErrors[SolutionAnalysisIdWithContext(it, "")] = SolutionAnalysisErrors(found.size) }
  swea.sendFusData.fire(SolutionAnalysisFusData(0, warnings.isNotEmpty(), warnings.size, warnings.keys.map { it.extension }.distinct()))
  results.navigateTo.advise(lifetime) { issues.getOrNull(it.index)?.let { issue -> log("navigate to ${issue.project.name}/${issue.file}:${issue.line}") } }
  results.navigateToGroup.advise(lifetime) { data ->
    issues.getOrNull(data.usageIndex)?.let { issue -> log("navigate to group ${data.groupId} of ${issue.project.name}/${issue.file}:${issue.line}") }
  }
  results.close.advise(lifetime) { solution.inspectionsModel.inspectionsResultSessions.remove(results) }
}
