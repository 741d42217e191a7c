/*
 * Cell control that shows the model's text as a label with a down-arrow icon and opens a popup
 * holding the model's custom control. init fills the cell through setValue, which appends the icon
 * after the label. getPopup builds new popup content on every call and binds it to the popup's
 * lifetime definition.
 */
package com.jetbrains.rider.ui.bindableUi.views.renderers.popupControls

import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeValueEditorWithCustomBeControlPopup
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.listControl.RdCellSettings
import com.jetbrains.rd.ui.bindable.views.listControl.renderers.popupControls.ControlWithPopupInRenderer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JTable
import net.miginfocom.swing.MigLayout

class ValueEditorWithCustomBeControlPopupInRenderer(private val model: BeValueEditorWithCustomBeControlPopup)
    : ControlWithPopupInRenderer(MigLayout("ins 0, gap 0, fill", "1[grow][min!]5"), model) {
    private val myIcon: JLabel

    init {
        isOpaque = false
        myIcon = JLabel(AllIcons.General.ArrowDown)
    }

    override fun getPopup(ld: LifetimeDefinition, controlWithPopupInRenderer: ControlWithPopupInRenderer): JBPopup?{
        // Falls back to a grid with a single "Empty" label when the model has no popup content.
        val popupContent = model.popupContent.valueOrDefault(verticalGrid {
            label("Empty")
        })
        // Binding to ld ties the view's lifetime to the lifetime definition passed in.
        val view = popupContent.getView(ld)

        return JBPopupFactory.getInstance()
                .createComponentPopupBuilder(view, null)
                .setMinSize(Dimension(controlWithPopupInRenderer.width, 300))
                .createPopup()
    }
    override fun setValue(value: BeControl, settings : RdCellSettings) {
        super.setValue(value, settings)
        // The icon is added after super.setValue, so it follows whatever the base placed and lands
        // in the layout's second column.
        add(myIcon)
    }

    fun init(model: BeValueEditorWithCustomBeControlPopup, table: JTable?, clickCount : Int, settings: RdCellSettings){
        super.init(model, settings.isEditor, clickCount)
        val textValueControl = BeLabel(false)
        textValueControl.text.set(model.text.value)
        // The text is copied once from model.text; later changes to it are not observed here.
        setValue(textValueControl, RdCellSettings(true, true, true, false, true, false))
    }
}
