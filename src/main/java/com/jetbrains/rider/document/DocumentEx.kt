/*
 * Helpers for documents in the project model: finding an editor showing a document, building
 * RdProjectFileDocumentId values from several path forms, saving a file's loaded document, and
 * picking the project model entity to attribute a document to. Entity selection runs through
 * successive filters via filterEntities. Each filter narrows the list only when something
 * survives, so a non-empty input never yields an empty result. RiderDocumentBehaviour extensions
 * can veto entities during selection.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.jetbrains.rd.ide.document.createDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.model.RdProjectFileDocumentId
import com.jetbrains.rider.projectView.currentProjectModelIdNavigation
import com.jetbrains.rider.projectView.nodes.isInternal
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import com.jetbrains.rider.projectView.workspace.isDependency
import com.jetbrains.rider.projectView.workspace.isFromSharedProject
import java.io.File

/**
 * Scans the project's frontend editors and skips those without a synchronizer. It returns the
 * first editor whose text control document id matches. It returns null if the document has no id
 * or no editor matches.
 */
@Deprecated(
    "This method behaves in a random style. You likely have to either iterate over all the editor or " +
            "select a single editor by some conditions"
)
fun Document.getFirstEditor(project: Project): Editor? {
    val documentId = getDocumentId(project) ?: return null

    return FrontendTextControlHost
        .getInstance(project)
        .editors
        .mapNotNull { it.getEditorSynchronizer() }
        .filter { it.textControlId.documentId == documentId }
        .map { it.editor }
        .firstOrNull()
}

/**
 * Same lookup as the project overload, but the host and document id are resolved from a client
 * session.
 */
@Deprecated(
    "This method behaves in a random style. You likely have to either iterate over all the editor or " +
            "select a single editor by some conditions"
)
fun Document.getFirstEditor(session: ClientAppSession): Editor? {
    val documentId = getDocumentId(session) ?: return null

    return FrontendTextControlHost
        .getInstance(session)
        .editors
        .mapNotNull { it.getEditorSynchronizer() }
        .filter { it.textControlId.documentId == documentId }
        .map { it.editor }
        .firstOrNull()
}

/**
 * The protocol defaults to "file".
 */
fun createProjectFileDocumentId(projectElementId: Int, path: String, protocol: String = "file"): RdProjectFileDocumentId {
    return RdProjectFileDocumentId(projectElementId, path, protocol)
}

fun RdFileDocumentId.createProjectFileDocumentId(projectElementId: Int): RdProjectFileDocumentId {
    return createProjectFileDocumentId(projectElementId, filePath, protocol)
}

/**
 * Goes VirtualFile to RdFileDocumentId, then adds the project element id, keeping the file's own
 * path and protocol.
 */
fun VirtualFile.createProjectFileDocumentId(projectElementId: Int): RdProjectFileDocumentId {
    return this.createDocumentId().createProjectFileDocumentId(projectElementId)
}

/**
 * A plain File is always tagged with the "file" protocol.
 */
fun File.createProjectFileDocumentId(projectElementId: Int): RdProjectFileDocumentId {
    return this.path.createDocumentId("file").createProjectFileDocumentId(projectElementId)
}

/**
 * Only a document the FileDocumentManager returns can be saved. Otherwise the call logs at info
 * level, if a logger is given, and returns.
 */
fun VirtualFile.saveCorrespondingDocument(logger: Logger? = null) {
    val fileDocumentManager = FileDocumentManager.getInstance()
    val document = fileDocumentManager.getDocument(this)
    if (document == null) {
        logger?.info("Can't find document for $this. Skip saving.")
        return
    }

    fileDocumentManager.saveDocument(document)
}

/**
 * Applies the best-entity filters plus a non-internal filter and takes the first entity's id. It
 * returns 0 when the list is empty or that id is null.
 */
fun List<ProjectModelEntity>.findBestProjectModelIdForDocument(project: Project): Int {
    return this.chooseBestProjectModelEntitiesForDocument(project)
        .filterEntities { !it.descriptor.isInternal() }
        .firstOrNull()
        ?.getId(project)
        ?: 0
}

/**
 * Order matters: dependencies go first, then shared-project entities, then extension vetoes. For
 * example, if every entity is a dependency, the first step keeps them all.
 */
fun List<ProjectModelEntity>.chooseBestProjectModelEntitiesForDocument(project: Project): List<ProjectModelEntity> {
    return this
        .filterEntities { !it.isDependency }
        .filterEntities { !it.isFromSharedProject }
        .filterEntities { isAllowedForDocumentOpening(project, it) }
}

fun List<ProjectModelEntity>.chooseBestProjectModelEntitiesForDocumentNotInternal(project: Project): List<ProjectModelEntity> {
    return this
        .chooseBestProjectModelEntitiesForDocument(project)
        .filterEntities { !it.descriptor.isInternal() }
}

/**
 * Candidate ids are taken from the file's best entities. If the list is non-empty and lacks
 * currentProjectModelIdNavigation, the first candidate wins. Otherwise the caller's projectModelId
 * is kept. For example, ids [7,9] with current 9 return projectModelId.
 */
fun chooseBestProjectModelIdForDocument(project: Project, virtualFile: VirtualFile, projectModelId: Int): Int {
    val projectModelEntity = WorkspaceModel.getInstance(project)
        .getProjectModelEntities(virtualFile, project)
        .chooseBestProjectModelEntitiesForDocument(project)

    val newProjectModelIds = projectModelEntity
        .mapNotNull { it.getId(project) }

    return if (newProjectModelIds.any() && newProjectModelIds.none { it == currentProjectModelIdNavigation }) {
        newProjectModelIds.first()
    } else {
        projectModelId
    }
}

/**
 * Keeps the original list when nothing matches, so chained filters are soft preferences, not hard
 * exclusions.
 */
private fun List<ProjectModelEntity>.filterEntities(predicate: (ProjectModelEntity) -> Boolean): List<ProjectModelEntity> {
    val filteredEntities = this.filter(predicate)
    return if (filteredEntities.any()) {
        filteredEntities
    } else {
        // if no entry matches the filter, then do not filter them
        this
    }
}

/**
 * An entity is rejected as soon as any registered extension asks to skip it, and the remaining
 * extensions are not consulted.
 */
private fun isAllowedForDocumentOpening(project: Project, projectModelEntity: ProjectModelEntity): Boolean {
    RiderDocumentBehaviour.EP_NAME.extensionList.forEach {
        if (it.skipInDocumentOpening(project, projectModelEntity))
            return false
    }

    return true
}
