/*
 * Walks the project model entity tree depth-first, starting from the workspace's solution entity
 * or from any given entity. Each entity goes by its descriptor type to an overridable hook, and
 * each typed hook defaults to visitNode, which continues. A hook returning Stop skips only that
 * entity's children, while its siblings are still visited. Subclasses override just the hooks they
 * need.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rider.model.RdAssemblyReferenceDescriptor
import com.jetbrains.rider.model.RdDependencyFolderDescriptor
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectReferenceDescriptor
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnresolvedReferenceDescriptor

abstract class ProjectModelEntityVisitor {
    enum class Result { Continue, Stop }

    protected open fun visitSolution(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitSolutionFolder(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitProject(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitUnloadedProject(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitProjectFolder(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitProjectFile(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitReference(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitUnresolvedReference(entity: ProjectModelEntity): Result = visitNode(entity)
    protected open fun visitDependencyFolder(entity: ProjectModelEntity): Result = visitNode(entity)

    /**
     * Default for every typed hook, so overriding this alone changes the behaviour for all known
     * descriptor kinds.
     */
    protected open fun visitNode(entity: ProjectModelEntity): Result = Result.Continue
    /**
     * Unrecognised descriptors stop descent by default, so their children are not visited unless
     * this is overridden.
     */
    protected open fun visitUnknownNode(entity: ProjectModelEntity): Result = Result.Stop

    fun visit(project: Project) {
        // Does nothing when the workspace has no solution entity.
        val solutionEntity = WorkspaceModel.getInstance(project).getSolutionEntity() ?: return
        visit(solutionEntity)
    }

    fun visit(entity: ProjectModelEntity) {
        val descriptor = entity.descriptor

        // Assembly and project references share visitReference; any other descriptor type falls
        // through to visitUnknownNode.
        val result = when (descriptor) {
            is RdSolutionDescriptor -> visitSolution(entity)
            is RdSolutionFolderDescriptor -> visitSolutionFolder(entity)
            is RdProjectDescriptor -> visitProject(entity)
            is RdUnloadProjectDescriptor -> visitUnloadedProject(entity)
            is RdProjectFileDescriptor -> visitProjectFile(entity)
            is RdProjectFolderDescriptor -> visitProjectFolder(entity)
            is RdAssemblyReferenceDescriptor -> visitReference(entity)
            is RdProjectReferenceDescriptor -> visitReference(entity)
            is RdUnresolvedReferenceDescriptor -> visitUnresolvedReference(entity)
            is RdDependencyFolderDescriptor -> visitDependencyFolder(entity)
            else -> visitUnknownNode(entity)
        }
        // Pre-order: the parent's hook runs before its children are visited. For example, if
        // visitProject returns Stop, none of that project's folders or files are visited, but the
        // next project still is.
        if (result == Result.Continue) {
            entity.childrenEntities.forEach { visit(it) }
        }
    }
}
