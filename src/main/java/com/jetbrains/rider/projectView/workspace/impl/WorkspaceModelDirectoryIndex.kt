/*
 * Keeps reference counts for the directories covered by project model entity content roots and
 * ContentRootEntity URLs, for inIndex lookups. Each entity contributes the parent of its root URL.
 * That directory and every ancestor have their counter incremented, so a directory stays in the
 * index while any entity contributes it or a directory below it. Updates come from an initial
 * snapshot scan and from workspace model change events, and run on a single-thread executor under
 * the index lock. When a directory enters or leaves the index in live mode, a project view
 * presentation update is requested.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.VersionedStorageChangeInternal
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.projectView.ProjectModelViewUpdaterAsync
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getContentRootUrl
import java.util.concurrent.atomic.AtomicBoolean

class WorkspaceModelDirectoryIndex(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project): WorkspaceModelDirectoryIndex = project.service()
    }

    /**
     * An absent key means a count of zero, and only positive counts are stored.
     */
    private val index = mutableMapOf<VirtualFileUrl, Int>()

    private val manager = WorkspaceModel.getInstance(project).virtualFileUrlManager
    /**
     * With a bound of 1, updates run one at a time in submission order, so increments and
     * decrements are never interleaved.
     */
    private val executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("WorkspaceModelDirectoryIndex", 1)

    private fun urlOf(entity: WorkspaceEntity): VirtualFileUrl? {
        when {
            // The parent of the root URL is indexed. For example, a root at /s/p/x counts /s/p, /s
            // and /.
            entity is ProjectModelEntity -> return entity.getContentRootUrl(manager)?.parent
            entity is ContentRootEntity -> return entity.url.parent
            else -> return null
        }
    }

    /**
     * Reads under the same lock as the updates and reports true only for a positive count.
     */
    fun inIndex(virtualFile: VirtualFile): Boolean = synchronized(index) {
        val virtualFileUrl = virtualFile.toVirtualFileUrl(manager)
        index[virtualFileUrl]?.let { it > 0 } ?: false
    }

    private fun submitUpdate(action: () -> Boolean) {
        executor.submit { runUpdate(action) }
    }

    /**
     * Walks up to the root, incrementing each level. Two entities under /s/p: the first sets /s/p,
     * /s and / to 1 and raises the flag, and the second raises them to 2 without raising it.
     */
    private fun increment(url: VirtualFileUrl?, shouldUpdate: AtomicBoolean) {
        if (url == null) return

        val count = index[url] ?: 0
        if (count == 0) {
            index[url] = 1
            shouldUpdate.set(true)
        } else {
            index[url] = count + 1
        }

        return increment(url.parent, shouldUpdate)
    }

    /**
     * A count of 0 means the URL was never counted and is left alone. A count of 1 removes the
     * entry and raises the flag. The walk continues up the parents either way.
     */
    private fun decrement(url: VirtualFileUrl?, shouldUpdate: AtomicBoolean) {
        if (url == null) return

        val count = index[url] ?: 0
        when (count) {
            0 -> Unit
            1 -> {
                index.remove(url)
                shouldUpdate.set(true)
            }
            else -> index[url] = count - 1
        }

        return decrement(url.parent, shouldUpdate)
    }

    /**
     * Each call gets a fresh flag and the method returns false, so the initial fill never triggers
     * a presentation update.
     */
    private fun addEntities(list: List<WorkspaceEntity>): Boolean {
        for (it in list) {
            increment(urlOf(it), AtomicBoolean())
        }
        return false
    }

    private fun applyChanges(changes: Sequence<EntityChange<*>>): Boolean {
        val shouldUpdate = AtomicBoolean(false)
        for (change in changes) {
            if (change is EntityChange.Added<*>) {
                val directory = urlOf(change.newEntity)
                increment(directory, shouldUpdate)
            }

            if (change is EntityChange.Removed<*>) {
                val directory = urlOf(change.oldEntity)
                decrement(directory, shouldUpdate)
            }

            if (change is EntityChange.Replaced<*>) {
                val oldDirectory = urlOf(change.oldEntity)
                val newDirectory = urlOf(change.newEntity)

                // A replacement that keeps the same directory leaves all counts unchanged.
                if (oldDirectory != newDirectory) {
                    decrement(oldDirectory, shouldUpdate)
                    increment(newDirectory, shouldUpdate)
                }
            }
        }
        return shouldUpdate.get()
    }

    private fun runUpdate(action: () -> Boolean) {
        // The index changes under the lock, and the presentation request is made after the lock is
        // released.
        val before = synchronized(index) {
            action()
        }

        if (!before) return

        // A presentation update is requested only while WorkspaceModelUpdater is in live mode.
        if (project.getService(WorkspaceModelUpdater::class.java).isLiveMode.value)
            ProjectModelViewUpdaterAsync.getInstance(project).requestUpdatePresentation()
    }

    init {
        val initialList = arrayListOf<WorkspaceEntity>().also {
            // The current snapshot is scanned before subscribing, and the initial fill is queued
            // ahead of any change events.
            it += WorkspaceModel.getInstance(project).currentSnapshot.entities(ProjectModelEntity::class.java)
            it += WorkspaceModel.getInstance(project).currentSnapshot.entities(ContentRootEntity::class.java)
        }
        submitUpdate { addEntities(initialList) }

        // The connection is tied to this service and is disposed with it.
        project.messageBus.connect(this).subscribe(
            WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
                override fun changed(event: VersionedStorageChange) {
                    // The internal view exposes changes for all entity types at once, and urlOf
                    // filters them.
                    val allChanges = (event as VersionedStorageChangeInternal).getAllChanges()

                    // Events with no changes are skipped without queuing any work.
                    if (allChanges.none()) return

                    submitUpdate { applyChanges(allChanges) }
                }
            }
        )
    }
}
