/*
 * Records solution-lifecycle usage statistics into one counter event group: the kind of solution
 * opened, whether frontend and backend started cold or warm with backend timings, paired start and
 * finish events for backend activities, and counts of projects, references and asset sets. Counts
 * come from walking the workspace model's solution entity tree with Collector, which hands each
 * project subtree to ProjectCollector. Every count is reduced to a step by getAverageCount before
 * it is logged. logStartupProjectsCount walks the tree on the calling thread but logs later via
 * invokeLater, when target framework data is read. uniqueActivityId is the only mutable state,
 * shared by all trackBackendActivity calls.
 */
package com.jetbrains.rider.projectView.fus

import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.internal.statistic.utils.StatisticsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCodeWithMeProject
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdStartupResult
import com.jetbrains.rd.ide.model.RdTemporarySolution
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnloadProjectState
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.projectView.hasSolution
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.solutionDescription
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getSolutionEntity
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelInitializer
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceUserModelUpdaterInfo
import com.jetbrains.rider.projectView.workspace.isAnalyzerReference
import com.jetbrains.rider.projectView.workspace.isAssemblyReference
import com.jetbrains.rider.projectView.workspace.isDependencyPackage
import com.jetbrains.rider.projectView.workspace.isProjectFile
import com.jetbrains.rider.projectView.workspace.isProjectReference
import com.jetbrains.rider.projectView.workspace.isXcAssetItemFolder

