/*
 * Extension functions and properties over ProjectModelEntity that classify an entity by the
 * runtime type of its descriptor, walk its parent and child links, map it to files on disk and in
 * the virtual file system, and find entities from a DataContext, PsiDirectory or VirtualFile. Many
 * helpers rely on containingProjectEntity, which climbs parentEntity to the nearest loaded or
 * unloaded project. The content root and affected-file helpers combine the entity url with the
 * tri-state directory-aware check. The collection helpers drop any entry that has an ancestor in
 * the same collection, and withUniqueNames prefixes clashing names with parent names until each
 * name is unique. No state is kept between calls; each helper reads the entity or the project's
 * WorkspaceModel when it is called.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.psi.PsiDirectory
import com.intellij.workspaceModel.ide.toPath
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rider.editors.getProjectModelId
import com.jetbrains.rider.model.RdAnalyzerReferenceDescriptor
import com.jetbrains.rider.model.RdArtifactReferenceDescriptor
import com.jetbrains.rider.model.RdAssemblyReferenceDescriptor
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdDependencyDescriptor
import com.jetbrains.rider.model.RdDependencyFolderDescriptor
import com.jetbrains.rider.model.RdDependencyFolderDescriptorType
import com.jetbrains.rider.model.RdDependencyType
import com.jetbrains.rider.model.RdImportDescriptor
import com.jetbrains.rider.model.RdImportFolderDescriptor
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectReferenceDescriptor
import com.jetbrains.rider.model.RdProjectType
import com.jetbrains.rider.model.RdRoslynAnalyzerDiagnosticDescriptor
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFileDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFolderDescriptor
import com.jetbrains.rider.model.RdSqlCmdVariableDescriptor
import com.jetbrains.rider.model.RdTargetFrameworkFolderDescriptor
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnloadProjectState
import com.jetbrains.rider.model.RdUnresolvedReferenceDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptorType
import com.jetbrains.rider.projectView.ProjectModelDataKeys
import com.jetbrains.rider.projectView.nodes.getUserData
import com.jetbrains.rider.projectView.nodes.isDirectoryAware
import com.jetbrains.rider.util.idea.editor
import java.io.File
import java.nio.file.Path

/**
 * Asks the project's WorkspaceModel for the backend id of this entity; gives null when no id is
 * known.
 */
fun ProjectModelEntity.getId(project: Project): Int? = WorkspaceModel.getInstance(project).getProjectModelId(this)

/**
 * Only a positive id counts as connected; a null, zero or negative id gives false.
 */
fun ProjectModelEntity.isConnectedToBackend(project: Project): Boolean = getId(project)?.let { it > 0 } ?: false

fun ProjectModelEntity.toReference(): ProjectModelEntityReference = ProjectModelEntityReference(createPointer())

/**
 * Recursive climb that returns the entity itself when it is a loaded or unloaded project and
 * otherwise asks its parent; gives null when the chain reaches the root without passing a project,
 * for example from a solution folder.
 */
fun ProjectModelEntity.containingProjectEntity(): ProjectModelEntity? = when {
    isProject || isUnloadedProject -> this
    else -> parentEntity?.containingProjectEntity()
}

/**
 * Returns the id of the nearest target framework folder on the way up; the climb stops with null
 * at a project boundary, so a framework above the project is never reached.
 */
fun ProjectModelEntity.containingTargetFrameworkId(): String? {
    val descriptor = descriptor
    return when {
        descriptor is RdTargetFrameworkFolderDescriptor -> descriptor.targetFrameworkId
        isProject || isUnloadedProject -> null
        else -> parentEntity?.containingTargetFrameworkId()
    }
}

/**
 * Walks from this file up through its ancestors and asks the workspace model for entities at each
 * one; the first match is mapped to its containing project. The root itself is never queried
 * because the loop needs a parent. If the first matching entity lies under no project, the result
 * is null even when a higher ancestor would match.
 */
fun VirtualFile.containingEntity(project: Project): ProjectModelEntity? {
    val workspaceModel = WorkspaceModel.getInstance(project)
    var virtualFile = this
    while (virtualFile.parent != null) {
        val entities = workspaceModel.getProjectModelEntities(virtualFile, project)
        if (entities.any()) return entities.first().containingProjectEntity()
        virtualFile = virtualFile.parent
    }
    return null
}

