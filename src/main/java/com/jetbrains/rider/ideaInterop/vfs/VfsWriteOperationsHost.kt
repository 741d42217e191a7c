/*
 * Carries out file-system requests from the backend (create, delete, move, copy, save, VCS attach
 * and refresh) through the IntelliJ VFS and returns a success flag with an optional error message.
 * A refresh that arrives outside a command runs at once through LocalFileSystem. One that arrives
 * during a command is parked in a concurrent set. Refresher emits into a shared flow each time a
 * command finishes, and the init block collects that flow after a 200 ms debounce. processQueue
 * drains the set under a mutex. VfsListener is told when each refresh request starts and when it
 * finishes.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.InvokeAfterUpdateMode
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.serviceContainer.instance
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdclient.util.idea.toIOFile
import com.jetbrains.rdclient.util.idea.toVirtualFile
import com.jetbrains.rider.ideaInterop.vfs.actions.CopyAction
import com.jetbrains.rider.ideaInterop.vfs.actions.MoveAction
import com.jetbrains.rider.model.FilesToSave
import com.jetbrains.rider.model.RdDeleteRequest
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.RdFsRefreshRequest
import com.jetbrains.rider.model.RdOperationResult
import com.jetbrains.rider.projectView.VfsBackendRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds

class VfsWriteOperationsHost(private val project: Project, scope: CoroutineScope) : LifetimedService(),
                                                                                    VfsBackendRequester {

    internal val logger = logger<VfsWriteOperationsHost>()

    /**
     * One replayed slot with DROP_OLDEST means tryEmit never fails and a burst of signals
     * collapses into a single pending one.
     */
    private val refreshVfsGroupingEvent = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Signals the host that queued files may be refreshed once commands settle
    class Refresher(val project: Project) : CommandListener {
        override fun commandFinished(event: CommandEvent) {
            // Runs on whatever thread finishes the command, so it uses the non-suspending tryEmit.
            // Any number of rapid command endings leave one pending signal.
            getInstance(project).refreshVfsGroupingEvent.tryEmit(Unit)
        }
    }

    /**
     * Drains the queue straight away instead of waiting for the debounced collector, so a test can
     * check the result of a refresh right after the command.
     */
    @TestOnly
    suspend fun awaitRefreshIsFinished() {
        logger.trace("waitRefreshIsFinished")

        logger.trace("waitRefreshIsFinished: refreshQueue count = ${refreshQueue.size}")

        processQueue()
    }

    /**
     * Schedules the file for VCS addition. It returns silently if the file or its parent is not in
     * the VFS, the file is ignored, no VCS covers the parent, or that VCS has no checkin
     * environment.
     */
    fun attachFile(filePath: String) {
        val virtualFile = File(filePath).toVirtualFile(true) ?: return
        val parentFilePath = File(filePath).parent

        val parentFolder = parentFilePath.toVirtualFile(true) ?: return

        // The return inside with exits attachFile itself, not just the lambda.
        val clManager = with(ChangeListManager.getInstance(project)) {
            if (isIgnoredFile(virtualFile)) return
            this
        }

        val manager = ProjectLevelVcsManager.getInstance(project) ?: return
        val vcs = manager.getVcsFor(parentFolder) ?: return
        val env = vcs.checkinEnvironment ?: return
        // The addition is deferred until the change list manager has finished updating, and it
        // runs in silent mode.
        clManager.invokeAfterUpdate({
                                        env.scheduleUnversionedFilesForAddition(listOf(virtualFile))
                                    }, InvokeAfterUpdateMode.SILENT, null, null)
    }

    /**
     * Must be called on the dispatch thread. The refresh decision is made inside a read action.
     */
    fun refreshPaths(request: RdFsRefreshRequest) {
        application.assertIsDispatchThread()

        application.runReadAction {
            handleRefresh(this, request)
        }
    }

    private fun handleRefresh(host: VfsWriteOperationsHost, request: RdFsRefreshRequest) {
        val listener = VfsListener.getInstance(host.project)
        // This flag picks the branch: during a command, refreshing is postponed to processQueue,
        // otherwise it is done right away.
        val isUnderCommand = CommandProcessor.getInstance().isCommandInProgress

        val files = arrayListOf<File>()
        request.paths.forEach { filePath ->
            host.logger.trace("Refresh command received. File: '$filePath' IsUnderCommand: $isUnderCommand")
            val file = File(filePath)

            files.add(file)
            // Every requested path is registered with the listener before any refresh, including
            // paths that are then skipped.
            listener.startRefreshRequest(file)
        }

        if (isUnderCommand) {
            // While a command runs, files are queued and refreshed after the command has finished
            for (file in files) {
                // Paths with no virtual file are skipped. Queued files get an early charset
                // detection, and processQueue repeats it later.
                val virtualFile = file.toVirtualFile(false) ?: continue

                refreshQueue.add(virtualFile)
                detectFileCharset(virtualFile)
            }
        } else {
            // In unit test mode the refresh is forced to be synchronous, so it has finished when
            // this call returns.
            val async = request.async && !application.isUnitTestMode
            if (files.isEmpty()) return

            // Refreshes recursively. The callback completes the listener requests only after the
            // refresh is done.
            LocalFileSystem.getInstance().refreshIoFiles(files, async, true) {
                finishRefreshRequests(files, listener, host)
            }
        }
    }

    /**
     * The virtual file is looked up again after the refresh, so files that appeared on disk get
     * charset detection too.
     */
    private fun finishRefreshRequests(files: ArrayList<File>, listener: VfsListener, host: VfsWriteOperationsHost) {
        for (file in files) {
            listener.finishRefreshRequest(file)
            VfsUtil.findFileByIoFile(file, false)?.let { host.detectFileCharset(it) }
        }
    }

    /**
     * Directories and invalid files are skipped. If loading the bytes throws, the error is logged
     * and detection is skipped.
     */
    private fun detectFileCharset(file: VirtualFile) {
        if (!file.isValid || file.isDirectory) {
            return
        }

        var content: ByteArray? = null
        try {
            content = VfsUtilCore.loadBytes(file)
        } catch (e: Throwable) {
            logger.warn(e)
        }

        if (content != null) {
            val ioFile = VfsUtil.virtualToIoFile(file)
            // If the VFS returns no bytes for a file that exists on disk, the bytes are read from
            // disk instead, so the charset and BOM are not guessed from empty content.
            if (content.isEmpty() && ioFile.exists())
                content = FileUtil.loadFileBytes(ioFile)
            LoadTextUtil.detectCharsetAndSetBOM(file, content, file.fileType)
        }
    }

    /**
     * A concurrent set view: read actions add to it while processQueue drains it on another
     * thread, and a file queued twice is held once.
     */
    private val refreshQueue = ConcurrentHashMap<VirtualFile, Unit>().keySet(Unit)

    /**
     * Lets only one drain run at a time, whether it comes from the debounced collector or from
     * awaitRefreshIsFinished.
     */
    private val mutex = Mutex()

    internal suspend fun processQueue() {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Takes a snapshot, then removes exactly those entries. A file added during the
                // drain stays queued for the next run and is not lost.
                val set: HashSet<VirtualFile> = refreshQueue.toHashSet()
                refreshQueue.removeAll(set)
                if (set.isEmpty()) return@withContext

                logger.trace("refreshing queued files after command has finished...")
                val listener = VfsListener.getInstance(project)
                for (file in set) {
                    if (file.isValid) {
                        logger.trace("refreshing file $file...")
                        // The force-undo flag is raised before the asynchronous refresh and
                        // lowered again in finishFileRefresh when that refresh completes.
                        UndoUtil.setForceUndoFlag(file, true)

                        // The refresh is asynchronous and recursive, so the charset detection
                        // below runs on content that may not yet reflect the refresh.
                        file.refresh(true, true) { finishFileRefresh(file, this@VfsWriteOperationsHost, listener) }

                        detectFileCharset(file)
                    }
                }

                withContext(Dispatchers.EDT, VfsWriteOperationsHostProcessQueueClosure2x1x2())

                logger.trace("finished refreshing queued files...")
            }
        }
    }

    private fun finishFileRefresh(file: VirtualFile, host: VfsWriteOperationsHost, listener: VfsListener) {
        UndoUtil.setForceUndoFlag(file, false)

        // The refresh callback can run after the project is disposed. In that case the listener is
        // not notified.
        if (!host.project.isDisposed)
            listener.finishRefreshRequest(file.toIOFile())
    }

    /**
     * An existing directory counts as success. If a plain file exists at the path, control falls
     * through and creation is attempted.
     */
    fun createDirectory(fullPath: String): RdOperationResult {
        logger.info("'Create directory' command received. Create |$fullPath|")

        val file = VfsUtil.findFileByIoFile(File(fullPath), true)
        if (file != null && file.isDirectory) {
            logger.info("Directory |$fullPath| already exists")
            return RdOperationResult(true, null)
        }

        return runCreateAction(fullPath, this::createChildDirectoryAction)
    }

    fun createFile(fullPath: String): RdOperationResult {
        logger.info("'Create file' command received. Create |$fullPath|")

        return runCreateAction(fullPath) { parent, name -> createChildFileAction(fullPath, parent, name) }
    }

    private fun createChildDirectoryAction(parent: VirtualFile, name: String) {
        parent.createChildDirectory(this, name)
    }


    private fun createChildFileAction(s: String, parent: VirtualFile, name: String) {
        if (logger.isTraceEnabled)
            logger.trace("Checking for existence before creating $name. Exists: ${File(s).exists()}")

        parent.createChildData(this, name)

    }

    /**
     * The parent is resolved from disk, and a missing parent fails without throwing. The last path
     * component is passed as the name, inside a write action. Any throwable is logged and its
     * message returned, so callers get a result and never an exception.
     */
    private fun runCreateAction(fullPath: String, function: (VirtualFile, String) -> Unit): RdOperationResult {
        val fileFullPath = File(fullPath)

        val parent = VfsUtil.findFileByIoFile(fileFullPath.parentFile, true)
        if (parent == null) {
            logger.info("Cannot get parent virtual file. Cancelling...")
            return RdOperationResult(false, "Cannot get parent virtual file")
        }

        try {
            application.runWriteAction {
                invokeWithFileName(function, parent, fileFullPath)
            }
        } catch (t: Throwable) {
            logger.error(t)
            return RdOperationResult(false, t.message)
        }

        return RdOperationResult(true, null)
    }

    private fun invokeWithFileName(function: (VirtualFile, String) -> Unit, parent: VirtualFile, fileFullPath: File) {
        val name = fileFullPath.name
        function(parent, name)
    }

    /**
     * Deleting a path that has no virtual file, or no longer exists, is reported as success. Undo
     * is disabled before the write action starts.
     */
    fun delete(request: RdDeleteRequest): RdOperationResult {
        logger.info("'Delete' command received. Delete |${request.fullPath}|. ${if (request.disableUndo) "with" else "without"} disable undo")

        val file = request.fullPath.toVirtualFile(true)
        if (file == null) {
            logger.info("There is no virtual file.")
            return RdOperationResult(true, null)
        }

        if (!file.exists()) {
            logger.info("Virtual file doesn't exists.")
            return RdOperationResult(true, null)
        }

        try {
            if (request.disableUndo) {
                UndoUtil.disableUndoFor(file)
            }

            application.runWriteAction {
                deleteFile(file, this)
            }
        } catch (t: Throwable) {
            logger.error(t)
            return RdOperationResult(false, t.message)
        }

        return RdOperationResult(true, null)
    }

    private fun deleteFile(file: VirtualFile, host: VfsWriteOperationsHost) {
        file.delete(host)
    }

    private val moveAction = MoveAction(logger)

    fun move(fromTo: RdFromTo): RdOperationResult {
        logger.info("'Move' command received. Copy from |${fromTo.from}| to |${fromTo.to}| override ${fromTo.overwrite}")
        return moveAction.execute(fromTo)
    }

    private val copyAction = CopyAction(logger)

    /**
     * The collector runs on the service scope on Dispatchers.Default and receives each debounced
     * signal together with that coroutine scope.
     */
    init {
        scope.launch(Dispatchers.Default) {
            instance<VfsWriteOperationsHost>()
            refreshVfsGroupingEvent
                .debounce(groupingTimeSpan.milliseconds)
                .collect(VfsWriteOperationsCollector(this@VfsWriteOperationsHost, this))
        }
    }

    @Suppress("unused")
    fun copy(fromTo: RdFromTo): RdOperationResult {
        logger.info("'Copy' command received. Copy from |${fromTo.from}| to |${fromTo.to}| override ${fromTo.overwrite}")
        return copyAction.execute(fromTo)
    }

    /**
     * Writes each text straight to disk, then refreshes that one file synchronously so the VFS
     * sees the new content. It stops and returns false at the first path with no virtual file, and
     * files written before that stay written.
     */
    fun save(fileToSave: FilesToSave): Boolean {
        logger.info("'SaveFiles' command received.")
        for (it in fileToSave.files) {
            val file = it.path.toVirtualFile(false) ?: return false

            FileUtil.writeToFile(it.path.toIOFile(), it.fullText)
            file.refresh(false, false)
        }
        return true
    }

    companion object {

        /**
         * The debounce window in milliseconds. For example, three commands ending 50 ms apart give
         * one queue drain about 200 ms after the last one.
         */
        private const val groupingTimeSpan = 200

        fun getInstance(project: Project): VfsWriteOperationsHost = project.service<VfsWriteOperationsHost>()
    }

}
