/*
 * Finds the directory that a project model entity stands for and registers the intermediate
 * folders between a project's directory and its parent's directory.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/**
 * Directory-based projects and solution folders use their own url, while file-based projects and
 * solutions use the file's parent. A missing url or any other descriptor gives null.
 */
fun unwrapProjectModelDirableEntityDirUrl(entity: ProjectModelEntity): VirtualFileUrl? {
    val url = entity.url ?: return null
    return when (val descriptor = entity.descriptor) {
        is RdProjectDescriptor -> if (descriptor.directoryBased) url else url.parent
        is RdSolutionFolderDescriptor -> url
        is RdSolutionDescriptor -> url.parent
        else -> null
    }
}

fun MutableEntityStorage.registerUrlsToParentEntityUrlAsBridgingProjectEntities(
    parentEntity: ProjectModelEntity,
    projectEntity: ProjectModelEntity
) {
    val pmdUrl = unwrapProjectModelDirableEntityDirUrl(projectEntity) ?: return
    val parentPmdUrl = unwrapProjectModelDirableEntityDirUrl(parentEntity) ?: return

    // A direct child needs no bridging, and a directory outside the parent's directory is ignored.
    if (pmdUrl.parent == parentPmdUrl)
        return
    if (!VirtualFileUrlManagerUtil.isEqualOrParentOf(parentPmdUrl, pmdUrl))
        return
    val segmentUrls = mutableListOf<VirtualFileUrl>()
    var parentUrl = pmdUrl.parent
    // For example, with parent directory /a and project directory /a/x/y/p, this collects /a/x/y
    // and then /a/x, nearest first, and stops before /a.
    while (parentUrl != null && parentUrl != parentPmdUrl) {
        segmentUrls.add(parentUrl)
        parentUrl = parentUrl.parent
    }
    // The collected folders are attached under projectEntity, not under parentEntity.
    addOrUpdatePathBridgingProjectModelEntity(
        entity = null,
        urls = segmentUrls,
        parentEntity = projectEntity,
    )
}
