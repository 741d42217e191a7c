package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.jetbrains.rd.platform.diagnostics.getFullKey
import com.jetbrains.rd.platform.diagnostics.sendStructuredLog
import com.jetbrains.rider.projectView.ProjectModelStatuses
import com.jetbrains.rider.projectView.ProjectModelViewUpdater
import com.jetbrains.rider.projectView.fus.SolutionLifecycleCollector
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.projectView.workspace.rootEntities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal val LOG: Logger = Logger.getInstance(WorkspaceModelUpdater::class.java)

internal suspend fun performUpdateOn(
    project: Project,
    updateQueue: List<Pair<Operation, (MutableEntityStorage) -> Unit>>,
    actionsOnReady: List<() -> Unit>,
    refreshEntities: HashSet<Int>,
    profiler: OperationProfiler
) {
    val workspaceModel = WorkspaceModel.getInstance(project)

    val runFUS = SolutionLifecycleCollector.workspaceModelUpdateActivity
    val analysisActivity = runFUS.started(project)
    try {
        // With an empty queue the model is left untouched, but the view refresh and the ready
        // actions still run.
        if (updateQueue.any()) {
            val reportMessage = "Apply ${updateQueue.size} changes to workspace model"
            updateWorkspaceModelSuspending(project, reportMessage) { builder ->
                LOG.measured("WorkspaceModel.Update", reportMessage) {
                    for ((op, update) in updateQueue) {
                        // Each queued operation is timed separately, so the profiler stats break
                        // the batch down by operation.
                        val timestamp = System.nanoTime()
                        update(builder)
                        profiler.report(op, System.nanoTime() - timestamp)
                    }
                }
                LOG.info("Update finished:\n" + profiler.dumpStats())
                // The batch stats are cleared after they are dumped, so the next batch reports
                // only its own operations.
                profiler.resetBatchStats()
            }
        }

        withContext(Dispatchers.EDT) {
            LOG.measured("ProjectModelView: refresh entities") {
                // Statuses reported after the model update are merged into the caller's set, so
                // the refresh also covers them.
                refreshEntities.addAll(ProjectModelStatuses.getInstance(project).afterProjectModelUpdate())
                // The id 0 acts as a whole-tree marker: if it is present, every node is refreshed
                // and the per-entity lookup is skipped.
                if (refreshEntities.contains(0)) {
                    ProjectModelViewUpdater.fireUpdate(project) { it.updateAll() }
                } else {
                    // Ids with no matching entity are dropped, and only root entities are kept,
                    // because updateWithChildren already covers their descendants.
                    val entitiesToUpdate = refreshEntities.mapNotNull { workspaceModel.getProjectModelEntity(it) }.rootEntities
                    ProjectModelViewUpdater.fireUpdate(project) { pmVU ->
                        entitiesToUpdate.forEach { pmVU.updateWithChildren(it) }
                    }
                }
            }

            LOG.measured("ProjectModelView: actions on ready") {
                actionsOnReady.forEach {
                    // Each ready action runs in isolation, so one that throws is logged and the
                    // remaining actions still run.
                    try {
                        it()
                    } catch (e: Throwable) {
                        LOG.error(e)
                    }
                }
            }
        }
    }
    finally {
        // The lifecycle activity is closed even when the update fails or is cancelled, but not
        // once the project is disposed.
        if (!project.isDisposed) {
            analysisActivity.finished()
        }
    }
}

internal fun Long.toMillis() = this / 1_000_000

// Sends a structured log entry with the time spent in [action], marking whether it finished, failed or was cancelled
private inline fun <T> Logger.measured(key: String, message: String? = null, action: () -> T): T {
    val startTime = System.nanoTime()
    val result = try {
        action()
    } catch (e: Throwable) {
        // Both ProcessCanceledException and coroutine CancellationException count as cancellation
        // rather than an error; the log line is sent and the exception is rethrown either way.
        val status = if (e !is ProcessCanceledException && e !is CancellationException) "Exception" else "Cancelled"
        sendStructuredLog(
            "<" + status + "> \"" + getFullKey(key) + "\" " + (message ?: "") + " time=" +
                ((System.nanoTime() - startTime) / 1E06).toLong() + "ms\u200b\u200c\u200b"
        )
        throw e
    }
    sendStructuredLog(
        "<Measured> \"" + getFullKey(key) + "\" " + (message ?: "") + " time=" +
            ((System.nanoTime() - startTime) / 1E06).toLong() + "ms\u200b\u200c\u200b"
    )
    return result
}
