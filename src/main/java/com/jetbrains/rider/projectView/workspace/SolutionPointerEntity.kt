/*
 * Gives a read-only project model entity access to its parent solution pointer entity, visible
 * only within this file.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.platform.workspace.storage.annotations.Parent
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegate

@Parent
private val ProjectModelEntity.solutionPointerEntity: SolutionPointerEntity? by WorkspaceEntityExtensionDelegate()
