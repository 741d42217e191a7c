/*
 * Swing control that mirrors the model's enabled and tooltip properties onto itself, then lets the
 * base class finish setup.
 */
package com.jetbrains.rider.ui.bindableUi.views.custom

import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.bindable.views.customControls.ValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.util.lifetime.Lifetime

class ValueEditorWithCustomBeControlPopupControl(private val lifetime: Lifetime) : ValueEditorWithCustomBeControlPopup(lifetime, 200, 180) {


    /**
     * Enabled state is copied once before advising, then kept in sync by two handlers that both
     * write isEnabled. All subscriptions end with the lifetime passed to the constructor.
     */
    override fun init(model: BeValueEditorWithCustomBeControlPopup) {
        isEnabled = model.enabled.value
        model.enabled.advise(lifetime, this::applyEnabled)
        model.tooltip.advise(lifetime, this::applyTooltip)
        model.enabled.advise(lifetime, this::syncEnabled)
        // The base init runs only after the subscriptions are in place.
        super.init(model)
    }

    private fun applyEnabled (enabled: Boolean) = run {
        isEnabled = enabled
    }

    private fun applyTooltip (tooltip: String?) {
        toolTipText = tooltip
    }

    private fun syncEnabled(enabled: Boolean)  = run {
        this@ValueEditorWithCustomBeControlPopupControl.isEnabled = enabled
    }
}
