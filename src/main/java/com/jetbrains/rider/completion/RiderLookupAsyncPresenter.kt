package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.ItemsToUpdate
import com.jetbrains.rd.ide.model.ToUpdate
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.getTextControlModel

@Service(Service.Level.PROJECT)
class RiderLookupAsyncPresenter {
  companion object {
    fun getInstance(project: Project): RiderLookupAsyncPresenter = project.service<RiderLookupAsyncPresenter>()
  }

  /**
   * Must be called on the dispatch thread; continueWith runs only after the backend returns
   * updated presentations.
   */
  fun updatePresentation(lookupItems: List<ProtocolLookupItemBase>, lookup: LookupImpl, continueWith: () -> Unit) {
    application.assertIsDispatchThread()
    // Both models must exist; an editor without a text control model or an active completion
    // session fails fast.
    val textControlModel = requireNotNull(lookup.editor.getTextControlModel())
    val completionSessionModel = requireNotNull(textControlModel.completionModel.completionSession.value?.session)
    val itemsToUpdate = ItemsToUpdate(lookupItems.map { it.completionItem.id })

    completionSessionModel.updatePresentation.startAndAdviseSuccess(itemsToUpdate) { updatedItems ->
      applyUpdatedPresentations(lookupItems, continueWith, updatedItems)
    }
  }

  private fun applyUpdatedPresentations(lookupItems: List<ProtocolLookupItemBase>, continueWith: () -> Unit, updatedItems: ToUpdate) {
    // An empty reply skips the update and continueWith is never invoked.
    if (updatedItems.updatedItems.isEmpty()) return
    // The reply is matched to the request by position, so it must list items in the order the ids
    // were sent; the id check fails on any mismatch.
    for (i in lookupItems.indices) {
      val lookupItem = lookupItems[i]
      val advancedPresentation = updatedItems.updatedItems[i]
      requireNotNull(advancedPresentation.displayName)
      require(lookupItem.completionItem.id == advancedPresentation.id)

      lookupItem.displayName = advancedPresentation.displayName
      lookupItem.typeName = advancedPresentation.returnType
    }

    continueWith.invoke()
  }
}
