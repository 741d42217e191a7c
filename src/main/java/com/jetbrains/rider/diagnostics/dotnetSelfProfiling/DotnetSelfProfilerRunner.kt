/*
 * Runs self-profiling of a process on the IO dispatcher and shows one progress indicator per
 * stage: attaching, profiling and saving the snapshot. Each stage's indicator runs under the next
 * of a chain of sequential lifetimes, which ends the previous stage's indicator. Closing the
 * session ends whichever indicator is still shown. The profiling stage returns once either its
 * progress job or the caller's stop callback finishes.
 */
package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ide.progress.withModalProgress
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rider.diagnostics.ProfilerArgs
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

/**
 * True when the TEAMCITY_VERSION environment variable is set at all, even to an empty value.
 */
internal fun isTeamCity() = System.getenv("TEAMCITY_VERSION") != null

/**
 * A facade to use a self profiling provided by DotnetSelfProfiler
 */
@ApiStatus.Internal
object DotnetSelfProfilerRunner {
    fun isUnderProfiling(pid: Int): Boolean = DotnetSelfProfiler.isUnderProfiling(pid)

    /**
     * @param info the process to profile
     */
    suspend fun startProfiling(
        info: ProfiledProcessInfo,
        args: ProfilerArgs,
        projectProperty: StateFlow<Project?>,
        customDir: File? = null,
        compressFile: Boolean = true,
        waitForStop: suspend CoroutineScope.() -> Unit,
    ): File? = withContext(
        Dispatchers.IO,
        DotnetSelfProfilerRunnerStartProfilingClosure2(args, info, projectProperty, customDir, compressFile, waitForStop)
    )

    internal class ProfilingSessionProgress(
        val info: ProfiledProcessInfo,
        val projectProperty: StateFlow<Project?>,
    ) : Closeable {
        private val def = LifetimeDefinition()
        // Each next() call ends the previous child lifetime before handing out a new one, so at
        // most one progress coroutine runs at a time.
        private val lifetimes = SequentialLifetimes(def)

        /**
         * Replaces the previously shown progress. Without a project a non-cancellable progress is shown modally,
         * otherwise a background progress is shown once a project is available.
         */
        private fun showProgress(@NlsContexts.ProgressTitle title: String, cancellable: Boolean) = lifetimes.next().launchOnUi {
            // Only a non-cancellable stage without a project gets the modal progress; a
            // cancellable stage goes straight to waiting for a project.
            if (projectProperty.value == null && !cancellable) {
                val owner = ModalTaskOwner.guess()
                withModalProgress(owner, title, TaskCancellation.nonCancellable(), DotnetSelfProfilerRunnerProfilingSessionProgressShowProgressClosure1x1())
            }
            // Also reached after the modal call returns, and suspends until a non-null project
            // arrives, so the background progress may start late or not at all.
            val providedProject = projectProperty.filterNotNull().first()
            withBackgroundProgress(providedProject, title, cancellable, DotnetSelfProfilerRunnerProfilingSessionProgressShowProgressClosure1x2())
        }

        fun showAttachToProcess() {
            showProgress(RdClientDotnetBundle.message("progress.title.attaching.to.profiler"), false)
        }

        /**
         * Shows a progress until either it or [waitForStop] completes
         */
        suspend fun showProfilingAndWaitForCancellation(waitForStop: suspend CoroutineScope.() -> Unit) {
            // This job belongs to the session's lifetime, not to the coroutineScope below, so that
            // scope does not wait for it.
            val showProgressJob = showProgress(RdClientDotnetBundle.message("progress.title.profiling.in.progress.stop.it.manually", info.toString()), true)

            coroutineScope {
                // coroutineScope returns only after stopJob completes or is cancelled, even when
                // the progress job wins the select.
                val stopJob = launch { waitForStop() }

                select {
                    // The first job to finish picks its clause, which is handed the other job.
                    showProgressJob.onJoin(DotnetSelfProfilerRunnerProfilingSessionProgressShowProfilingAndWaitForCancellationClosure2x1x1(stopJob))
                    stopJob.onJoin(DotnetSelfProfilerRunnerProfilingSessionProgressShowProfilingAndWaitForCancellationClosure2x1x2(showProgressJob))
                }
            }
        }

        fun showSavingSnapshot() {
            showProgress(RdClientDotnetBundle.message("progress.title.dumping.snapshot"), false)
        }

        override fun close() {
            def.terminate()
        }
    }
}
