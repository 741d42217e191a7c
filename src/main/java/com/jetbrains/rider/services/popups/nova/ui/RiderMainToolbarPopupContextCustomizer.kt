/*
 * Application-level service whose customize hook gets each main-toolbar list popup along with the
 * action event behind it; the base hook does nothing, and getInstance looks up whichever
 * implementation is registered.
 */
package com.jetbrains.rider.services.popups.nova.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.util.getApplication
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
open class RiderMainToolbarPopupContextCustomizer {
    open fun customize(popup: ListPopup, event: AnActionEvent) {
    }

    companion object {
        fun getInstance(): RiderMainToolbarPopupContextCustomizer =
            getApplication().service<RiderMainToolbarPopupContextCustomizer>()
    }
}
