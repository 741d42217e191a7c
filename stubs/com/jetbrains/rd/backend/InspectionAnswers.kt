// Stand-in for the backend's inspections service: the runnable inspections of an open solution, runs and the power save state;
// the scope dialog of Inspect Code and the severity dialog of a kind of issue (from the Alt+Enter menu);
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
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionExecuteRequest
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rider.model.inspections.CustomInspectionScopeDialogArguments
import com.jetbrains.rider.model.inspections.RiderInspectionScopeModel
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogModel
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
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
    val text = File(dir, relative).readText()
    // an empty catch may take several lines: it is found in the whole text, reported at the line of its keyword
    val catchLines = emptyCatch.findAll(text).map { text.substring(0, it.range.first).count { c -> c == '\n' } }.toSet()
    text.lines().withIndex().flatMap { (i, line) ->
      listOfNotNull(
        if (i in catchLines) FoundIssue("Warning", "Potential Code Quality Issues", "Empty catch clause", "Empty general catch clause", project, relative, i + 1) else null,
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
      IssueGroupingObjectModel("Severity", chosenSeverities[issue.type] ?: issue.severity, null),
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

/** The severities the user chose for kinds of issues (by type), used by later runs. */
val chosenSeverities = ConcurrentHashMap<String, String>()

/** Asks the front end (the severity dialog) which severity issues of [type] get; the answer is used from the next run on. */
fun Backend.configureSeverity(solution: Solution, type: String, current: String) {
  val asked = ShowSeveritySelectionDialogModel(type, "Severity of '$type'", listOf("Error", "Warning", "Suggestion", "Hint", "Do not show"), chosenSeverities[type] ?: current)
  solution.inspectionsModel.showSeverityDialog.start(asked).result.advise(lifetime) { result ->
    val severity = (result as? RdTaskResult.Success)?.value?.severity ?: return@advise log("severity of '$type' left as it was")
    chosenSeverities[type] = severity
    log("severity of '$type' set to $severity")
  }
}

/** "InspectCode": the scope dialog; on OK the solution, the project of the context's file, or the files matching the custom scope's glob (paths from the solution's folder) are inspected. */
fun Backend.askInspectionScope(request: ActionExecuteRequest) {
  val (id, solution) = protocol.solutionModel.solutions.entries.firstOrNull() ?: return
  val loaded = openSolutions[id] ?: return
  val file = request.dataContext.firstOrNull { it.key == CommonDataKeys.VIRTUAL_FILE.name }?.value
  val current = loaded.projects.firstOrNull { file != null && file.startsWith(it.projectFile.absoluteFile.parent + File.separator) }
  val args = CustomInspectionScopeDialogArguments("Inspect Code", current?.name).apply { selectedScope.set(RiderInspectionScopeModel.Solution); scopeText.set(BeTextBox("")) }
  args.okClicked.advise(lifetime) {
    solution.inspectionsModel.showCustomInspectionScopeDialog.set(null)
    val glob = FileSystems.getDefault().getPathMatcher("glob:" + ((args.scopeText.valueOrNull as? BeTextBox)?.text?.valueOrNull ?: ""))
    val projects = when (args.selectedScope.valueOrNull) {
      RiderInspectionScopeModel.Project -> listOfNotNull(current)
      RiderInspectionScopeModel.Custom -> loaded.projects.map { p -> p.copy(files = p.files.filter { glob.matches(Path.of(p.name, it)) }) }
      else -> loaded.projects
    }
    showInspectionResults(id, solution, projects)
  }
  args.cancelClicked.advise(lifetime) { solution.inspectionsModel.showCustomInspectionScopeDialog.set(null) }
  solution.inspectionsModel.showCustomInspectionScopeDialog.set(args)
}
