/*
 * Asks the backend's Alt-Enter model for a popup menu and passes each popup model it publishes to
 * a caller-supplied handler until the handler accepts one. The subscription and the termination
 * cleanup are registered before the request flag is raised. Ending the lifetime lowers the flag
 * and publishes a canceled marker.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.jetbrains.ide.model.popups.CanceledPopupMenuMarker
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.rd.ide.model.RiderAltEnterModel
import com.jetbrains.rd.ide.model.riderAltEnterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdclient.services.IdeBackend

class ReSharperAltEnterPopupInvocationRequest : PopupInvocationRequest<Boolean>(true) {

    override fun executePopupInvocation(
        lifetime: Lifetime,
        backend: IdeBackend,
        editor: Editor,
        logger: Logger,
        handleSuitablePopupModel: (IRdPopupMenuModel) -> Boolean,
    ) {
        val altEnterModel = backend.solution.riderAltEnterModel
        // The subscription is made before the flag is set, so a popup published in reply is not
        // missed. Delivery stops once the handler returns true.
        altEnterModel.altEnterPopup.adviseUntil(lifetime) { popupMenuModel ->
            handleSuitablePopupModel(popupMenuModel)
        }
        lifetime.onTermination {
            resetPopup(logger, altEnterModel)
        }

        if (logger.isTraceEnabled) {
            logger.trace("Requesting Alt-Enter popup, previous value is ${altEnterModel.altEnterPopupRequested.valueOrNull}")
        }
        altEnterModel.altEnterPopupRequested.set(true)
    }

    private fun resetPopup(
        logger: Logger,
        altEnterModel: RiderAltEnterModel,
    ) {
        if (logger.isTraceEnabled) {
            logger.trace("Resetting Alt-Enter popup, previous value is ${altEnterModel.altEnterPopupRequested.valueOrNull}")
        }
        // The flag is lowered first, then a canceled marker replaces any menu still held, so
        // observers of the popup property see a cancellation rather than an old menu.
        altEnterModel.altEnterPopupRequested.set(false)
        altEnterModel.altEnterPopup.set(CanceledPopupMenuMarker())
    }
}
