/*
 * Helpers for project view nodes: reading selected virtual files from a data context, choosing a
 * background color for a file from file color scopes and project-model membership, and querying
 * project model item descriptors for flags and key=value user data. The first getScopeColor
 * overload only fetches the FileColorManager and delegates to the second. getUserData parses
 * descriptor user data through lookup and backs the two Unreal helpers at the end.
 */
package com.jetbrains.rider.projectView.nodes

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.ui.FileColorManager
import com.jetbrains.rider.model.RdImportDescriptor
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptorType
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities

import java.awt.Color

/**
 * A missing array yields an empty list rather than null.
 */
fun DataContext.getVirtualFiles(): List<VirtualFile> = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(this)?.toList()
    .orEmpty()

fun DataContext.getVirtualFile(): VirtualFile? = CommonDataKeys.VIRTUAL_FILE.getData(this)

fun VirtualFile.getScopeColor(
    project: Project,
    isInProjectModel: Boolean?,
    highlightNonProjectItems: Boolean
): Color? {
    val fileColorManager = FileColorManager.getInstance(project)
    return getScopeColor(project, fileColorManager, isInProjectModel, highlightNonProjectItems)
}

/**
 * If the file is outside the project model and highlighting is on, its renderer background wins;
 * with no such color it gets no color under a content root and the "Non-Project Files" scope color
 * otherwise. In every other case the renderer color is returned, except that a color equal to the
 * "Non-Project Files" scope color becomes null.
 */
fun VirtualFile.getScopeColor(
    project: Project,
    fileColorManager: FileColorManager,
    isInProjectModel: Boolean?,
    highlightNonProjectItems: Boolean
): Color? {
    val color = fileColorManager.getRendererBackground(this)

    // A null argument means membership is unknown, so it is looked up in the workspace model;
    // callers that already know can pass it and skip that query.
    val isInProjectModel = isInProjectModel ?:
        WorkspaceModel.getInstance(project).getProjectModelEntities(this, project).any()

    if (!isInProjectModel && highlightNonProjectItems) {
        if (color != null) return color
        return if (ProjectFileIndex.getInstance(project).getContentRootForFile(this) != null) {
            null
        } else {
            fileColorManager.getScopeColor("Non-Project Files")
        }
    }
    return if (color == fileColorManager.getScopeColor("Non-Project Files")) null else color
}

/**
 * Web references count as internal unless their type is Reference; descriptor types not listed are
 * never internal.
 */
fun RdProjectModelItemDescriptor.isInternal() = when (this) {
    is RdProjectFileDescriptor -> isInternal
    is RdProjectFolderDescriptor -> isInternal
    is RdWebReferenceDescriptor -> type != RdWebReferenceDescriptorType.Reference
    else -> false
}

/**
 * Unlisted descriptor types give null rather than false, so callers can tell an unknown type from
 * one that is known not to be directory aware.
 */
fun RdProjectModelItemDescriptor.isDirectoryAware() = when (this) {
    is RdSolutionDescriptor -> !isVirtual
    is RdProjectDescriptor -> !directoryBased
    is RdUnloadProjectDescriptor -> !directoryBased
    is RdProjectFileDescriptor -> false
    is RdProjectFolderDescriptor -> false
    is RdSolutionFolderDescriptor -> false
    is RdImportDescriptor -> false
    else -> null
}

fun RdProjectModelItemDescriptor.typeName(): String = this::class.java.name

fun RdProjectModelItemDescriptor.getUserData(name: String): String? =
    when (this) {
        is RdProjectFileDescriptor -> userData.lookup(name)
        is RdProjectDescriptor -> userData.lookup(name)
        is RdSolutionFolderDescriptor -> userData.lookup(name)
        is RdProjectFolderDescriptor -> userData.lookup(name)
        else -> null
    }

// User data is stored as "key=value" pairs separated by ';'
private fun String?.lookup(name: String): String? {
    if (this != null) {
        // For "a=1;b=2" and name "b" this returns "2". With a duplicate key, associate keeps the
        // last value. Text after a second '=' in a block is dropped, and a block without '=' makes
        // it[1] throw.
        val dataBlocks = this.split(";").map { it.split("=") }.associate { Pair(it[0], it[1]) }
        return dataBlocks[name]
    }
    return null
}

/**
 * The comparison ignores case, so "WwwRoot" also matches.
 */
fun RdProjectFolderDescriptor.isWwwRootFolder() = name.equals("wwwroot", true)

fun RdProjectModelItemDescriptor.getUnrealProjectMark(): String? {
    return getUserData("UnrealProjectMark")
}

fun RdProjectModelItemDescriptor.getUnrealNewActionMode(): List<String> {
    // A value such as "a,b" gives ["a", "b"]; a missing key gives an empty list.
    return getUserData("UnrealNewAction")?.split(",") ?: listOf()
}
