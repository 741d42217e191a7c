package com.jetbrains.rider.projectView.workspace

import com.intellij.platform.workspace.storage.EntityPointer
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.projectView.workspace.impl.FileSystemEntityImpl
import com.jetbrains.rider.projectView.workspace.impl.ProjectModelEntityImpl
import com.jetbrains.rider.projectView.workspace.impl.ProjectModelPathBridgingEntityImpl
import com.jetbrains.rider.projectView.workspace.impl.SolutionPointerEntityImpl

/**
 * One item of the backend's project model (the solution, a project, a folder, a file, a reference...) as
 * the workspace model keeps it: what the item is, the file it stands for, and its place in the tree.
 */
interface ProjectModelEntity : WorkspaceEntity {
  val descriptor: RdProjectModelItemDescriptor
  val url: VirtualFileUrl?
  val alternativeUrls: List<VirtualFileUrl>
  val possibleBridge: ProjectModelPathBridgingEntity?
  val parentEntity: ProjectModelEntity?
  val childrenEntities: List<ProjectModelEntity>

  val name: String get() = descriptor.name
}

interface ProjectModelEntityBuilder : WorkspaceEntity.Builder<ProjectModelEntity> {
  var descriptor: RdProjectModelItemDescriptor
  var url: VirtualFileUrl?
  var alternativeUrls: MutableList<VirtualFileUrl>
  var possibleBridge: ProjectModelPathBridgingEntityBuilder?
  var parentEntity: ProjectModelEntityBuilder?
  var childrenEntities: List<ProjectModelEntityBuilder>
}

/** Builds a new project model entity, not yet in a storage. */
object ProjectModelEntityType : EntityType<ProjectModelEntity, ProjectModelEntityBuilder>() {
  operator fun invoke(
    descriptor: RdProjectModelItemDescriptor,
    alternativeUrls: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (ProjectModelEntityBuilder.() -> Unit)? = null
  ): ProjectModelEntityBuilder {
    val builder = ProjectModelEntityImpl.Builder()
    builder.descriptor = descriptor
    builder.alternativeUrls = alternativeUrls.toMutableList()
    builder.entitySource = entitySource
    init?.invoke(builder)
    return builder
  }
}

fun ProjectModelEntity(
  descriptor: RdProjectModelItemDescriptor,
  alternativeUrls: List<VirtualFileUrl>,
  entitySource: EntitySource,
  init: (ProjectModelEntityBuilder.() -> Unit)? = null
): ProjectModelEntityBuilder = ProjectModelEntityType(descriptor, alternativeUrls, entitySource, init)

/**
 * The folders between a project's folder and the solution's folder: the project is found under each of
 * them ([urls]) while it is the child of the entity it bridges from.
 */
interface ProjectModelPathBridgingEntity : WorkspaceEntity {
  val urls: List<VirtualFileUrl>
  val bridgesFrom: ProjectModelEntity
}

interface ProjectModelPathBridgingEntityBuilder : WorkspaceEntity.Builder<ProjectModelPathBridgingEntity> {
  var urls: MutableList<VirtualFileUrl>
  var bridgesFrom: ProjectModelEntityBuilder
}

fun ProjectModelPathBridgingEntity(
  urls: List<VirtualFileUrl>,
  entitySource: EntitySource,
  init: (ProjectModelPathBridgingEntityBuilder.() -> Unit)? = null
): ProjectModelPathBridgingEntityBuilder {
  val builder = ProjectModelPathBridgingEntityImpl.Builder()
  builder.urls = urls.toMutableList()
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifyProjectModelPathBridgingEntity(
  entity: ProjectModelPathBridgingEntity,
  modification: ProjectModelPathBridgingEntityBuilder.() -> Unit
): ProjectModelPathBridgingEntity = modifyEntity(ProjectModelPathBridgingEntityBuilder::class.java, entity, modification)

/** The single entity that points at the solution's entity. */
interface SolutionPointerEntity : WorkspaceEntity {
  val solutionEntity: ProjectModelEntity?
}

interface SolutionPointerEntityBuilder : WorkspaceEntity.Builder<SolutionPointerEntity> {
  var solutionEntity: ProjectModelEntityBuilder?
}

fun SolutionPointerEntity(
  entitySource: EntitySource,
  init: (SolutionPointerEntityBuilder.() -> Unit)? = null
): SolutionPointerEntityBuilder {
  val builder = SolutionPointerEntityImpl.Builder()
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifySolutionPointerEntity(
  entity: SolutionPointerEntity,
  modification: SolutionPointerEntityBuilder.() -> Unit
): SolutionPointerEntity = modifyEntity(SolutionPointerEntityBuilder::class.java, entity, modification)

/** A file system root the front end adds to the model: watched, recursively or not, or excluded. */
interface FileSystemEntity : WorkspaceEntityWithSymbolicId {
  val url: VirtualFileUrl
  val recursive: Boolean
  val exclude: Boolean

  override val symbolicId: FileSystemEntityId get() = FileSystemEntityId(url, exclude)
}

interface FileSystemEntityBuilder : WorkspaceEntity.Builder<FileSystemEntity> {
  var url: VirtualFileUrl
  var recursive: Boolean
  var exclude: Boolean
}

fun FileSystemEntity(
  url: VirtualFileUrl,
  recursive: Boolean,
  exclude: Boolean,
  entitySource: EntitySource,
  init: (FileSystemEntityBuilder.() -> Unit)? = null
): FileSystemEntityBuilder {
  val builder = FileSystemEntityImpl.Builder()
  builder.url = url
  builder.recursive = recursive
  builder.exclude = exclude
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

fun MutableEntityStorage.modifyFileSystemEntity(entity: FileSystemEntity, modification: FileSystemEntityBuilder.() -> Unit): FileSystemEntity =
  modifyEntity(FileSystemEntityBuilder::class.java, entity, modification)

/** The sources of the entities the front end keeps for the backend's project model. */
interface RiderEntitySource : EntitySource

/** Finds a project model entity again in a later snapshot, while it was not removed; usable as a map key. */
data class ProjectModelEntityReference(private val pointer: EntityPointer<ProjectModelEntity>) {
  fun getEntity(storage: EntityStorage): ProjectModelEntity? = pointer.resolve(storage)
}