/**
 * True only for strict ancestors, found by recursing up the child's parent chain; a.isParentOf(a)
 * is false when a has a parent chain that does not return to a.
 */
fun ProjectModelEntity.isParentOf(child: ProjectModelEntity): Boolean {
    return when(val childParentEntity = child.parentEntity) {
        this -> true
        null -> false
        else -> isParentOf(childParentEntity)
    }
}

/**
 * A HashSet removes repeats, so the returned list is not in tree order.
 */
val ProjectModelEntity.allChildrenAndThis: List<ProjectModelEntity>
    get() {
        val set = HashSet<ProjectModelEntity>()
        collectAllChildrenAndThis(this, set)
        return set.toList()
    }

val ProjectModelEntity.allNestedFilesAndThis: List<ProjectModelEntity>
    get() {
        val set = HashSet<ProjectModelEntity>()
        collectAllChildrenAndThis(this, set, true)
        return set.toList()
    }

/**
 * With onlyNestedFiles, every entity is added but only project files are expanded; a folder passed
 * as the root is returned alone, while a file's nested children are collected.
 */
private fun collectAllChildrenAndThis(entity: ProjectModelEntity, set: HashSet<ProjectModelEntity>, onlyNestedFiles: Boolean = false) {
    set += entity
    if (onlyNestedFiles && !entity.isProjectFile) return
    entity.childrenEntities.forEach { collectAllChildrenAndThis(it, set, onlyNestedFiles) }
}

// if this method returns not null it doesn't mean that such file/folder exists on disk
val ProjectModelEntity.file: File?
    get() {
        // A missing url gives null, and toPath may also give null for a url that cannot be turned
        // into a path.
        val entityUri = url ?: return null
        return entityUri.toPath()?.toFile()
    }

val ProjectModelEntity.isDirectory: Boolean
    get() {
        // Folders, solution folders and web references always count as directories; a project or
        // unloaded project counts by its directoryBased flag, and a solution counts only when it
        // is virtual.
        return when (val descriptor = descriptor) {
            is RdProjectFolderDescriptor -> true
            is RdSolutionFolderDescriptor -> true
            is RdWebReferenceDescriptor -> true
            is RdProjectDescriptor -> descriptor.directoryBased
            is RdUnloadProjectDescriptor -> descriptor.directoryBased
            is RdSolutionDescriptor -> descriptor.isVirtual
            else -> false
        }
    }

val ProjectModelEntity.virtualFileAsContentRoot: VirtualFile?
    get() {
        val entityUri = url ?: return null
        // The url must resolve to a virtual file even when a project's baseDirectory is used
        // afterwards.
        val virtualFile =  entityUri.virtualFile ?: return null
        val descriptor = descriptor
        if (descriptor is RdProjectDescriptor) {
            // For a project with baseDirectory, that path is looked up without refreshing the VFS
            // and the directory-aware rule below is skipped; a path not yet in the VFS gives null.
            descriptor.baseDirectory?.let { return VfsUtil.findFileByIoFile(File(it), false) }
        }

        // Directory-aware entities map to the folder that contains their file; an unknown answer
        // (null) gives null.
        return when (isDirectoryAwareEntity()) {
            true -> virtualFile.parent
            false -> virtualFile
            null -> null
        }
    }

/**
 * Computes the content root as a url without going through the VFS. For a non-virtual solution at
 * /src/A.sln the result is /src. A project uses its baseDirectory when set, otherwise its own url
 * if directoryBased or else the url's parent. A project folder gets a root only when it is a
 * linked folder outside the project folder; every other kind gives null.
 */
