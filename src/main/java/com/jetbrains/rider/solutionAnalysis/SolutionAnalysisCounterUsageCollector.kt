/*
 * Records solution-wide analysis usage events in the IDE's feature usage statistics log, all under
 * one event group. Each event is registered on that group once, when the object initializes. Each
 * log method fills its event's fields from its arguments and logs the event against a project.
 * getGroup returns that same group to the statistics framework.
 */
package com.jetbrains.rider.solutionAnalysis

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.BooleanEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.IntEventField
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.SolutionAnalysisFusData

object SolutionAnalysisCounterUsageCollector : CounterUsagesCollector() {

  private val RIDER_SWEA_GROUP = EventLogGroup("rider.swea", 5)

  private val SUSPEND_EVENT_FIELD: LongEventField = EventFields.Long("suspendTimeMs")
  private val HAS_ERRORS_EVENT_FIELD: BooleanEventField = EventFields.Boolean("hasErrors")
  private val FILE_WITH_ERRORS_COUNT_EVENT_FIELD: IntEventField = EventFields.Int("filesWithErrorsCount")
  /**
   * The extension strings in this list are checked by the ValidationRule class passed here, not by
   * a fixed list of allowed values.
   */
  private val FILE_WITH_ERRORS_EXTENSIONS_FIELD = EventFields.StringListValidatedByCustomRule("extensionsWithErrors", ValidationRule::class.java)

  private val SWEA_READY = RIDER_SWEA_GROUP.registerVarargEvent("swea.ready", SUSPEND_EVENT_FIELD, HAS_ERRORS_EVENT_FIELD, FILE_WITH_ERRORS_COUNT_EVENT_FIELD, FILE_WITH_ERRORS_EXTENSIONS_FIELD)
  fun logSweaReady(project: Project, data: SolutionAnalysisFusData) {
    // The extensions are copied into a list and sorted, so the same set always logs in the same
    // order. For example, {cs, xaml, config} is logged as [config, cs, xaml].
    SWEA_READY.log(
      project,
      SUSPEND_EVENT_FIELD with data.pauseTime,
      HAS_ERRORS_EVENT_FIELD with data.hasErrors,
      FILE_WITH_ERRORS_COUNT_EVENT_FIELD with data.filesWithErrorsCount,
      FILE_WITH_ERRORS_EXTENSIONS_FIELD with data.extensionsWithErrors.toList().sorted()
    )
  }

  private val SWEA_START = RIDER_SWEA_GROUP.registerEvent("swea.start")
  fun logSweaStart(project: Project) {
    SWEA_START.log(project)
  }

  private val SWEA_PAUSED = RIDER_SWEA_GROUP.registerEvent("swea.paused", EventFields.Boolean("isPaused"))
  fun logSweaPaused(project: Project, isPaused: Boolean) {
    SWEA_PAUSED.log(project, isPaused)
  }

  private val SWEA_ENABLED = RIDER_SWEA_GROUP.registerEvent("swea.enabled", EventFields.Boolean("isEnabled"))
  fun logSweaEnabled(project: Project, isEnabled: Boolean) {
    SWEA_ENABLED.log(project, isEnabled)
  }

  override fun getGroup(): EventLogGroup {
    return RIDER_SWEA_GROUP
  }
}
