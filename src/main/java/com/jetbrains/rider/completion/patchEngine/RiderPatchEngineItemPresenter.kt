/*
 * Asks the backend for richer presentations of lookup items, namely display name and return type,
 * and writes them into the items. updatePresentation sends the item ids over the text control's
 * completion session. On success, applyPresentations updates the items in order and then runs the
 * caller's block. The method returns false and sends nothing when there is no text control model
 * or no active session.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.AdvancedItemPresentation
import com.jetbrains.rd.ide.model.riderPatchEngineCompletionModel
import com.jetbrains.rdclient.document.getTextControlModel
import com.jetbrains.rider.editorActions.RiderPatchEngineProtocolItem


@Service(Service.Level.PROJECT)
class RiderPatchEngineItemPresenter {
  companion object {
    private fun applyPresentations(lookup: LookupImpl, itemsToUpdate: List<RiderPatchEngineProtocolItem>, requestTime: Long, block: () -> Unit, advancedItemPresentations: List<AdvancedItemPresentation?>) {
      val userData = lookup.getUserData(RiderPatchEngineProtocolProvider.lookupSessionIdKey)

      // Presentations are matched to items by position, so entry i belongs to the i-th requested
      // id, and the id check below enforces this.
      for (i in advancedItemPresentations.indices) {
        // The lookup can close before the reply arrives. break only leaves the loop, so the trace
        // and block still run.
        if (lookup.isLookupDisposed) {
          logger.trace { "Lookup disposed during presentations updating :: lookupSessionId=$userData" }
          break
        }

        val item = itemsToUpdate[i]
        // A null entry throws, skipping the remaining items and block.
        val presentation = requireNotNull(advancedItemPresentations[i])

        // A null display name leaves that item's existing presentation unchanged.
        if (presentation.displayName != null) {
          require(item.completionItem.id == presentation.id)

          item.displayName = presentation.displayName
          item.typeName = presentation.returnType
          // The two stamps give the update latency in nanoseconds as finished minus started.
          item.updateStartedTime = requestTime
          item.updateFinishedTime = System.nanoTime()
        }
      }

      logger.trace { "Presentations updated successfully :: lookupSessionId=$userData" }
      block()
    }
  }

  fun updatePresentation(itemsToUpdate: List<RiderPatchEngineProtocolItem>, lookup: LookupImpl, block: () -> Unit): Boolean {
    ThreadingAssertions.assertEventDispatchThread()

    val editor = lookup.editor
    val textControlModel = editor.getTextControlModel() ?: return false
    val lookupSessionId = lookup.getUserData(RiderPatchEngineProtocolProvider.lookupSessionIdKey)

    logger.trace { "Update presentations :: lookupSessionId=$lookupSessionId" }

    // Taken before the request is sent, so the latency includes the round trip.
    val requestTime = System.nanoTime()
    val session = textControlModel.riderPatchEngineCompletionModel.completionSession.valueOrNull ?: return false

    // block is called only from applyPresentations, so it runs only when the success handler
    // fires.
    session.updatePresentation.startAndAdviseSuccess(itemsToUpdate.map { it.completionItem.id }) { presentations ->
      applyPresentations(lookup, itemsToUpdate, requestTime, block, presentations)
    }

    return true
  }
}