import kotlin.jvm.JvmField
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object SolutionLifecycleCollector : CounterUsagesCollector() {
  /**
   * Exposed as a JVM field so the group can be reached as a static field; the number after the
   * group id is the group's version.
   */
  @JvmField
  val GROUP: EventLogGroup = EventLogGroup("rider.solution.lifecycle", 12)

  /**
   * Chosen by logOpenSolution from the runtime class of the project's solution description; Other
   * covers any description kind not matched there.
   */
  enum class SolutionType {
    Solution,
    TemporarySolution,
    Project,
    SeveralProjects,
    Directory,
    CodeWithMe,
    Other
  }

  /**
   * The single field of SOLUTION_OPEN, which logOpenSolution logs once per call.
   */
  private val SOLUTION_OPEN_TYPE = EventFields.Enum<SolutionType>("solutionType")
  private val SOLUTION_OPEN = GROUP.registerVarargEvent("rider.solution.open", SOLUTION_OPEN_TYPE)

  /**
   * Shared by the frontend and backend startup fields and by the ready-for-work event, so both
   * sides report cold or warm with the same two values.
   */
  enum class SolutionStartupType {
    Cold,
    Warm
  }

  /**
   * The frontend value comes from WorkspaceModelInitializer.isColdStart and the backend value from
   * RdStartupResult.isCold; BACKEND_STARTUP_TYPE is also reused by BACKEND_READY_FOR_WORK.
   */
  private val FRONTEND_STARTUP_TYPE = EventFields.Enum<SolutionStartupType>("frontendStartup")
  private val BACKEND_STARTUP_TYPE = EventFields.Enum<SolutionStartupType>("backendStartup")

  /**
   * These timings are logged as raw longs taken straight from RdStartupResult, unlike the counts
   * below, which are reduced to steps.
   */
  private val BACKEND_FULL_STARTUP_TIME = LongEventField("backend_full_startup_time_ms")
  private val BACKEND_FULL_PROJECTS_LOADING_STARTUP_TIME = LongEventField("backend_full_projects_loading_startup_time_ms")
  private val BACKEND_FULL_CACHE_STARTUP_TIME = LongEventField("backend_full_cache_startup_time_ms")
  private val SOLUTION_STARTUP = GROUP.registerVarargEvent(
    "rider.solution.startup",
    FRONTEND_STARTUP_TYPE,
    BACKEND_STARTUP_TYPE,
    BACKEND_FULL_STARTUP_TIME,
    BACKEND_FULL_PROJECTS_LOADING_STARTUP_TIME,
    BACKEND_FULL_CACHE_STARTUP_TIME
  )

  /**
   * Carries no fields; it is logged only when the workspace model has a solution entity.
   */
  private val SOLUTION_VALIDATION = GROUP.registerEvent("rider.solution.valid")

  /**
   * Duration is finish minus start as passed to logReadyForWork, e.g. 2000 and 5500 give 3500.
   */
  private val BACKEND_READY_FOR_WORK = GROUP.registerVarargEvent(
    "rider.ready.for.work",
    BACKEND_STARTUP_TYPE,
    EventFields.DurationMs,
  )

  /**
   * Count fields are strings checked against the "count" regexp reference, because the values put
   * in them are step names from getAverageCount rather than numbers.
   */
  private val PROJECT_COUNT = EventFields.StringValidatedByRegexpReference("projectCount", "count")
  private val UNLOADED_PROJECT_COUNT = EventFields.StringValidatedByRegexpReference("unloadedProjectCount", "count")
  private val FAILED_TO_LOAD_PROJECT_COUNT = EventFields.StringValidatedByRegexpReference("failedToLoadProjectCount", "count")
  private val SOLUTION_FOLDERS_COUNT = EventFields.StringValidatedByRegexpReference("solutionFoldersCount", "count")
  private val ATTACHED_FOLDERS_COUNT = EventFields.StringValidatedByRegexpReference("attachedFoldersCount", "count")
  private val PROJECT_COUNTERS = GROUP.registerVarargEvent("rider.solution.project.counters",
                                                           PROJECT_COUNT,
                                                           UNLOADED_PROJECT_COUNT,
                                                           FAILED_TO_LOAD_PROJECT_COUNT,
                                                           SOLUTION_FOLDERS_COUNT,
                                                           ATTACHED_FOLDERS_COUNT)

  /**
   * Each plain field holds a sum over all projects and each _max field the largest value seen in
   * one project, both filled from Collector.
   */
  private val PROJECT_FILES_COUNT = EventFields.StringValidatedByRegexpReference("projectFileCount", "count")
  private val PROJECT_FILES_MAX_COUNT = EventFields.StringValidatedByRegexpReference("projectFileCount_max", "count")
  private val ASSEMBLY_REFERENCES_COUNT = EventFields.StringValidatedByRegexpReference("assemblyReferenceCount", "count")
  private val ASSEMBLY_REFERENCES_MAX_COUNT = EventFields.StringValidatedByRegexpReference("assemblyReferenceCount_max", "count")
  private val PROJECT_REFERENCES_COUNT = EventFields.StringValidatedByRegexpReference("projectReferenceCount", "count")
  private val PROJECT_REFERENCES_MAX_COUNT = EventFields.StringValidatedByRegexpReference("projectReferenceCount_max", "count")
  private val PACKAGE_REFERENCES_COUNT = EventFields.StringValidatedByRegexpReference("packageReferenceCount", "count")
  private val PACKAGE_REFERENCES_MAX_COUNT = EventFields.StringValidatedByRegexpReference("packageReferenceCount_max", "count")
  private val ANALYZERS_COUNT = EventFields.StringValidatedByRegexpReference("analyzerCount", "count")
  private val ANALYZERS_MAX_COUNT = EventFields.StringValidatedByRegexpReference("analyzerCount_max", "count")
  private val TARGET_FRAMEWORKS_COUNT = EventFields.StringValidatedByRegexpReference("targetFrameworkCount", "count")
  private val TARGET_FRAMEWORKS_MAX_COUNT = EventFields.StringValidatedByRegexpReference("targetFrameworkCount_max", "count")
  private val PROJECT_STRUCTURE_COUNTERS = GROUP.registerVarargEvent("rider.solution.project.structure.counters",
                                                                     PROJECT_FILES_COUNT,
                                                                     PROJECT_FILES_MAX_COUNT,
                                                                     ASSEMBLY_REFERENCES_COUNT,
                                                                     ASSEMBLY_REFERENCES_MAX_COUNT,
                                                                     PROJECT_REFERENCES_COUNT,
                                                                     PROJECT_REFERENCES_MAX_COUNT,
                                                                     PACKAGE_REFERENCES_COUNT,
                                                                     PACKAGE_REFERENCES_MAX_COUNT,
                                                                     ANALYZERS_COUNT,
                                                                     ANALYZERS_MAX_COUNT,
                                                                     TARGET_FRAMEWORKS_COUNT,
                                                                     TARGET_FRAMEWORKS_MAX_COUNT)

  /**
   * Filled from ProjectCollector's name matching on asset item folders, summed over all projects.
   */
  private val XC_APPICON_SETS_COUNT = EventFields.StringValidatedByRegexpReference("xcassetsAppIconCount", "count")
  private val XC_COLOR_SETS_COUNT = EventFields.StringValidatedByRegexpReference("xcassetsColorCount", "count")
  private val XC_IMAGE_SETS_COUNT = EventFields.StringValidatedByRegexpReference("xcassetsImageCount", "count")
  private val XC_UNKNOWN_SETS_COUNT = EventFields.StringValidatedByRegexpReference("xcassetsUnknownCount", "count")
  private val XC_COUNTERS = GROUP.registerVarargEvent("rider.solution.xc.assets.counters",
                                                      XC_APPICON_SETS_COUNT,
                                                      XC_COLOR_SETS_COUNT,
                                                      XC_IMAGE_SETS_COUNT,
                                                      XC_UNKNOWN_SETS_COUNT)

  /**
   * TIMESTAMP carries the start time on the started event and the finish time on the finished
   * event; UNIQUE_ID is the same in both, so the two can be paired.
   */
  private val TIMESTAMP = LongEventField("timestamp")
  private val UNIQUE_ID = EventFields.Long("id")
  /**
   * Only the listed activity ids are accepted values for this field.
   */
  private val ACTIVITY_ID = EventFields.String("activity_id", listOf(
    "R#.Cache.Processing",
    "R#.Creating.Solution.Container",
    "R#.Final.Solution.Sync",
    "R#.Initial.Solution.Sync",
    "R#.Nuget.Restore",
    "R#.Preparing.Psi",
    "R#.Reading.Caches",
    "R#.Reload.Projects",
    "R#.Synchronizing.Projects.Progress",
    "R#.Full.Startup.Finished",
    "R#.Full.Startup.Finished.Enchanted",
    "R#.OnlineHelp.ValidateUrl"
  ))
  private val BACKEND_ACTIVITY_STARTED = GROUP.registerVarargEvent(
    "backend.activity.started",
    ACTIVITY_ID,
    TIMESTAMP,
    UNIQUE_ID
  )
  private val BACKEND_ACTIVITY_FINISHED = GROUP.registerVarargEvent(
    "backend.activity.finished",
    ACTIVITY_ID,
    TIMESTAMP,
    UNIQUE_ID,
    EventFields.DurationMs
  )

  /**
   * Logs both events after the activity has already finished, using times supplied by the caller;
   * e.g. start 1000 and finish 1250 log timestamps 1000 and 1250 and a duration of 250.
   */
  fun trackBackendActivity(project: Project, activityId: String, startTimeMs: Long, finishTimeMs: Long) {
    // Postfix increment, so the first call uses id 0 and each later call the next number.
    val activityUniqueId = uniqueActivityId++

    BACKEND_ACTIVITY_STARTED.log(
      project,
      ACTIVITY_ID.with(activityId),
      TIMESTAMP.with(startTimeMs),
      UNIQUE_ID.with(activityUniqueId)
    )

    BACKEND_ACTIVITY_FINISHED.log(
      project,
      ACTIVITY_ID.with(activityId),
      TIMESTAMP.with(finishTimeMs),
      UNIQUE_ID.with(activityUniqueId),
      EventFields.DurationMs.with(finishTimeMs - startTimeMs)
    )
  }

  /**
   * Inline, so action may use a non-local return; the finally block closes the activity even if
   * action throws, but skips this when the project has already been disposed.
   */
  inline fun trackActivity(project: Project, activityDefinition: IdeActivityDefinition, action: () -> Unit) {
    val activity = activityDefinition.started(project)
    try {
      action()
    }
    finally {
      if (!project.isDisposed) {
        activity.finished()
      }
    }
  }

  /**
   * Activity definitions for workspace model phases, meant to be passed to trackActivity.
   */
  val workspaceModelInitActivity = GROUP.registerIdeActivity(activityName = "WorkspaceModel.Init")
  val workspaceModelUpdateActivity = GROUP.registerIdeActivity(activityName = "WorkspaceModel.Update")
  val workspaceModelCatchingUpActivity = GROUP.registerIdeActivity(activityName = "WorkspaceModel.CatchingUp")
  val workspaceModelPreparePrototypeActivity = GROUP.registerIdeActivity(activityName = "WorkspaceModel.PreparePrototype")

  /**
   * Starts at 0 and only grows; trackBackendActivity reads and increments it.
   */
  private var uniqueActivityId: Long = 0

  fun logOpenSolution(project: Project) {
    // Logs nothing for a project without a solution.
    if (!project.hasSolution) return

    val solutionType = when (val solutionDescription = project.solutionDescription) {
      is RdExistingSolution -> SolutionType.Solution
      is RdTemporarySolution -> SolutionType.TemporarySolution
      is RdVirtualSolution -> when (solutionDescription.projectFilePaths.size) {
        0 -> SolutionType.Directory
        1 -> SolutionType.Project
        else -> SolutionType.SeveralProjects
      }

      is RdCodeWithMeProject -> SolutionType.CodeWithMe
      else -> SolutionType.Other
    }
    SOLUTION_OPEN.log(project, SOLUTION_OPEN_TYPE.with(solutionType))
  }

  fun logStartupSolution(project: Project, backendStartupResult: RdStartupResult) {
    // Frontend and backend are judged separately, so one event can report, say, a cold frontend
    // with a warm backend.
    val frontendStartupType = if (WorkspaceModelInitializer.getInstance(project).isColdStart) SolutionStartupType.Cold else SolutionStartupType.Warm
    val backendStartupType = if (backendStartupResult.isCold) SolutionStartupType.Cold else SolutionStartupType.Warm
    SOLUTION_STARTUP.log(
      project,
      FRONTEND_STARTUP_TYPE.with(frontendStartupType),
      BACKEND_STARTUP_TYPE.with(backendStartupType),
      BACKEND_FULL_STARTUP_TIME.with(backendStartupResult.fullStartupTime),
      BACKEND_FULL_PROJECTS_LOADING_STARTUP_TIME.with(backendStartupResult.fullProjectsLoadingStartupTime),
      BACKEND_FULL_CACHE_STARTUP_TIME.with(backendStartupResult.fullCacheStartupTime),
    )
  }

  /**
   * The workspace model is read and walked now, on the caller's thread, while logging waits for
   * invokeLater.
   */
  fun logStartupProjectsCount(project: Project) {
    val udm = WorkspaceModel.getInstance(project)
    val solutionEntity = udm.getSolutionEntity()
    // With no solution entity, the validation event is skipped, but the counters are still logged
    // with every Collector count at zero.
    if (solutionEntity != null) {
      SOLUTION_VALIDATION.log(project)
    }
    // The Collector is built before invokeLater, so its counts reflect the model at the time of
    // this call, not when logging runs.
    val collector = Collector(solutionEntity)
    application.invokeLater {
      logProjectCounters(project, collector)
    }
  }

  private fun logProjectCounters(project: Project, collector: Collector) {
    // The attached folder count comes from a project service, not from the entity walk.
    val projectsToModulesCount = project.service<WorkspaceUserModelUpdaterInfo>().attachedFoldersCount
    // Collects distinct target framework ids over all projects plus the largest count in one
    // project; e.g. one project with two ids and another with one shared id give 2 distinct and a
    // max of 2.
    val targetFrameworkIds = HashSet<Any?>()
    var max = 0
    val model = project.solution.projectModelTasks
    for (targetFramework in model.targetFrameworks.values) {
      // Projects whose framework ids are not yet available are skipped and add nothing to either
      // value.
      val ids = targetFramework.targetFrameworkIds.valueOrNull ?: continue
      targetFrameworkIds.addAll(ids.map { it.id })
      max = max.coerceAtLeast(ids.size)
    }
    PROJECT_COUNTERS.log(
      project,
      PROJECT_COUNT.with(getAverageCount(collector.projects)),
      UNLOADED_PROJECT_COUNT.with(getAverageCount(collector.unloadedProjects)),
      FAILED_TO_LOAD_PROJECT_COUNT.with(getAverageCount(collector.failedProjects)),
      SOLUTION_FOLDERS_COUNT.with(getAverageCount(collector.solutionFolders)),
      ATTACHED_FOLDERS_COUNT.with(getAverageCount(projectsToModulesCount))
    )
    // The two target framework fields use the values computed above; all the others come from the
    // Collector.
    PROJECT_STRUCTURE_COUNTERS.log(
      project,
      PROJECT_FILES_COUNT.with(getAverageCount(collector.files)),
      PROJECT_FILES_MAX_COUNT.with(getAverageCount(collector.filesMax)),
      ASSEMBLY_REFERENCES_COUNT.with(getAverageCount(collector.assemblyReferences)),
      ASSEMBLY_REFERENCES_MAX_COUNT.with(getAverageCount(collector.assemblyReferencesMax)),
      PROJECT_REFERENCES_COUNT.with(getAverageCount(collector.projectReferences)),
      PROJECT_REFERENCES_MAX_COUNT.with(getAverageCount(collector.projectReferencesMax)),
      PACKAGE_REFERENCES_COUNT.with(getAverageCount(collector.packageReferences)),
      PACKAGE_REFERENCES_MAX_COUNT.with(getAverageCount(collector.packageReferencesMax)),
      ANALYZERS_COUNT.with(getAverageCount(collector.analyzers)),
      ANALYZERS_MAX_COUNT.with(getAverageCount(collector.analyzersMax)),
      TARGET_FRAMEWORKS_COUNT.with(getAverageCount(targetFrameworkIds.size)),
      TARGET_FRAMEWORKS_MAX_COUNT.with(getAverageCount(max))
    )
    XC_COUNTERS.log(
      project,
      XC_APPICON_SETS_COUNT.with(getAverageCount(collector.xcAppIcons)),
      XC_COLOR_SETS_COUNT.with(getAverageCount(collector.xcColors)),
      XC_IMAGE_SETS_COUNT.with(getAverageCount(collector.xcImages)),
      XC_UNKNOWN_SETS_COUNT.with(getAverageCount(collector.xcUnknown))
    )
  }

  fun logReadyForWork(project: Project, startupKind: SolutionStartupKind, startTimeMs: Long, finishTimeMs: Long) {
    // Maps the model's startup kind one to one onto SolutionStartupType; the when must name every
    // SolutionStartupKind value to compile as an expression.
    val startupType = when (startupKind) {
      SolutionStartupKind.Cold -> SolutionStartupType.Cold
      SolutionStartupKind.Warm -> SolutionStartupType.Warm
    }
    BACKEND_READY_FOR_WORK.log(
      project,
      BACKEND_STARTUP_TYPE.with(startupType),
      EventFields.DurationMs.with(finishTimeMs - startTimeMs)
    )
  }

  /**
   * Counts solution-level nodes by walking down from the solution entity; the whole walk runs in
   * init, so the counts are final once the object is built.
   */
  private class Collector(solutionEntity: ProjectModelEntity?) {
    var projects: Int = 0
    var unloadedProjects: Int = 0
    var failedProjects: Int = 0
    var solutionFolders: Int = 0

    var files: Int = 0
    var filesMax: Int = 0
    var assemblyReferences: Int = 0
    var assemblyReferencesMax: Int = 0
    var projectReferences: Int = 0
    var projectReferencesMax: Int = 0
    var packageReferences: Int = 0
    var packageReferencesMax: Int = 0
    var analyzers: Int = 0
    var analyzersMax: Int = 0

    var xcAppIcons: Int = 0
    var xcColors: Int = 0
    var xcImages: Int = 0
    var xcUnknown: Int = 0

    init {
      if (solutionEntity != null) {
        countSolutionEntity(solutionEntity)
      }
    }

    private fun countSolutionEntity(entity: ProjectModelEntity) {
      // A project node hands its subtree to ProjectCollector and returns, so this walk never
      // descends into project contents.
      when (val descriptor = entity.descriptor) {
        is RdProjectDescriptor -> {
          ++projects
          val projectCollector = ProjectCollector(entity)
          files += projectCollector.files
          assemblyReferences += projectCollector.assemblyReferences
          projectReferences += projectCollector.projectReferences
          packageReferences += projectCollector.packageReferences
          analyzers += projectCollector.analyzers

          // Sums and maxima are kept together; e.g. projects with 3 and 7 files give files 10 and
          // filesMax 7.
          filesMax = filesMax.coerceAtLeast(projectCollector.files)
          assemblyReferencesMax = assemblyReferencesMax.coerceAtLeast(projectCollector.assemblyReferences)
          projectReferencesMax = projectReferencesMax.coerceAtLeast(projectCollector.projectReferences)
          packageReferencesMax = packageReferencesMax.coerceAtLeast(projectCollector.packageReferences)
          analyzersMax = analyzersMax.coerceAtLeast(projectCollector.analyzers)

          xcAppIcons += projectCollector.xcAppIcons
          xcColors += projectCollector.xcColors
          xcImages += projectCollector.xcImages
          xcUnknown += projectCollector.xcUnknown
          return
        }
        is RdUnloadProjectDescriptor -> {
          // An unloaded node counts as failed only in the LoadFailed state, as unloaded in any
          // other state, and its children are not walked.
          if (descriptor.state == RdUnloadProjectState.LoadFailed) ++failedProjects else ++unloadedProjects
          return
        }
        is RdSolutionFolderDescriptor -> {
          ++solutionFolders
        }
      }

      // Reached for solution folders, the root and any other node kind, so projects nested in
      // folders at any depth are still counted.
      for (child in entity.childrenEntities) {
        countSolutionEntity(child)
      }
    }
  }

  /**
   * Counts items in one project's subtree, starting at the project node itself, when Collector
   * builds it.
   */
  private class ProjectCollector(projectEntity: ProjectModelEntity) {
    var files: Int = 0
    var assemblyReferences: Int = 0
    var projectReferences: Int = 0
    var packageReferences: Int = 0
    var analyzers: Int = 0

    var xcAppIcons: Int = 0
    var xcColors: Int = 0
    var xcImages: Int = 0
    var xcUnknown: Int = 0

    init {
      countProjectEntity(projectEntity)
    }

    private fun countProjectEntity(entity: ProjectModelEntity) {
      // The first matching check wins, so an entity adds to at most one counter per visit.
      when {
        entity.isProjectFile -> {
          ++files
        }
        entity.isAssemblyReference -> {
          ++assemblyReferences
        }
        entity.isProjectReference -> {
          ++projectReferences
        }
        entity.isDependencyPackage -> {
          ++packageReferences
        }
        entity.isAnalyzerReference -> {
          ++analyzers
        }
        // Names are checked in order and without regard to case; e.g. "Logo.ImageSet" counts as an
        // image, and a name containing both "appiconset" and "imageset" counts as an app icon.
        entity.isXcAssetItemFolder -> {
          if (entity.name.contains("appiconset", ignoreCase = true))
            ++xcAppIcons
          else if (entity.name.contains("colorset", ignoreCase = true))
            ++xcColors
          else if (entity.name.contains("imageset", ignoreCase = true))
            ++xcImages
          else
            ++xcUnknown
        }
      }
      // Children are walked whether or not the entity matched, so matching items nested inside
      // other matching items are counted too.
      for (child in entity.childrenEntities) {
        countProjectEntity(child)
      }
    }
  }

  /**
   * StatisticsUtil.getCountingStepName reduces the value to a step from this list, so exact counts
   * are not reported; e.g. 12 lies between the steps 10 and 15.
   */
  fun getAverageCount(value: Int): String {
    return StatisticsUtil.getCountingStepName(value,
      listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 40, 50, 70, 100, 150, 200, 250, 300, 400, 500, 700, 1000, 2000, 3000, 4000, 5000, 7000,
             10000, 20000, 50000, 100000))
  }

  /**
   * Tells the statistics framework that all events registered on GROUP belong to this collector.
   */
  override fun getGroup(): EventLogGroup {
    return GROUP
  }

}
