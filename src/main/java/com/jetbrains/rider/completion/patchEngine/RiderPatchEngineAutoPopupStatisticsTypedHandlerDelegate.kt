/*
 * On each typed character, passes the editor's text control id and synchronizer version to the
 * statistics holder so it records a new scope and type time. Returning CONTINUE leaves normal
 * typing handling unchanged.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId

class RiderPatchEngineAutoPopupStatisticsTypedHandlerDelegate : TypedHandlerDelegate() {
  override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
    logger.trace { "Char typed :: char=$c" }

    // With no synchronizer the version passed is null, and the holder stores that null unless
    // completion is running.
    RiderPatchEngineAutoPopupStatisticsHolder.getInstance().updateEditorScope(editor.getTextControlId(), editor.getEditorSynchronizer()?.getVersion())
    return Result.CONTINUE
  }
}
