// Stand-in for the host platform's activity statistics: an activity's start and end logged as events of its group.
package com.intellij.internal.statistic

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class IdeActivityDefinition(val group: EventLogGroup, val activityName: String?) {
  private val prefix get() = activityName?.let { "$it." } ?: ""

  /** Logs the start of the activity in [project]; the result logs its end. */
  fun started(project: Project?): StructuredIdeActivity {
    group.log("${prefix}started", mapOf("project" to project?.name))
    return StructuredIdeActivity(this, project, System.currentTimeMillis())
  }

  internal fun logFinished(project: Project?, durationMs: Long) {
    group.log("${prefix}finished", mapOf("project" to project?.name, "duration_ms" to durationMs))
  }
}

class StructuredIdeActivity(private val definition: IdeActivityDefinition, private val project: Project?, private val startedMs: Long) {
  fun finished() = definition.logFinished(project, System.currentTimeMillis() - startedMs)
}
