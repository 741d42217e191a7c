/*
 * Binds the backend's file-system model to this project by routing each incoming call to a project
 * service. The file operations (create, delete, move, copy, save, refresh, attach) are request
 * endpoints handled by VfsWriteOperationsHost. Watch-root map changes and sync requests are
 * subscriptions handled by VfsWatchRootHost. All bindings are made once in extensionCreated and
 * are tied to the given lifetime. Endpoint handlers run through a fixed wrapper chain, while
 * subscription handlers get only the command-session step.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IRdEndpoint
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.protocol.backgroundScheduler
import com.jetbrains.rider.document.RdCommandService
import com.jetbrains.rider.model.FileSystemModel
import com.jetbrains.rider.model.FilesToSave
import com.jetbrains.rider.model.RdDeleteRequest
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.RdFsRefreshRequest
import com.jetbrains.rider.model.RdOperationResult
import com.jetbrains.rider.model.RdSyncRequest
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.protocol.runOnSchedulerWithActionInterruption

class FileSystemModelProtocolListener : SolutionExtListener<FileSystemModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileSystemModel) {
        val project = session.project
        val appSession = session.appSession
        // The protocol scheduler serves two roles: its background scheduler receives requests, and
        // the scheduler itself is where runOnSchedulerWithActionInterruption dispatches the
        // handler.
        val rdDispatcher = appSession.protocol.scheduler

        model.createDirectory.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, path -> createDirectory(project, path) }
        model.createFile.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, path -> createFile(project, path) }
        model.delete.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, request -> deleteItem(project, request) }
        model.move.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, fromTo -> moveItem(project, fromTo) }
        model.copy.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, fromTo -> copyItem(project, fromTo) }
        // refreshFiles requests are answered by saveFiles, and the host's Boolean result becomes
        // the reply.
        model.refreshFiles.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, filesList -> saveFiles(project, filesList) }
        model.refreshPaths.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, request -> refreshPaths(project, request) }
        model.attachFile.setSuspendOnBackgroundWithActionInterruption(appSession, rdDispatcher) { _, filePath -> attachFile(project, filePath) }
        // Each map change arrives as an IViewableMap event keyed by a string. The subscription
        // ends with the extension lifetime.
        model.watchRoots.advise(lifetime) { this.onWatchRoots(appSession, project, it) }
        // adviseNotNull skips null signal values, so onSyncRequest always receives a request.
        model.syncRequest.adviseNotNull(lifetime) { this.onSyncRequest(appSession, project, it) }
    }

    // Runs the action inside a command session if the backend has a command in progress.
    private fun <T : Any> executeWithCommand(appSession: ClientAppSession, action: () -> T): T {
        return RdCommandService.getInstance(appSession).startSessionIfThereIsCommandFromBackend(action)
    }

    /**
     * Wraps every endpoint the same way. A request is received on the background scheduler and
     * then dispatched to rdDispatcher. It runs in a non-cancelable section and, if the backend has
     * a command open, inside a command session. The handler receives the request's lifetime, and
     * its return value becomes the reply.
     */
    private fun <TReq : Any, TRes : Any> IRdEndpoint<TReq, TRes>.setSuspendOnBackgroundWithActionInterruption(
            appSession: ClientAppSession,
            rdDispatcher: IScheduler,
            handler: (Lifetime, TReq) -> TRes
    ) = setSuspend(null, rdDispatcher.backgroundScheduler) { lifetime, request ->
        runOnSchedulerWithActionInterruption(rdDispatcher) {
            // Cancellation checks inside the handler do not throw here, so a file operation that
            // has started is not aborted partway.
            Cancellation.computeInNonCancelableSection<TRes, Exception> {
                executeWithCommand(appSession) { handler(lifetime, request) }
            }
        }
    }

    /**
     * Each handler looks up the host service for the project on every call. The host's
     * RdOperationResult is returned unchanged as the endpoint reply.
     */
    private fun createDirectory(project: Project, path: String): RdOperationResult {
        return VfsWriteOperationsHost.getInstance(project).createDirectory(path)
    }

    private fun createFile(project: Project, path: String): RdOperationResult {
        return VfsWriteOperationsHost.getInstance(project).createFile(path)
    }

    private fun deleteItem(project: Project, request: RdDeleteRequest): RdOperationResult {
        return VfsWriteOperationsHost.getInstance(project).delete(request)
    }

    private fun moveItem(project: Project, fromTo: RdFromTo): RdOperationResult {
        return VfsWriteOperationsHost.getInstance(project).move(fromTo)
    }

    private fun copyItem(project: Project, fromTo: RdFromTo): RdOperationResult {
        return VfsWriteOperationsHost.getInstance(project).copy(fromTo)
    }

    private fun saveFiles(project: Project, filesList: FilesToSave): Boolean {
        return VfsWriteOperationsHost.getInstance(project).save(filesList)
    }

    /**
     * Returns Unit, so the reply to the backend carries no data.
     */
    private fun refreshPaths(project: Project, request: RdFsRefreshRequest) {
        VfsWriteOperationsHost.getInstance(project).refreshPaths(request)
    }

    private fun attachFile(project: Project, filePath: String) {
        VfsWriteOperationsHost.getInstance(project).attachFile(filePath)
    }

    /**
     * Watch-root events get only the command session. They are not moved to the background
     * scheduler and not wrapped in a non-cancelable section.
     */
    private fun onWatchRoots(appSession: ClientAppSession, project: Project, args: IViewableMap.Event<String, RdWatchRootInfo>) {
        executeWithCommand(appSession) {
            VfsWatchRootHost.getInstance(project).watchRootsHandler(args)
        }
    }

    private fun onSyncRequest(appSession: ClientAppSession, project: Project, syncRequest: RdSyncRequest) {
        executeWithCommand(appSession) {
            VfsWatchRootHost.getInstance(project).syncRequestHandler(syncRequest)
        }
    }
}
