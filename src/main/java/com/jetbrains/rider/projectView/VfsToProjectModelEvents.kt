/*
 * Translates file-system changes made inside the IDE into project-model commands for the backend:
 * creations, deletions, copies, moves and renames. For each event that passes shouldProcessEvent,
 * after looks up workspace-model entities for the affected paths and builds add, exclude or rename
 * commands. It queues them on ProjectModelEventsService and flushes at once, so every event is
 * sent on its own. A move becomes an exclude of the old path followed by an add at the new one.
 * Directories, files of unknown type and files already in the model are never added.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.util.reactive.RdFault
import com.jetbrains.rider.model.RdAddItemData
import com.jetbrains.rider.model.RdAddItemsCommand
import com.jetbrains.rider.model.RdExcludeItemsCommand
import com.jetbrains.rider.model.RdProjectModelCommand
import com.jetbrains.rider.model.RdRenameItemData
import com.jetbrains.rider.model.RdRenameItemsCommand
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.isFromSharedProject
import com.jetbrains.rider.projectView.workspace.isFromVcxProject
import com.jetbrains.rider.projectView.workspace.isProject
import com.jetbrains.rider.projectView.workspace.isProjectFile
import java.io.File
import java.nio.file.Path

class VfsToProjectModelEvents(private val project: Project) : BulkFileListener {

    companion object {
        private val logger = Logger.getInstance(VfsToProjectModelEvents::class.java)
    }

    /**
     * Looked up on each access rather than stored, so every call goes through
     * WorkspaceModel.getInstance for this project.
     */
    private val workspaceModel: WorkspaceModel
        get() = WorkspaceModel.getInstance(project)

    private val projectModelEventsService: ProjectModelEventsService
        get() = ProjectModelEventsService.getInstance(project)

    override fun after(events: List<VFileEvent>) {
        for (event in events) {
            if (!shouldProcessEvent(event)) {
                continue
            }

            // A fresh list per event, so each flush carries only the commands built for that one
            // event.
            val commands = mutableListOf<RdProjectModelCommand>()

            try {
                if (event is VFileCreateEvent) {
                    val path = event.path
                    createAddCommand(path)?.let { commands.add(it) }
                } else if (event is VFileDeleteEvent) {
                    val path = event.path
                    createExcludeCommand(path)?.let { commands.add(it) }
                } else if (event is VFileCopyEvent) {
                    // The destination path is built from the new parent and child name, then
                    // resolved through VFS inside createAddCommand; if it cannot be found there,
                    // nothing is added for the copy.
                    val copyCommand = createAddCommand("${event.newParent.path}${File.separator}${event.newChildName}")

                    copyCommand?.let { commands.add(it) }
                } else if (event is VFileMoveEvent) {
                    // Either half may be null on its own: moving a file into a folder that maps to
                    // no project entity yields only the exclude, so the file leaves the model.
                    val removeCommand = createExcludeCommand(event.oldPath)
                    removeCommand?.let { commands.add(it) }

                    val addCommand = createAddCommand(event.newPath)
                    addCommand?.let { commands.add(it) }
                } else if (event is VFilePropertyChangeEvent) {
                    if (event.isRename) {
                        // For a rename property change, newValue holds the new file name; every
                        // project-file entity at the old path receives that same name.
                        val renameCommand = createRenameCommand(event.oldPath, event.newValue as String)
                        renameCommand?.let { commands.add(it) }
                    }
                }
            } catch (t: Throwable) {
                // A failure while building commands is logged and the event is skipped without
                // flushing, so later events in the batch still run.
                logger.error(t)
                continue
            }
            projectModelEventsService.addCommands(commands)

            logger.info("Translate $event to backend...")
            try {
                // Backend faults are logged as warnings and not rethrown, so one rejected flush
                // does not stop the remaining events.
                projectModelEventsService.flush()
            } catch (e: RdFault) {
                logger.warn(e)
            }
        }
    }

    private fun createAddCommand(path: String): RdProjectModelCommand? {
        // With refresh set to false, only files VFS can find without refreshing are handled;
        // anything else yields no command.
        val file = VfsUtil.findFileByIoFile(File(path), false) ?: return null
        if (file.isDirectory) return null
        if (file.fileType is UnknownFileType) {
            // Ignore files of unknown type
            return null
        }
        // Ignore files already in our model
        if (workspaceModel.getProjectModelEntities(file, project).any()) {
            return null
        }

        // Only add directly to entries matching the current parent directory
        val parentEntities = workspaceModel.getProjectModelEntities(file.parent, project)
        // Candidates come from the entities mapped to the file's parent directory, not to the file
        // itself.
        val parentEntity = chooseParentEntity(parentEntities, file) ?: return null

        val projectItemId = parentEntity.getId(project) ?: return null

        val rdAddItemData = RdAddItemData(
            file.path,
            projectItemId,
            null,
            true
        )

        return RdAddItemsCommand(listOf(rdAddItemData))
    }

    private fun chooseParentEntity(
        parentEntities: List<ProjectModelEntity>,
        file: VirtualFile
    ): ProjectModelEntity? {
        if (parentEntities.isEmpty()) {
            logger.warn("No parent found for file ${file.path}")
            return null
        }

        // If there's a single candidate, pick that
        val singleOrNull = parentEntities.singleOrNull()
         ?: parentEntities.singleOrNull { it.isFromSharedProject }
         ?: parentEntities.singleOrNull { it.isProject }
        if (singleOrNull != null) {
            logger.trace("Chose single parent $singleOrNull from ${parentEntities.size} parents for file ${file.path}")
            return singleOrNull
        }

        // For C++ files, pick the single VCXProj parent
        val firstVcxEntityIfCpp =
            parentEntities.singleOrNull { it.isFromVcxProject }.takeIf {
                file.extension?.lowercase() in listOf("cpp", "h", "inl", "c", "hpp")
            }
        if (firstVcxEntityIfCpp != null) {
            logger.trace("Chose single CPP parent $firstVcxEntityIfCpp from ${parentEntities.size} parents for file ${file.path}")
            return firstVcxEntityIfCpp
        }

        logger.warn("Failed to find parent for file ${file.path}. There are too many (${parentEntities.size}) candidates.")
        return null
    }

    private fun createExcludeCommand(path: String): RdProjectModelCommand? {
        // Only project-file entities with an id are excluded; when none remain, null is returned
        // and nothing is queued.
        val items = workspaceModel.getProjectModelEntities(Path.of(path), project)
            .filter { it.isProjectFile }
            .mapNotNull { it.getId(project) }
        return if (items.isEmpty()) null else RdExcludeItemsCommand(items)
    }

    private fun createRenameCommand(path: String, newName: String): RdProjectModelCommand? {
        val items = workspaceModel.getProjectModelEntities(Path.of(path), project)
            .filter { it.isProjectFile }
            .mapNotNull { it.getId(project) }
        val renameItemsData = items.map { RdRenameItemData(it, newName) }
        // The check is on items rather than renameItemsData, but both lists have the same length.
        return if (items.isEmpty()) null else RdRenameItemsCommand(renameItemsData)
    }

    private fun shouldProcessEvent(event: VFileEvent): Boolean {
        // Refresh events are rejected before the extension point is consulted, so no customizer
        // can accept them.
        if (event.isFromRefresh) return false

        // Any customizer accepting the event bypasses the requestor, undo and command checks
        // below.
        if (VfsToProjectModelEventsCustomizer.EP_NAME.extensionList.any { it.accept(event) }) return true

        // Only process events with a requestor other than the backend, outside undo/redo, inside a command
        return with(event.requestor) {
            if (this == null || this is VfsBackendRequester) return@with false
            // serviceIfCreated does not instantiate the service; if UndoManager has not been
            // created yet, the event is rejected.
            val undoManager = project.serviceIfCreated<UndoManager>()
            if (undoManager == null || undoManager.isUndoOrRedoInProgress) return@with false
            // Even with a suitable requestor, the event is processed only when it happens inside a
            // running command.
            return CommandProcessor.getInstance().isCommandInProgress
        }
    }
}
