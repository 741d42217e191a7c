/*
 * Binds a BeValueEditorWithCustomBeControlPopup model to Swing in three ways: as a standalone
 * component, as an action and as a table or tree cell renderer. bind builds the component.
 * getAction defers to bind through the companion helper, so the component is built only when the
 * wrapper's lambda runs. getRenderer hands cell display to a separate renderer class.
 */
package com.jetbrains.rider.ui.bindableUi.views

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.ComponentActionWrapper
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.listControl.IActionOwner
import com.jetbrains.rd.ui.bindable.views.listControl.IRendererOwner
import com.jetbrains.rd.ui.bindable.views.listControl.ITreeGridRenderer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.ui.bindableUi.views.custom.ValueEditorWithCustomBeControlPopupControl
import com.jetbrains.rider.ui.bindableUi.views.renderers.BeValueEditorWithCustomBeControlPopupRenderer
import javax.swing.JComponent

class BeValueEditorWithCustomBeControlPopupViewControl : ViewBinder<BeValueEditorWithCustomBeControlPopup>,
    IRendererOwner<BeValueEditorWithCustomBeControlPopup>,IActionOwner<BeValueEditorWithCustomBeControlPopup> {
    companion object{
        /**
         * Forwards to bind on the given instance so the action lambda can build the component.
         */
        private fun bindControl(self: BeValueEditorWithCustomBeControlPopupViewControl, model: BeValueEditorWithCustomBeControlPopup, lifetime: Lifetime) : JComponent = self.bind(model, lifetime)
    }

    override fun bind(viewModel: BeValueEditorWithCustomBeControlPopup, lifetime: Lifetime): JComponent = ValueEditorWithCustomBeControlPopupControl(lifetime).apply { init(viewModel) }

    /**
     * The lambda captures the lifetime and the model, so each call binds a new control under that
     * same lifetime.
     */
    override fun getAction(lifetime: Lifetime, viewModel: BeValueEditorWithCustomBeControlPopup): AnAction = ComponentActionWrapper{ bindControl(this, viewModel, lifetime) }

    /**
     * Returns a new renderer on each call, so each renderer keeps its own click counter.
     */
    override fun getRenderer(viewModel: BeValueEditorWithCustomBeControlPopup): ITreeGridRenderer<BeValueEditorWithCustomBeControlPopup> = BeValueEditorWithCustomBeControlPopupRenderer()
}
