package com.jetbrains.rider.protocol

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.backend.workspace.virtualFile
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityVisitor
import com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents
import com.jetbrains.rider.projectView.workspace.isProject

/**
 * Raises the max message length of the backend protocol according to the size of the project files.
 */
class ProtocolAutoTweaker: ProjectActivity {

    /**
     * Calculates max message length based on file size of the specified entity
     * and applies it to the protocol for the given project.
     */
    private fun adjustMaxMessageLength(entity: ProjectModelEntity, project: Project) {
        // Entities with no URL or no resolvable virtual file are skipped and leave the limit
        // unchanged.
        val virtualFile = entity.url?.virtualFile
        if (virtualFile != null) {
            val fileSize = virtualFile.length
            // twice the file size plus a fixed margin
            val max = (fileSize * 2 + 60_000_000).toInt()
            ProtocolManager.getInstance().increaseMaxMessageLengthTo(max, project)
        }
    }

    override suspend fun execute(project: Project) {
        val lifetime = project.lifetime
        val addSignal = WorkspaceModelEvents.getInstance(project).addSignal
        // Catches projects added after startup; the visitor below covers the ones already present
        // once the backend loads.
        addSignal.advise(lifetime) {
            if (it.entity.isProject) {
                adjustMaxMessageLength(it.entity, project)
            }
        }

        SolutionLifecycleHost.getInstance(project).isBackendLoaded.adviseOnce(lifetime) {
            object : ProjectModelEntityVisitor() {
                override fun visitProject(entity: ProjectModelEntity): Result {
                    adjustMaxMessageLength(entity, project)
                    // Delegates to the default project-file handling so the visit goes on after
                    // the limit is adjusted.
                    return super.visitProjectFile(entity)
                }
            }.visit(project)
        }
    }
}
