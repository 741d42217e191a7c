package com.jetbrains.rider.services

import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.platform.util.TimeoutTracker
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.ideaInterop.vfs.VfsWatchRootHost
import com.jetbrains.rider.model.SourceGeneratorsStatus
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.model.roslynFrontendModel
import com.jetbrains.rider.projectView.listeners.ProjectModelViewVirtualFileListener
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceEntityErrorsSupport
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceVirtualFileRefresher
import com.jetbrains.rider.protocol.ProtocolManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every stage below polls every 10 ms against the same TimeoutTracker, so its timeout caps the
 * whole sequence, not each stage. Stages run strictly in order, and each throws a plain Exception
 * naming the stage that timed out.
 */
object RiderProjectModelWaiter {
    suspend fun waitForProjectModelReadySuspending(project: Project, timeoutTracker: TimeoutTracker, log: ((String) -> Unit)? = null) {
        // When the backend is disabled, the method returns at once and skips every stage,
        // including the file system and workspace checks.
        if (ProtocolManager.isResharperBackendDisabled()) {
            return
        }

        log?.invoke("Wait for Project model...")
        val projectModel = project.solution.riderSolutionLifecycle

        val projectModelReady = projectModel.isProjectModelReady
        while (!projectModelReady.hasTrueValue) {
            if (timeoutTracker.isExpired()) {
                // Give the backend a short time to report its project model state before failing
                val projectModelMonitorState = withTimeoutOrNull(
                    1000.milliseconds,
                    RiderProjectModelWaiterWaitForProjectModelReadySuspendingProjectModelMonitorStateClosure(project)
                ) ?: "can't record project model state, probably backend is hang"
                // The message carries the monitor state, or the fallback text if that state was
                // not produced within 1000 ms.
                throw Exception("Project model wasn't ready in time: $projectModelMonitorState.")
            }

            // Pending documents are committed on every poll, so frontend edits keep being
            // committed while the project model is not yet ready.
            PsiDocumentManager.getInstance(project).commitAllDocuments()
            delay(10)
        }
        log?.invoke("Wait for Project model: all frontend documents are committed")

        log?.invoke("Wait for Project model: source generators...")
        // The check order matters: Ready is tested before expiry, so a status that turned Ready
        // just as time ran out still passes. Failure is tested only while time remains, so after
        // expiry a failure is reported as a timeout. A missing value (null) keeps the loop
        // polling.
        while (true) {
            if (projectModel.sourceGeneratorsStatus.valueOrNull == SourceGeneratorsStatus.Ready) {
                log?.invoke("Wait for Project model: source generators are ready")
                break
            }
            if (timeoutTracker.isExpired()) {
                log?.invoke("Source generators waiting - stopped due to timeout ${timeoutTracker.timeout}")
                // The dump is a suspending backend request that the tracker does not limit, so a
                // stalled backend can delay the exception.
                logRoslynModelDump(project, log)
                throw Exception("Source generators weren't ready in time")
            }

            if (projectModel.sourceGeneratorsStatus.valueOrNull == SourceGeneratorsStatus.Failure) {
                log?.invoke("Source generators waiting - stopped due to failure")
                logRoslynModelDump(project, log)
                throw Exception("Source Generators failure! Please, look at Roslyn Worker error logs")
            }
            delay(10)
        }

        // The shared tracker is not passed here, so this wait is not cut off by the stage
        // deadline. Its time still counts toward the elapsed total logged at the end.
        RiderBackendWaiter.waitBackendSuspending(project, null, log)
        log?.invoke("Wait for Project model: waitBackend finished")

        val fileSystemTrackerReady = project.solution.fileSystemModel.fileSystemTrackerReady
        while (!fileSystemTrackerReady.hasTrueValue) {
            if (timeoutTracker.isExpired()) throw Exception("FileSystemTracker wasn't ready in time")
            delay(10)
        }
        log?.invoke("Wait for Project model: FileSystemTracker is ready")

        val vfsWatchRootHost = VfsWatchRootHost.getInstance(project)
        // sync() is called once before polling so that isReady() reflects the current watch roots.
        vfsWatchRootHost.sync()
        while (!vfsWatchRootHost.isReady()) {
            if (timeoutTracker.isExpired()) throw Exception("VfsWatchRootHost wasn't ready in time")
            delay(10)
        }
        log?.invoke("Wait for Project model: VfsWatchRootHost is ready")

        // Runs only after the VFS watch roots are ready and uses the same deadline.
        waitForWorkspaceModelReadySuspending(project, timeoutTracker, log)

        val nodeRefresher = WorkspaceVirtualFileRefresher.getInstance(project)
        while (!nodeRefresher.isReady()) {
            if (timeoutTracker.isExpired()) throw Exception("Project model node refresher wasn't ready in time")
            delay(10)
        }

        // Unlike the loops above, this waits while the flag is true and stops once processing has
        // finished.
        while (BaseProjectDirectories.getInstance(project).isProcessing()) {
            if (timeoutTracker.isExpired()) throw Exception("BaseProjectDirectories wasn't ready in time")
            delay(10)
        }

        // getServiceIfCreated returns null if the service was never created, so the flush happens
        // only for an existing instance and no new one is built.
        project.getServiceIfCreated(ProjectModelViewVirtualFileListener.UpdateService::class.java)?.flush()

        // delta is the time elapsed on the tracker, so this reports the total across all stages.
        log?.invoke("Project model ready in ${timeoutTracker.delta.toMillis()} ms")
    }

    /**
     * It can also be called on its own. It first requests a sync and polls the updater, then
     * forces an entity error update and polls that too, so error state is checked against the
     * synced model.
     */
    suspend fun waitForWorkspaceModelReadySuspending(project: Project, timeoutTracker: TimeoutTracker, log: ((String) -> Unit)? = null) {
        log?.invoke("Wait for Workspace Model...")
        val workspaceModelUpdater = WorkspaceModelUpdater.getInstance(project)
        workspaceModelUpdater.syncIfPossibleSuspending()

        while (!workspaceModelUpdater.isReady) {
            // The updater's current state is put in the message to show which part is still
            // pending.
            if (timeoutTracker.isExpired()) throw Exception("Workspace model wasn't ready in time: ${workspaceModelUpdater.dumpCurrentState()}")
            delay(10)
        }

        val entityErrorsSupport = WorkspaceEntityErrorsSupport.getInstance(project)
        entityErrorsSupport.forceUpdate()
        while (!entityErrorsSupport.isReady()) {
            if (timeoutTracker.isExpired()) throw Exception("Workspace entity errors support wasn't ready in time")
            delay(10)
        }
        log?.invoke("Wait for Workspace Model: model ready")
    }

    /**
     * The dump is requested even when log is null; in that case the result is discarded.
     */
    private suspend fun logRoslynModelDump(project: Project, log: ((String) -> Unit)?) {
        val projectModel = project.solution.roslynFrontendModel
        val projectModelContent = projectModel.dumpProjectModel.startSuspending(Unit)
        log?.invoke("Roslyn project model dump:\n${projectModelContent}")
    }
}
