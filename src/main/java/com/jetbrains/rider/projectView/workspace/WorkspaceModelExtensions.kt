/*
 * Extension functions that map Rider's integer project-model ids to workspace-model
 * ProjectModelEntity instances and back, find entities by file URL, list the solution's projects
 * and decide whether a file should be indexed. Ids live in an external mapping on the entity
 * storage, read through PROJECT_MODEL_ID_MAPPING_IDENTIFIER. The Path and VirtualFile overloads
 * convert their argument to a VirtualFileUrl and then use the URL overload, which queries the
 * current snapshot's URL index. Project lookups start from the solution entity held by the single
 * SolutionPointerEntity and go one level down.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.ExternalEntityMapping
import com.intellij.platform.workspace.storage.ExternalMappingKey
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.util.indexing.IndexingIteratorsProvider
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelDirectoryIndex
import java.nio.file.Path

/**
 * Key of the external mapping holding each entity's integer id; every id lookup in this file goes
 * through it.
 */
val PROJECT_MODEL_ID_MAPPING_IDENTIFIER = ExternalMappingKey.create<Int>("rider.backend.id")

fun WorkspaceModel.getProjectModelMapping(): ExternalEntityMapping<Int> {
    return currentSnapshot.getProjectModelMapping()
}

fun EntityStorage.getProjectModelMapping(): ExternalEntityMapping<Int> {
    return getExternalMapping(PROJECT_MODEL_ID_MAPPING_IDENTIFIER)
}

fun EntityStorage.getProjectModelId(entity: ProjectModelEntity): Int? {
    return getProjectModelMapping().getDataByEntity(entity)
}

fun WorkspaceModel.getProjectModelId(entity: ProjectModelEntity): Int? {
    return getProjectModelMapping().getDataByEntity(entity)
}

fun WorkspaceModel.getProjectModelIds(path: Path, project: Project): List<Int> {
    return getProjectModelIds(path.toVirtualFileUrl(virtualFileUrlManager))
}

fun WorkspaceModel.getProjectModelIds(virtualFile: VirtualFile, project: Project): List<Int> {
    return getProjectModelIds(virtualFile.toVirtualFileUrl(virtualFileUrlManager))
}

fun WorkspaceModel.getProjectModelIds(url: VirtualFileUrl): List<Int> {
    // Entities come from the current snapshot, so the result reflects the model at the moment of
    // the call.
    val projectModelEntities = getProjectModelEntities(url)
    // Returning early here means the mapping is never fetched when no entity matches the URL.
    if (projectModelEntities.isEmpty()) {
        return emptyList()
    }
    val projectModelMapping = getProjectModelMapping()
    // Entities with no id in the mapping are dropped, so the list can be shorter than the entity
    // list.
    return projectModelEntities.mapNotNull { projectModelMapping.getDataByEntity(it) }
}

fun WorkspaceModel.getProjectModelEntity(projectModelId: Int): ProjectModelEntity? {
    // singleOrNull gives null both when no ProjectModelEntity has this id and when more than one
    // does.
    return getProjectModelMapping().getEntities(projectModelId).filterIsInstance<ProjectModelEntity>().singleOrNull()
}

fun WorkspaceModel.getProjectModelEntities(path: Path, project: Project): List<ProjectModelEntity> {
    return getProjectModelEntities(path.toVirtualFileUrl(virtualFileUrlManager))
}

fun WorkspaceModel.getProjectModelEntities(virtualFile: VirtualFile, project: Project): List<ProjectModelEntity> {
    return getProjectModelEntities(virtualFile.toVirtualFileUrl(virtualFileUrlManager))
}

fun WorkspaceModel.getProjectModelEntities(url: VirtualFileUrl): List<ProjectModelEntity> {
    // The URL index can return entities of any kind, and only ProjectModelEntity instances are
    // kept.
    return currentSnapshot.getVirtualFileUrlIndex().findEntitiesByUrl(url).filterIsInstance<ProjectModelEntity>().toList()
}

fun WorkspaceModel.getProjectModelEntities(virtualFiles: Iterable<VirtualFile>, project: Project): List<ProjectModelEntity> {
    // Results are joined in input order, so an entity found through two files appears twice.
    return virtualFiles.flatMap { getProjectModelEntities(it, project) }.toList()
}

fun WorkspaceModel.findProjectsByName(name: String) = findProjects().filter { it.name == name }

/**
 * Projects whose url is null, or does not resolve to a file, never match.
 */
fun WorkspaceModel.findProjectsByPath(path: VirtualFile) = findProjects().filter { it.url?.virtualFile == path }

fun WorkspaceModel.findProjects() = currentSnapshot.findProjects()

fun ImmutableEntityStorage.findProjects(): List<ProjectModelEntity> {
    // Without a solution entity there is nothing to walk, so the result is empty.
    val solutionEntity = getSolutionEntity() ?: return emptyList()
    return object : ProjectModelEntityVisitor() {
        val projects = mutableListOf<ProjectModelEntity>()

        override fun visitProject(entity: ProjectModelEntity): Result {
            projects.add(entity)
            // We don't care about children of projects anymore.
            // We just want all projects one level lower than the solution.
            return Result.Stop
        }
    }.apply { visit(solutionEntity) }.projects
}

fun WorkspaceModel.getSolutionEntity(): ProjectModelEntity? {
    return currentSnapshot.getSolutionEntity()
}

fun EntityStorage.getSolutionEntity(): ProjectModelEntity? {
    // Yields null when there is no SolutionPointerEntity, when there are several, or when the
    // pointer has no solution.
    return entities(SolutionPointerEntity::class.java).singleOrNull()?.solutionEntity
}

fun Project.shouldBeIndexed(virtualFile: VirtualFile): Boolean {
    // Until modules are loaded, every file is reported as indexable.
    val initialized = WorkspaceModelTopics.getInstance(this).modulesAreLoaded
    if (!initialized) {
        return true
    }

    // A directory also counts when the workspace model directory index contains it, even if the
    // iterators provider rejects it.
    return IndexingIteratorsProvider.getInstance(this).shouldBeIndexed(virtualFile)
        || (virtualFile.isDirectory && WorkspaceModelDirectoryIndex.getInstance(this).inIndex(virtualFile))
}


/**
 * @param withExternalItems - if true, files under [CustomNonSolutionRootsPredicate] roots are not excluded
 */
fun Project.shouldBeIndexedWithoutLibrariesAndCustomRoots(virtualFile: VirtualFile, withExternalItems: Boolean = false): Boolean =
    shouldBeIndexed(virtualFile)
    && (withExternalItems || CustomNonSolutionRootsPredicate.EP_NAME.extensionList.any {
        // A file under any extension's custom root is excluded unless withExternalItems is true,
        // and library files are excluded either way.
        it.isUnderCustomNonSolutionRoot(this, virtualFile)
    }.not())
    && !ProjectFileIndex.getInstance(this).isInLibrary(virtualFile)
