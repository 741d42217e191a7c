/*
 * Helpers for changing and creating project model workspace entities, exposed to Java under the
 * file-level class name set here.
 */
@file:JvmName("ProjectModelEntityModifications")

package com.jetbrains.rider.projectView.workspace

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.annotations.Parent
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.model.RdProjectModelItemDescriptor

/**
 * Applies the modification to a mutable builder of the stored entity and returns the resulting
 * entity from this storage.
 */
fun MutableEntityStorage.modifyProjectModelEntity(entity: ProjectModelEntity, modification: ProjectModelEntityBuilder.() -> Unit): ProjectModelEntity =
    modifyEntity(ProjectModelEntityBuilder::class.java, entity, modification)

/**
 * Mutable counterpart of the read-only solutionPointerEntity extension, resolved through the
 * parent annotation, letting a builder read or assign its parent pointer.
 */
@Parent
var ProjectModelEntityBuilder.solutionPointerEntity: SolutionPointerEntityBuilder? by WorkspaceEntityExtensionDelegateMutable(
    SolutionPointerEntity::class.java
)

/**
 * Builds a new entity builder from the descriptor, alternative URLs and entity source;
 * JvmOverloads also gives Java callers an overload without init.
 */
@JvmOverloads
@JvmName("createProjectModelEntity")
fun createProjectModelEntity(
    descriptor: RdProjectModelItemDescriptor,
    alternativeUrls: List<VirtualFileUrl>,
    entitySource: EntitySource,
    init: (ProjectModelEntityBuilder.() -> Unit)? = null
): ProjectModelEntityBuilder = ProjectModelEntityType(descriptor, alternativeUrls, entitySource, init)