fun ProjectModelEntity.getContentRootUrl(manager: VirtualFileUrlManager): VirtualFileUrl? {
    val entityUri = url ?: return null
    return when (val descriptor = descriptor) {
        is RdSolutionDescriptor -> if (descriptor.isVirtual) entityUri else entityUri.parent
        is RdProjectDescriptor ->
            descriptor.baseDirectory?.let { manager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(it)) }
                ?: if (descriptor.directoryBased) entityUri else entityUri.parent
        is RdUnloadProjectDescriptor ->
            when(descriptor.directoryBased) {
                true -> entityUri
                false -> entityUri.parent
            }
        is RdProjectFolderDescriptor -> entityUri.takeIf { isLinkedFolderOutsideProjectFolder(it) }
        else -> null
    }
}

/**
 * Only linked items qualify. The check is strict ancestry (the third argument is true), so a
 * linked folder that is the project folder itself also counts as outside. If the project folder or
 * the url's file cannot be resolved, the result is false.
 */
fun ProjectModelEntity.isLinkedFolderOutsideProjectFolder(url: VirtualFileUrl): Boolean {
    if (!isLinkedItem) return false

    val projectParentFolder = this.containingProjectEntity()?.virtualFileAsParent ?: return false
    val virtualFile = url.virtualFile ?: return false
    return !VfsUtil.isAncestor(projectParentFolder, virtualFile, true)
}

/**
 * Tri-state result: null means the descriptor gives no answer, which callers here treat separately
 * from false.
 */
fun ProjectModelEntity.isDirectoryAwareEntity(): Boolean? {
    return descriptor.isDirectoryAware()
}

val ProjectModelEntity.virtualFileAsParent: VirtualFile?
    get() {
        // Uses the content root directly when it is a directory; for a file such as a project
        // file, its folder is used.
        val virtualFile = virtualFileAsContentRoot ?: return null
        return if (virtualFile.isDirectory) virtualFile
        else virtualFile.parent
    }

val Collection<Path>.rootPaths: List<Path>
    get() = withoutDescendants { it.parent }

val Collection<VirtualFile>.rootVirtualFiles: List<VirtualFile>
    get() = withoutDescendants { it.parent }

val Collection<ProjectModelEntity>.rootEntities: List<ProjectModelEntity>
    get() = withoutDescendants { it.parentEntity }

/**
 * For each item, climbs its full ancestor chain and marks it when any ancestor is also in the
 * collection. The result keeps the original order and any repeats among unmarked items. Example:
 * [/a, /a/b, /c] gives [/a, /c], because /a/b has /a above it.
 */
private fun <T> Collection<T>.withoutDescendants(getParent: (T) -> T?): List<T> {
    val subItems = HashSet<T>()
    val set = this.toHashSet()
    forEach {
        var parentElement = getParent(it)
        while (parentElement != null) {
            if (set.contains(parentElement)) {
                subItems.add(it)
                break
            }
            parentElement = getParent(parentElement)
        }
    }
    return filterNot { subItems.contains(it) }
}

fun ProjectModelEntity.getAffectedVirtualFiles(): HashSet<VirtualFile> {
    // An entity with no url, or whose url has no virtual file, affects nothing and gets an empty
    // set.
    val affectedItemFile = url?.virtualFile ?: return HashSet()
    // A directory-aware entity also affects its parent folder, so both files go into the set.
    return if (isDirectoryAwareEntity() == true) hashSetOf(affectedItemFile, affectedItemFile.parent) else hashSetOf(affectedItemFile)
}

/**
 * Recursion continues only below project files, so nested files under a file are gathered, while a
 * folder adds only its own files and stops.
 */
fun ProjectModelEntity.fillAffectedVirtualFilesRecursive(set: HashSet<VirtualFile>, withInternalItems: Boolean) {
    set.addAll(getAffectedVirtualFiles())
    if (!isProjectFile) return
    childrenEntities.forEach { it.fillAffectedVirtualFilesRecursive(set, withInternalItems) }
}

fun PsiDirectory.findProjectModelEntity(): ProjectModelEntity? {
    // singleOrNull gives null when the directory maps to no entity or to several entities.
    val entity = WorkspaceModel.getInstance(project).getProjectModelEntities(this.virtualFile, this.project).singleOrNull()
    // A virtual solution is never returned for a directory.
    if (entity != null && entity.isVirtualSolution) return null
    return entity
}

