// Stand-in for the host platform's project state collector: reports metrics of a project when asked (events are only logged here).
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.CancellablePromise

abstract class ProjectUsagesCollector {
  abstract fun getGroup(): EventLogGroup

  abstract fun getMetrics(project: Project, indicator: ProgressIndicator?): CancellablePromise<out Set<MetricEvent>>
}
