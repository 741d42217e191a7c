// Stand-in for the RPC platform's data-context manager: turns an action's data context into the model the backend
// reads (the project, the file, the editor's text control, caret and selection, and the registered providers' data constants).
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.RdDataContextEntry
import com.jetbrains.rdclient.document.getTextControlId

object RdDataContextManager {
  @JvmStatic
  fun createDataContextModel(dataContext: DataContext): List<RdDataContextEntry> {
    val entries = mutableListOf<RdDataContextEntry>()
    dataContext.getData(CommonDataKeys.PROJECT)?.let { entries.add(RdDataContextEntry(CommonDataKeys.PROJECT.name, it.name)) }
    dataContext.getData(CommonDataKeys.VIRTUAL_FILE)?.let { entries.add(RdDataContextEntry(CommonDataKeys.VIRTUAL_FILE.name, it.path)) }
    dataContext.getData(CommonDataKeys.EDITOR)?.let { editor ->
      entries.add(RdDataContextEntry("TextControlId", editor.getTextControlId()?.toString()))
      entries.add(RdDataContextEntry("CaretOffset", editor.caretModel.offset.toString()))
      // and its selection, when it has one
      if (editor.selectionModel.hasSelection()) entries.add(RdDataContextEntry("Selection", "${editor.selectionModel.selectionStart}-${editor.selectionModel.selectionEnd}"))
    }
    if (com.intellij.openapi.application.ApplicationManager.getApplication() != null) RdDataConstantProvider.collect(dataContext).forEach { entries.add(RdDataContextEntry(it.javaClass.simpleName, it.toString())) }
    return entries
  }
}
