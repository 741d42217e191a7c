/*
 * Requests a popup menu for one inlay hint, identified by its highlighter id, through the editor's
 * inlay hint interaction model. Each published popup model is passed to a handler until the
 * handler accepts one. If the editor has no interaction model, the request logs at trace level and
 * does nothing. Ending the lifetime publishes a canceled marker in place of the popup.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.jetbrains.ide.model.popups.CanceledPopupMenuMarker
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterInteractionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.daemon.highlighters.inlays.HintInlayHighlighterMarkupExtension
import com.jetbrains.rdclient.services.IdeBackend

class ReSharperInlayHintPopupInvocationRequest(
    private val highlighterId: Long,
) : PopupInvocationRequest<Long>(highlighterId) {

    override fun executePopupInvocation(
        lifetime: Lifetime,
        backend: IdeBackend,
        editor: Editor,
        logger: Logger,
        handleSuitablePopupModel: (IRdPopupMenuModel) -> Boolean,
    ) {
        val inlayHintPopupInteractionModel = HintInlayHighlighterMarkupExtension.getInteractionModel(editor)
        if (inlayHintPopupInteractionModel == null) {
            if (logger.isTraceEnabled) {
                logger.trace("Popup invocation attempt failed. Inlay hint interaction model wasn't found.")
            }
            // This early return registers no subscription and no cleanup, so the handler is never
            // called.
            return
        }

        // The subscription and the cleanup are registered before the signal fires, so the reply is
        // observed and the popup is reset when the lifetime ends.
        inlayHintPopupInteractionModel.inlayHintPopup.adviseUntil(lifetime) { popupMenuModel ->
            handleSuitablePopupModel(popupMenuModel)
        }

        lifetime.onTermination {
            resetInlayHintPopup(logger, inlayHintPopupInteractionModel)
        }

        if (logger.isTraceEnabled) {
            logger.trace("Requesting inlay hint popup menu.")
        }
        // The request is a signal carrying the highlighter id, not a boolean property, so the
        // reset has no flag to lower and only cancels the popup.
        inlayHintPopupInteractionModel.inlayHintPopupRequested.fire(highlighterId)
    }

    private fun resetInlayHintPopup(
        logger: Logger,
        inlayHintPopupInteractionModel: HintInlayHighlighterInteractionModel,
    ) {
        if (logger.isTraceEnabled) {
            logger.trace("Resetting inlay hint popup menu.")
        }
        inlayHintPopupInteractionModel.inlayHintPopup.set(CanceledPopupMenuMarker())
    }
}
