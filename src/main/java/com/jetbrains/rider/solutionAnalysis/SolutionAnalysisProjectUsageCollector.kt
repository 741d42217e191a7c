/*
 * Reports one usage metric: whether the analysis is enabled, as read from the backend settings.
 * getMetrics returns a promise tied to the project lifetime and starts collection on the EDT.
 * Collection opens a nested lifetime and waits for the host model's hostReady signal to be true.
 * It then requests the setting and adds the result to a shared set. Ending the nested lifetime,
 * after a result arrives or when the project lifetime ends, completes the promise with whatever
 * the set holds, possibly nothing.
 */
package com.jetbrains.rider.solutionAnalysis

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.platform.util.createNestedAsyncPromise
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.CancellablePromise

class SolutionAnalysisProjectUsageCollector : ProjectUsagesCollector() {
    companion object {
        private val RIDER_SWEA_STATE_GROUP = EventLogGroup("rider.swea.state", 1)
        /**
         * ENABLED logs a single boolean field, named enabled, in the group above.
         */
        private val ENABLED: EventId1<Boolean> = RIDER_SWEA_STATE_GROUP.registerEvent("settings", EventFields.Boolean("enabled"))

        private fun completePromise(
            promise: AsyncPromise<Set<MetricEvent>>,
            set: MutableSet<MetricEvent>
        ) {
            // Runs only from the nested lifetime's termination callback, so the promise gets its
            // result once, from the same set the metric was added to.
            promise.setResult(set)
        }

        private fun collectMetrics(
            project: Project,
            promise: AsyncPromise<Set<MetricEvent>>
        ) {
            val set = mutableSetOf<MetricEvent>()

            // The nested lifetime ends with the project lifetime, so the promise still completes
            // if the host never becomes ready.
            project.lifetime.createNested { lifetimeDefinition ->
                adviseHostReady(project, promise, set, lifetimeDefinition)
            }
        }

        private fun adviseHostReady(
            project: Project,
            promise: AsyncPromise<Set<MetricEvent>>,
            set: MutableSet<MetricEvent>,
            lifetimeDefinition: LifetimeDefinition
        ) {
            // Registered before anything else, so every way the lifetime ends, including a failed
            // request, completes the promise.
            lifetimeDefinition.onTermination { completePromise(promise, set) }
            val solutionAnalysisHost = SolutionAnalysisHost.getInstance(project)
            solutionAnalysisHost.model.hostReady.advise(lifetimeDefinition.lifetime) {
                requestEnabledSetting(solutionAnalysisHost, lifetimeDefinition, set, it)
            }
        }

        private fun requestEnabledSetting(
            solutionAnalysisHost: SolutionAnalysisHost,
            lifetimeDefinition: LifetimeDefinition,
            set: MutableSet<MetricEvent>,
            it: Boolean
        ) {
            // A false value requests nothing; collection waits for hostReady to become true.
            if (!it) {
                return
            }

            // The request is bound to the nested lifetime, so ending that lifetime also stops the
            // request.
            solutionAnalysisHost.model.getEnabledFromBackendSettings.start(lifetimeDefinition.lifetime, Unit)
                .result.advise(lifetimeDefinition.lifetime) {
                    recordEnabledMetric(set, lifetimeDefinition, it)
                }
        }

        private fun recordEnabledMetric(
            set: MutableSet<MetricEvent>,
            lifetimeDefinition: LifetimeDefinition,
            it: RdTaskResult<Boolean>
        ) {
            try {
                // unwrap throws for a failed or cancelled result; the set then stays empty, but
                // the finally block still runs.
                set.add(ENABLED.metric(it.unwrap()))
            }
            finally {
                // Ending the lifetime fires completePromise and drops the hostReady subscription,
                // so a later true value triggers no second request.
                lifetimeDefinition.terminate()
            }
        }
    }

    override fun getGroup(): EventLogGroup = RIDER_SWEA_STATE_GROUP

    override fun getMetrics(
        project: Project,
        indicator: ProgressIndicator?
    ): CancellablePromise<out Set<MetricEvent>> {
        val promise = project.lifetime.createNestedAsyncPromise<Set<MetricEvent>>()

        // Metrics are collected on the EDT
        UIUtil.invokeLaterIfNeeded { collectMetrics(project, promise) }

        return promise
    }
}