fun DataContext.getProjectModelEntities(takeNodeFromEditor: Boolean = false): List<ProjectModelEntity> {
    // An explicit selection always wins; the editor is used only when the selection is empty and
    // takeNodeFromEditor is set.
    val entities = ProjectModelDataKeys.PROJECT_MODEL_ENTITY_ARRAY.getData(this) ?: emptyArray()
    if (entities.isNotEmpty() || !takeNodeFromEditor) return entities.toList()

    val project = project ?: return emptyList()
    // A model id of 0 from the editor is treated as missing, and the lookup then falls back to the
    // entities mapped to the FILE_EDITOR's file. Without a project or a file editor, the result is
    // empty.
    val entityId = editor?.getProjectModelId()?.takeIf { it != 0 } ?: run {
        val fileEditor: FileEditor = PlatformCoreDataKeys.FILE_EDITOR.getData(this) ?: return emptyList()
        return WorkspaceModel.getInstance(project).getProjectModelEntities(listOfNotNull(fileEditor.file), project)
    }
    return WorkspaceModel.getInstance(project).getProjectModelEntity(entityId)?.let { listOf(it) } ?: emptyList()
}

/**
 * Null when the context yields no entity or more than one.
 */
fun DataContext.getProjectModelEntity(takeNodeFromEditor: Boolean = false) = getProjectModelEntities(takeNodeFromEditor).singleOrNull()

/**
 * False when no entity has that id.
 */
fun WorkspaceModel.isFromSharedProject(id: Int) = getProjectModelEntity(id)?.isFromSharedProject ?: false

/**
 * Compares the extension of the containing project's file, ignoring case; any missing link in the
 * chain gives false.
 */
val ProjectModelEntity.isFromSharedProject: Boolean
    get() = containingProjectEntity()?.url?.virtualFile?.extension?.equals("shproj", ignoreCase = true) ?: false

val ProjectModelEntity.isFromVcxProject: Boolean
    get() = containingProjectEntity()?.url?.virtualFile?.extension?.equals("vcxproj", ignoreCase = true) ?: false

val ProjectModelEntity.isFromSqlProject
    get() = containingProjectEntity()?.isSqlProject ?: false

val ProjectModelEntity.isLinkedProjectFile: Boolean get() = isProjectFile && isLinkedItem
val ProjectModelEntity.isLinkedProjectFolder: Boolean get() = isProjectFolder && isLinkedItem

/**
 * An item counts as linked when its descriptor's location is an RdCustomLocation.
 */
val ProjectModelEntity.isLinkedItem: Boolean
    get() = descriptor.location is RdCustomLocation

/**
 * entity is the ancestor whose name is used for the next prefix; original is the input entity that
 * is reported in the result.
 */
private data class ListNodeData(val entity: ProjectModelEntity, val original: ProjectModelEntity)

/**
 * Groups entities by name, then keeps prefixing each clashing group with its current ancestor's
 * name until every key holds one entry. Example: two entities named Foo under folders x and y
 * become x/Foo and y/Foo. If both parents are named x, the next round moves up to their parents a
 * and b, giving a/x/Foo and b/x/Foo.
 */
fun List<ProjectModelEntity>.withUniqueNames(project: Project): Map<ProjectModelEntity, String> {
    val names = HashMap<String, MutableList<ListNodeData>>()

    forEach {
        names.getOrPut(it.name) { ArrayList() }.add(ListNodeData(it, it))
    }

    // Prefix clashing names with their parent's name until every name is unique
    do {
        var hasNonUnique = false
        val nonUniqueNames = HashSet<String>()
        val correctionMap = HashMap<String, MutableList<ListNodeData>>()

        names.forEach { (name, entities) ->
            if (entities.size == 1) return@forEach
            hasNonUnique = true
            nonUniqueNames.add(name)

            entities.forEach {
                val entity = it.entity
                val parentEntity = entity.parentEntity
                // The prefix is placed before the name that is already corrected, so prefixes add
                // up across rounds. An entity with no parent is prefixed with its original's id,
                // or NULL when it has none, and remains its own entity.
                val correctedName = if (parentEntity != null) "${parentEntity.name}/${name}" else "${it.original.getId(project) ?: "NULL"}/${name}"
                val corrections = correctionMap.getOrPut(correctedName) { ArrayList() }
                corrections.add(ListNodeData(parentEntity ?: entity, it.original))
            }
        }

        // The clashing keys are removed before putAll, so the corrected groups replace them and
        // are not mixed back in.
        nonUniqueNames.forEach {
            names.remove(it)
        }
        names.putAll(correctionMap)

    } while (hasNonUnique)

    /**
     * The loop ends only when no group has more than one entry, so single() then sees exactly one
     * entry per key.
     */
    return names.map { it.value.single().original to it.key }.toMap()
}

