/*
 * Counts the projects under the solution and under each solution folder, split into total,
 * load-failed, unloaded and filtered, and keeps the results in a cache keyed by entity reference.
 * The cache is filled lazily by get, which walks the whole tree once from the solution entity when
 * the cache is empty. Subscriptions to the workspace add, remove and update signals empty the
 * cache whenever a countable entity is involved, so the next get rebuilds it. The map itself is
 * the lock for every read and write of the cache. Registered CountableProjectsPolicy extensions
 * can exclude single projects from the counts.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnloadProjectState
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityReference
import com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents
import com.jetbrains.rider.projectView.workspace.getSolutionEntity
import com.jetbrains.rider.projectView.workspace.isProject
import com.jetbrains.rider.projectView.workspace.isSolution
import com.jetbrains.rider.projectView.workspace.isSolutionFolder
import com.jetbrains.rider.projectView.workspace.isUnloadedProject
import com.jetbrains.rider.projectView.workspace.toReference

@Service(Service.Level.PROJECT)
class WorkspaceProjectsCount(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project) = project.service<WorkspaceProjectsCount>()

        private fun onAddEvent(count: WorkspaceProjectsCount, e: WorkspaceModelEvents.AddEntityEvent) {
            if (count.isCountable(e.entity)) {
                count.clearCache()
            }
        }

        private fun onRemoveEvent(count: WorkspaceProjectsCount, e: WorkspaceModelEvents.RemoveEntityEvent) {
            if (count.isCountable(e.entity)) {
                count.clearCache()
            }
        }

        /**
         * Both the old and the new entity are checked, so a change into or out of a countable kind
         * still invalidates the cache.
         */
        private fun onUpdateEvent(count: WorkspaceProjectsCount, e: WorkspaceModelEvents.UpdateEntityEvent) {
            if (count.isCountable(e.oldEntity) || count.isCountable(e.newEntity)) {
                count.clearCache()
            }
        }
    }

    /**
     * If any registered policy returns true, countEntity gives that entity a zero count, but
     * collectCounts still walks its children.
     */
    interface CountableProjectsPolicy {
        companion object {
            val EP_NAME = ExtensionPointName.create<CountableProjectsPolicy>("com.intellij.rider.workspaceCountableProjectsPolicy")
        }

        fun shouldBeSkipped(project: Project, entity: ProjectModelEntity): Boolean
    }

    /**
     * The fields are mutable so add can accumulate in place. failed, unloaded and filtered are
     * subsets of total.
     */
    data class ProjectsCount(var total: Int = 0, var failed: Int = 0, var unloaded: Int = 0, var filtered: Int = 0) {
        fun add(other: ProjectsCount) {
            total += other.total
            failed += other.failed
            unloaded += other.unloaded
            filtered += other.filtered
        }
    }

    /**
     * Each value is the aggregated count for the whole subtree of the referenced entity.
     */
    private val cache = HashMap<ProjectModelEntityReference, ProjectsCount>()

    init {
        // The subscriptions are bound to serviceLifetime, so they stop when the service's lifetime
        // ends.
        WorkspaceModelEvents.getInstance(project).addSignal.advise(serviceLifetime) { onAddEvent(this, it) }
        WorkspaceModelEvents.getInstance(project).removeSignal.advise(serviceLifetime) { onRemoveEvent(this, it) }
        WorkspaceModelEvents.getInstance(project).updateSignal.advise(serviceLifetime) { onUpdateEvent(this, it) }
    }

    /**
     * This asserts that the entity is a solution or folder. An entity missing from the rebuilt
     * cache, or a model without a solution entity, yields a fresh zero count.
     */
    fun get(entity: ProjectModelEntity): ProjectsCount {
        assert(entity.isSolution || entity.isSolutionFolder)
        synchronized(cache) {
            if (cache.isEmpty())
                WorkspaceModel.getInstance(project).getSolutionEntity()?.let { collectCounts(it) }
            return cache.getOrDefault(entity.toReference(), ProjectsCount())
        }
    }

    /**
     * Each node's count is its own countEntity result plus the counts of its countable children,
     * and every visited node is cached. Other children are skipped along with their subtrees. For
     * example, a folder with two loaded projects and one unloaded project caches total 3 and
     * unloaded 1.
     */
    private fun collectCounts(entity: ProjectModelEntity): ProjectsCount {
        val count = countEntity(entity)
        entity.childrenEntities.forEach {
            if (isCountable(it)) {
                count.add(collectCounts(it))
            }
        }
        cache[entity.toReference()] = count
        return count
    }

    /**
     * A solution or folder adds nothing by itself. A project counts as total 1, plus one in the
     * counter that matches its unload state; other states only add to total.
     */
    private fun countEntity(entity: ProjectModelEntity): ProjectsCount {
        if (entity.isSolution || entity.isSolutionFolder) return ProjectsCount()
        if (CountableProjectsPolicy.EP_NAME.extensionList.any { it.shouldBeSkipped(project, entity) }) return ProjectsCount()
        val count = ProjectsCount(total = 1)
        val descriptor = entity.descriptor
        if (descriptor is RdUnloadProjectDescriptor) {
            when (descriptor.state) {
                RdUnloadProjectState.LoadFailed -> count.failed++
                RdUnloadProjectState.Unloaded -> count.unloaded++
                RdUnloadProjectState.Filtered -> count.filtered++
                else -> {}
            }
        }
        return count
    }

    private fun clearCache() {
        synchronized(cache) {
            cache.clear()
        }
    }

    /**
     * These are the entity kinds that the tree walk descends into and that the event handlers
     * react to.
     */
    private fun isCountable(entity: ProjectModelEntity): Boolean {
        return entity.isSolution
                || entity.isSolutionFolder
                || entity.isUnloadedProject
                || entity.isProject
    }
}
