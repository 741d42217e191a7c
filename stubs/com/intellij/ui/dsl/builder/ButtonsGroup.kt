// Stand-in for the host platform's Kotlin UI DSL: a group of radio buttons bound to one value.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBRadioButton
import javax.swing.ButtonGroup

/** The radio buttons made while the group's block runs, each with the value it stands for. */
class ButtonsGroup internal constructor() {
  internal val buttons = ArrayList<Pair<JBRadioButton, Any?>>()
  internal var dialogPanel: DialogPanel? = null

  /** Selects the button of the property's value on reset; writes the selected button's value on apply. */
  fun <T> bind(prop: MutableProperty<T>, type: Class<T>): ButtonsGroup {
    val panel = dialogPanel ?: return this
    fun selected() = buttons.firstOrNull { it.first.isSelected }?.second
    panel.bindings += DialogPanel.Binding({ buttons.forEach { (button, value) -> button.isSelected = value == prop.get() } },
                                          { selected()?.let { prop.set(type.cast(it)) } },
                                          { selected() != prop.get() })
    return this
  }

  internal companion object {
    val building = ThreadLocal<ButtonsGroup?>()
  }
}

internal fun buttonsGroupOf(panel: Panel, title: String?, init: Panel.() -> Unit): ButtonsGroup {
  val group = ButtonsGroup()
  val outer = ButtonsGroup.building.get()
  ButtonsGroup.building.set(group)
  try {
    panel.group(title) { init() }
  }
  finally {
    ButtonsGroup.building.set(outer)
  }
  val swingGroup = ButtonGroup()
  group.buttons.forEach { swingGroup.add(it.first) }
  return group
}

/** A radio button; inside a buttons group it stands for [value]. */
internal fun radioButtonOf(row: Row, text: String, value: Any?): Cell<JBRadioButton> {
  val cell = row.cell(JBRadioButton(text))
  ButtonsGroup.building.get()?.let {
    it.buttons += cell.component to value
    it.dialogPanel = cell.dialogPanel
  }
  return cell
}