val ProjectModelEntity.isSolution: Boolean
    get() = descriptor is RdSolutionDescriptor

val ProjectModelEntity.isExistingSolution: Boolean
    get() = descriptor.let { it is RdSolutionDescriptor && !it.isVirtual }

val ProjectModelEntity.isVirtualSolution: Boolean
    get() = descriptor.let { it is RdSolutionDescriptor && it.isVirtual }

val ProjectModelEntity.isSolutionFolder: Boolean
    get() = descriptor is RdSolutionFolderDescriptor

val ProjectModelEntity.isProject: Boolean
    get() = descriptor is RdProjectDescriptor

val ProjectModelEntity.isUnloadedProject: Boolean
    get() = descriptor is RdUnloadProjectDescriptor

val ProjectModelEntity.isFilteredProject: Boolean
    get() {
        val descriptor = descriptor
        // Only an unloaded project in the Filtered state counts; other unloaded states give false.
        return descriptor is RdUnloadProjectDescriptor && descriptor.state == RdUnloadProjectState.Filtered
    }

val ProjectModelEntity.isProjectFile: Boolean
    get() = descriptor is RdProjectFileDescriptor

val ProjectModelEntity.isProjectFolder: Boolean
    get() = descriptor is RdProjectFolderDescriptor

val ProjectModelEntity.isProjectReference: Boolean
    get() = descriptor is RdProjectReferenceDescriptor

val ProjectModelEntity.isAssemblyReference: Boolean
    get() = descriptor is RdAssemblyReferenceDescriptor

val ProjectModelEntity.isReference: Boolean
    get() = isProjectReference || isAssemblyReference

val ProjectModelEntity.isWebReference: Boolean
    get() = descriptor.let { it is RdWebReferenceDescriptor && it.type == RdWebReferenceDescriptorType.Reference }

val ProjectModelEntity.isWebReferenceItem: Boolean
    get() = descriptor.let { it is RdWebReferenceDescriptor && it.type != RdWebReferenceDescriptorType.Reference }

val ProjectModelEntity.isUnresolvedReference: Boolean
    get() = descriptor is RdUnresolvedReferenceDescriptor

val ProjectModelEntity.isAnalyzerReference: Boolean
    get() = descriptor is RdAnalyzerReferenceDescriptor

val ProjectModelEntity.isArtifactReference: Boolean
    get() = descriptor is RdArtifactReferenceDescriptor

val ProjectModelEntity.isImportFolder: Boolean
    get() = descriptor is RdImportFolderDescriptor

val ProjectModelEntity.isImportItem: Boolean
    get() = descriptor is RdImportDescriptor

val ProjectModelEntity.isSourceGeneratorFolder: Boolean
    get() = descriptor is RdSourceGeneratorFolderDescriptor

val ProjectModelEntity.isSourceGeneratorFile: Boolean
    get() = descriptor is RdSourceGeneratorFileDescriptor

val ProjectModelEntity.isTargetFrameworkFolder: Boolean
    get() = descriptor is RdTargetFrameworkFolderDescriptor

val ProjectModelEntity.isRoslynAnalyzerDiagnostic: Boolean
    get() = asRoslynAnalyzerDiagnostic() != null

fun ProjectModelEntity.asRoslynAnalyzerDiagnostic(): RdRoslynAnalyzerDiagnosticDescriptor? =
    descriptor as? RdRoslynAnalyzerDiagnosticDescriptor

val ProjectModelEntity.isSqlCmdVariable: Boolean
    get() = descriptor is RdSqlCmdVariableDescriptor

val ProjectModelEntity.isDependency: Boolean
    get() = descriptor is RdDependencyDescriptor

