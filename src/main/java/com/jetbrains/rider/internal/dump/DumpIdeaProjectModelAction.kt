/*
 * Writes two dump files for a project: one lists each module's content roots and excluded folders,
 * the other lists every entity in the current workspace model snapshot, grouped by entity source
 * and then by entity type. actionPerformed runs dumpModels inside a cancellable modal progress
 * task. dumpModels calls DumpAction.dumpToFile twice, content model first, and each writer
 * callback takes a sub-progress worth half of the shared indicator before handing off to the
 * matching private writer. Both writers advance their fraction per item, show the current item as
 * secondary text, and stop writing items once the user cancels.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.util.applicationEx
import com.jetbrains.rider.projectView.workspace.PROJECT_MODEL_ID_MAPPING_IDENTIFIER
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.util.createSubProgress
import java.io.OutputStreamWriter

class DumpIdeaProjectModelAction : DumbAwareAction("IDEA Project Model") {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getProject() ?: return

        applicationEx.runProcessWithProgressSynchronously(
            { dumpModels(project, this) }, "Dumping IDEA Project Models...", true, project)
    }

    companion object {
        private fun dumpModels(project: Project, action: DumpIdeaProjectModelAction) {
            // This indicator belongs to the surrounding progress task; it is read once, shared by
            // both dumps, and asserted non-null in each callback.
            val pi = ProgressManager.getInstance().progressIndicator

            DumpAction.dumpToFile(project, "ContentModel") {
                    writer -> writeContentModelFor(action, writer, project, pi) }
            DumpAction.dumpToFile(project, "WorkspaceModel") {
                    writer -> writeWorkspaceModelFor(action, writer, project, pi) }
        }

        private fun writeContentModelFor(
            action: DumpIdeaProjectModelAction,
            writer: OutputStreamWriter,
            project: Project,
            pi: ProgressIndicator?
        ) {
            // Each of the two dumps claims half of the overall progress, so together they span the
            // whole bar.
            val subProgress = pi!!.createSubProgress(0.5 /* 50% of total progress */)
            action.writeContentModel(writer, project, subProgress)
        }

        private fun writeWorkspaceModelFor(
            action: DumpIdeaProjectModelAction,
            writer: OutputStreamWriter,
            project: Project,
            pi: ProgressIndicator?) {
            val subProgress = pi!!.createSubProgress(0.5 /* 50% of total progress */)
            action.writeWorkspaceModel(writer, project, subProgress)
        }
    }

    private fun writeWorkspaceModel(
        writer: OutputStreamWriter,
        project: Project,
        pi: ProgressIndicator
    ) {
        writer.appendLine("=== IDEA Workspace Model ===")
        writer.appendLine()

        pi.text = "Process Workspace Model..."
        val snapshot = WorkspaceModel.getInstance(project).currentSnapshot
        val idMapping = snapshot.getExternalMapping(PROJECT_MODEL_ID_MAPPING_IDENTIFIER);
        // Entities are grouped first by source and then by entity interface, which produces the
        // two header levels written below.
        val entities = snapshot.entitiesBySource(::acceptSource).groupBy { it.entitySource }.mapValues {
                e -> e.value.groupBy { it.entityInterface } }
        // This is the total number of entities across all groups, used as the divisor so each
        // entity advances the fraction by the same step; for example, 200 entities give 0.005 per
        // entity. When there are no entities, the loops never run and the value is unused.
        val numOfItems = entities.values.fold(0) { acc, i -> acc + i.values.fold(0) { a, l -> a + l.size } }.toDouble()
        for (es in entities) {
            writer.appendLine("EntitySource: ${es.key.javaClass.simpleName}")
            for (et in es.value) {
                writer.appendLine("\tEntityType: ${et.key.name}")
                for (e in et.value) {
                    // Cancellation only leaves the innermost loop, so the remaining source and
                    // type headers are still written, without their entities.
                    if (pi.isCanceled)
                        break
                    pi.text2 = e.toString()
                    pi.fraction = pi.fraction + 1.0 / numOfItems
                    writer.append("\t\t").append(e.toString())
                    // Only three entity kinds get extra fields appended; every other entity is
                    // written as its toString alone.
                    when (e) {
                        is ModuleEntity ->
                            {
                                writer.append(" Name=").append(e.name)
                            }
                        is ContentRootEntity ->                             {
                                writer.append(" URL=").append(e.url.url)
                            }
                        is ProjectModelEntity ->
                            {
                                // The id comes from the project-model external mapping of the
                                // snapshot, and interpolation prints null for an entity with no
                                // mapped id.
                                val id = idMapping.getDataByEntity(e)
                                writer.append(" ID=").append("$id")
                                    .append(" Name=").append(e.descriptor.name)
                                    .append(" Type=").append(e.descriptor.javaClass.simpleName)
                            }
                        else -> {
                                // nothing more to write out here
                            }
                    }
                    writer.appendLine()
                }
            }
        }
    }

    private fun writeContentModel(
        writer: OutputStreamWriter,
        project: Project,
        pi: ProgressIndicator
    ) {
        writer.appendLine("=== IDEA Content Model ===")

        pi.text = "Process Content Model..."
        val moduleManager = ModuleManager.getInstance(project)
        for (module in moduleManager.getModules()) {
            if (pi.isCanceled) break
            // Each module adds one over the module count to the fraction; for example, 4 modules
            // add 0.25 each. The count is re-read from moduleManager on every pass.
            pi.fraction = pi.fraction + 1.0 / moduleManager.modules.size
            pi.text2 = module.name
            writer.appendLine("Module '${module.name}'")
            // A modifiable model is obtained only to read its entries, and it is disposed in the
            // finally block even when writing throws or cancellation breaks out.
            val modifiableRootModel = ModuleRootManager.getInstance(module).modifiableModel
            try {
                writer.appendLine("-> roots:")
                for (contentEntry in modifiableRootModel.contentEntries) {
                    // Breaking here ends this module's entries; the outer loop then sees the same
                    // cancellation on its next pass and stops as well.
                    if (pi.isCanceled) break
                    writer.appendLine("  ${contentEntry.url}")
                    for (excludePath in contentEntry.excludeFolderUrls) {
                        writer.appendLine("    Exclude: $excludePath")
                    }
                }
            } finally {
                modifiableRootModel.dispose()
            }
        }
    }

    private fun acceptSource(it: EntitySource): Boolean {
        // Every source is included in the dump
        return true
    }
}
