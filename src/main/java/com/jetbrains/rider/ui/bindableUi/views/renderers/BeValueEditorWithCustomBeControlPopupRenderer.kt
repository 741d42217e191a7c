/*
 * Table cell renderer and editor for the model. The base class supplies the control for the
 * requested mode, and this class counts editor activations.
 */
package com.jetbrains.rider.ui.bindableUi.views.renderers

import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.RdMultiRenderer
import com.jetbrains.rider.ui.bindableUi.views.renderers.popupControls.ValueEditorWithCustomBeControlPopupInRenderer
import javax.swing.JComponent
import javax.swing.JTable

class BeValueEditorWithCustomBeControlPopupRenderer
    : RdMultiRenderer<ValueEditorWithCustomBeControlPopupInRenderer, BeValueEditorWithCustomBeControlPopup>() {
    // Counts editor resets since the last resetCounter, and renderer-only resets leave it
    // unchanged. Example: two editor resets give 1, then 2, and resetCounter returns it to 0.
    var clickCount = 0


    override fun getNewInstance(isEditor: Boolean, model: BeValueEditorWithCustomBeControlPopup): ValueEditorWithCustomBeControlPopupInRenderer
        = ValueEditorWithCustomBeControlPopupInRenderer(model)

    override fun reset(component: JComponent?, value: BeValueEditorWithCustomBeControlPopup, settings: RdCellSettings): ValueEditorWithCustomBeControlPopupInRenderer {
        val control = this.getElement(settings.isEditor, value)

        control.isEnabled = value.enabled.value

        if(settings.isEditor)
            ++clickCount
        // The component is passed on only when it is a JTable; otherwise init receives null.
        control.init(value, component as? JTable, clickCount, settings)

        return control
    }

    // Every cell is reported as editable and as containing an editor, whatever the model's state.
    override fun isEditable(): Boolean = true

    override fun containsEditor(model: BeValueEditorWithCustomBeControlPopup) = true

    override fun resetCounter() {
        super.resetCounter()
        clickCount = 0
    }
}