/**
 * A dependency descriptor is further split by its type into reference, package and project
 * dependencies.
 */
val ProjectModelEntity.isDependencyReference: Boolean
    get() = descriptor.let { it is RdDependencyDescriptor && it.type == RdDependencyType.Reference }

val ProjectModelEntity.isDependencyPackage: Boolean
    get() = descriptor.let { it is RdDependencyDescriptor && it.type == RdDependencyType.Package }

val ProjectModelEntity.isDependencyProjectReference: Boolean
    get() = descriptor.let { it is RdDependencyDescriptor && it.type == RdDependencyType.Project }

val ProjectModelEntity.isAnyDependencyFolder: Boolean
    get() = descriptor is RdDependencyFolderDescriptor

/**
 * Each folder check below matches one RdDependencyFolderDescriptorType value on a dependency
 * folder descriptor.
 */
val ProjectModelEntity.isDependenciesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Dependencies }

val ProjectModelEntity.isWebReferenceFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.WebReference }

val ProjectModelEntity.isFrameworkReferencesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.FrameworkReferences }

val ProjectModelEntity.isAssembliesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Assemblies }

val ProjectModelEntity.isImplicitAssembliesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.ImplicitAssemblies }

val ProjectModelEntity.isProjectsFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Projects }

val ProjectModelEntity.isDatabasesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Databases }

val ProjectModelEntity.isSqlCmdVariablesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.SqlCmdVariables }

val ProjectModelEntity.isSDKFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.SDK }

val ProjectModelEntity.isAnalyzersFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Analyzers }

val ProjectModelEntity.isSourceGeneratorsFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.SourceGenerator }

val ProjectModelEntity.isPackagesFolder: Boolean
    get() = descriptor.let { it is RdDependencyFolderDescriptor && it.type == RdDependencyFolderDescriptorType.Packages }

val ProjectModelEntity.isXcAssetsFolder: Boolean
    get() {
        if (!isProjectFolder) return false
        // The .xcassets suffix is matched ignoring case, and the folder must lie inside a Macios
        // project.
        if (!name.endsWith(".xcassets", true)) return false
        return (containingProjectEntity()?.descriptor as? RdProjectDescriptor)?.specificType == RdProjectType.Macios
    }

val ProjectModelEntity.isXcAssetItemFolder: Boolean
    get()  {
        if (!isProjectFolder) return false
        if (parentEntity?.isXcAssetsFolder != true) return false
        // With an empty default, a name without a dot gives an empty extension, so it fails the
        // checks below.
        val fileExtension = name.substringAfterLast(".", "")
        return fileExtension.equals("appiconset", true) || fileExtension.equals("colorset", true) || fileExtension.equals("imageset", true)
    }

val ProjectModelEntity.isHiddenInSolutionFilter: Boolean
    get() {
        // A solution folder is hidden only when it has children and every child is hidden, checked
        // recursively; an empty solution folder stays visible.
        if (isSolutionFolder) {
            val children = childrenEntities.toList()
            if (children.isEmpty()) return false
            return children.all { it.isHiddenInSolutionFilter }
        }
        // Any entity that is not a solution folder is hidden only when it is an unloaded project
        // in the Filtered state.
        return isFilteredProject
    }

val ProjectModelEntity.isSqlProject: Boolean
    get() {
        if (!isProject) return false
        // Any non-null SqlProj.Type user data marks a SQL project; isLegacySqlProject requires the
        // exact value Legacy.
        return descriptor.getUserData("SqlProj.Type") != null
    }

val ProjectModelEntity.isLegacySqlProject: Boolean
    get() {
        if (!isProject) return false
        return descriptor.getUserData("SqlProj.Type") == "Legacy"
    }

/**
 * Starts at the parent and never tests this entity. The condition is tri-state: false keeps
 * climbing, true returns that parent, and null ends the search with null.
 */
fun ProjectModelEntity.findParent(condition: (ProjectModelEntity) -> Boolean?): ProjectModelEntity? {
    val parent = parentEntity ?: return null
    return when (condition(parent)) {
        false -> parent.findParent(condition)
        true -> parent
        null -> null
    }
}
