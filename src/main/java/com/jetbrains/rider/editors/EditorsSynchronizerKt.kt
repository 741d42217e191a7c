/*
 * Holds the logger shared by both files and the filter that decides which project-model entity
 * changes warrant rebinding editors.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.workspace.storage.EntityChange
import com.jetbrains.rider.model.RdRoslynAnalyzerDiagnosticDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFileDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFolderDescriptor
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

val logger: Logger = logger<EditorsSynchronizer>()

/**
 * An excluded descriptor type on either side makes the change irrelevant. For an added entity
 * oldEntity is null, so a plain new descriptor D gives D != null and counts as relevant. A change
 * whose old and new descriptors are equal by equals does not count.
 */
internal fun isRelevantChange(change: EntityChange<ProjectModelEntity>): Boolean {
  // analyzer diagnostics, source generator entries and changes keeping the same descriptor are ignored
  return change.newEntity?.descriptor !is RdRoslynAnalyzerDiagnosticDescriptor
         && change.oldEntity?.descriptor !is RdRoslynAnalyzerDiagnosticDescriptor
         && change.newEntity?.descriptor !is RdSourceGeneratorFileDescriptor
         && change.oldEntity?.descriptor !is RdSourceGeneratorFileDescriptor
         && change.newEntity?.descriptor !is RdSourceGeneratorFolderDescriptor
         && change.oldEntity?.descriptor !is RdSourceGeneratorFolderDescriptor
         && change.newEntity?.descriptor != change.oldEntity?.descriptor
}
