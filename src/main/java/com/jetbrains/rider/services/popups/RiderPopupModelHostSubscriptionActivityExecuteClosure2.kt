/*
 * Runs as a suspend lambda that watches the interaction model's popups map for as long as the
 * host's component lifetime lasts, and hands each entry to the host to show.
 */
package com.jetbrains.rider.services.popups

import com.jetbrains.ide.model.popups.PopupInteractionModel
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class RiderPopupModelHostSubscriptionActivityExecuteClosure2(
    private val interactionModel: PopupInteractionModel,
    private val host: RiderPopupModelHost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.interactionModel.popups.view(this.host.componentLifetime, ({ lf, v, pmModel -> this.forwardShowPopup(host, interactionModel, lf, v, pmModel) }))
    }

    private fun forwardShowPopup(
        host: RiderPopupModelHost,
        model: PopupInteractionModel,
        lifetime: Lifetime,
        v: Int,
        pmModel: RdPopupMenuModel
    ) {
        // The lifetime passed here comes from view and belongs to this one entry, not to the whole
        // component.
        host.showPopup(v, lifetime, pmModel, model)
    }
}
