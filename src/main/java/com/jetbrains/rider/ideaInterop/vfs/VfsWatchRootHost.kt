package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.SingleAlarm
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.ideaInterop.vfs.VfsWatchRootManager.QueueFileItem
import com.jetbrains.rider.ideaInterop.vfs.VfsWatchRootManager.QueueItem
import com.jetbrains.rider.model.RdSyncRequest
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents

import java.io.File

@Service(Service.Level.PROJECT)
class VfsWatchRootHost(private val project: Project) : LifetimedService() {
    private val filter = VfsWatchRootFilter(project)
    private val warmQueue = VfsWarmQueue(project, filter, this)

    private val manager = VfsWatchRootManager(LocalFileSystem.getInstance(), filter)
    /**
     * Bursts of watch-root changes within 100 ms collapse into a single sync on the EDT.
     */
    private val alarm = SingleAlarm.singleEdtAlarm(100, this) { sync() }

    private var initialized = false

    init {
        WorkspaceModelEvents.getInstance(project).synced.whenTrue(project.lifetime) {
            // The flag is set before the first sync, so changes arriving from now on schedule
            // their own syncs.
            initialized = true
            sync()
        }

        serviceLifetime.onTermination {
            // Manager state is released when this service's lifetime ends, not the project's.
            manager.cleanup()
        }
    }

    companion object {
        private val logger = Logger.getInstance(VfsWatchRootHost::class.java)

        private val eventLog = StringBuilder()

        // Messages are recorded only in internal mode
        fun reportEventLog(message: String) {
            // Outside internal mode nothing is appended, so the shared log never grows.
            if (!application.isInternal) return

            // The buffer is shared by all projects and is appended to without any lock.
            eventLog.append(message)
            eventLog.append('\n')
        }

        fun getInstance(project: Project): VfsWatchRootHost = project.service()
    }

    fun isReady() : Boolean {
        return warmQueue.isReady
    }

    fun dump() : String {
        return manager.dump() + "\n" + eventLog.toString()
    }

    fun sync() = manager.update()
    fun startup() = warmQueue.startup()

    fun syncRequestHandler(request: RdSyncRequest) {
        try {
            sync()
        }
        finally {
            // The request is marked ready even if sync throws, so the peer waiting on it is always
            // released.
            request.ready.fire()
        }
    }

    fun watchRootsHandler(event: IViewableMap.Event<String, RdWatchRootInfo>) {
        // The handler assumes the EDT; the same thread runs the alarm's sync.
        application.assertIsDispatchThread()
        if (!project.isOpen) return

        val file = File(event.key)
        var oldValue : QueueFileItem? = null
        var newValue : QueueFileItem? = null

        when (event) {
            is IViewableMap.Event.Add -> {
                logger.trace("Add '$file'\$")
                newValue = QueueFileItem.create(file, event.newValue)
                // Only newly added roots are warmed; an update changes the type but is not warmed
                // again.
                newValue?.let { warmQueue.enqueue(it.file, it.isRecursive) }
            }

            is IViewableMap.Event.Update -> {
                logger.trace("Update '$file'\$")
                oldValue = QueueFileItem.create(file, event.oldValue)
                newValue = QueueFileItem.create(file, event.newValue)
            }

            is IViewableMap.Event.Remove -> {
                logger.trace("Remove '$file'\$")
                oldValue = QueueFileItem.create(file, event.oldValue)
            }
        }

        // The change is always registered, even before the workspace model has synced; the first
        // sync then picks up everything queued so far.
        manager.register(QueueItem(file, oldValue, newValue))
        if (initialized) {
            // Until the workspace model has synced, no sync is scheduled, since the initial sync
            // covers queued items.
            alarm.cancelAndRequest()
        }
    }
}
