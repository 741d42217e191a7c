// Stand-in for the host client's customizers (com.intellij.rdclient.editorActionHandlerStrategyCustomizer) of where an
// editor action runs at a caret, over what the backend declared for it.
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

interface FrontendEditorActionHandlerStrategyCustomizer {
  /** The strategy of [actionId] here, or null to leave it to the next customizer (or to the backend's declaration). */
  fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext, fileType: FileType?): ActionCallStrategyKind?

  companion object {
    val EP_NAME = ExtensionPointName<FrontendEditorActionHandlerStrategyCustomizer>("com.intellij.rdclient.editorActionHandlerStrategyCustomizer")

    /** The first registered customizer's strategy, else [declared]. */
    fun getStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext, declared: ActionCallStrategyKind): ActionCallStrategyKind =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getCustomStrategy(actionId, editor, caret, dataContext, com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.document)?.fileType) } ?: declared
  }
}
