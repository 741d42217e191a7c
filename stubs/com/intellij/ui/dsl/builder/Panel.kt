// Stand-in for the host platform's Kotlin UI DSL: panels of rows holding cells (controls), groups with a
// title, indented blocks, checkboxes bound to settings and enabled by a condition.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import javax.swing.ListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import java.awt.FlowLayout

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row
  fun indent(init: Panel.() -> Unit): RowsRange
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row
  fun buttonsGroup(title: String? = null, init: Panel.() -> Unit): ButtonsGroup = buttonsGroupOf(this, title, init)
  /**
   * Unlike the real UI DSL, which lays the two parts out as aligned columns, this stub puts both
   * blocks into one ordinary row.
   */
  fun twoColumnsRow(column1: (Row.() -> Unit)?, column2: (Row.() -> Unit)? = null): Row =
    row { column1?.invoke(this); column2?.invoke(this) }
}

interface Row {
  fun checkBox(text: String): Cell<JBCheckBox>
  fun <T : JComponent> cell(component: T): Cell<T>
  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>
  fun textField(): Cell<JBTextField>
  fun label(text: String): Cell<JLabel>
  /** A field of a whole number in [range]; [keyboardStep] is what the arrow keys would add. */
  fun intTextField(range: IntRange? = null, keyboardStep: Int? = null): Cell<JBTextField> =
    textField().also { it.component.putClientProperty("intRange", range) }
  fun <T> comboBox(model: javax.swing.ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    comboBox((0 until model.size).map { model.getElementAt(it) }, renderer)
  fun radioButton(text: String, value: Any? = null): Cell<com.intellij.ui.components.JBRadioButton> = radioButtonOf(this, text, value)
  fun button(text: String, actionListener: (java.awt.event.ActionEvent) -> Unit): Cell<javax.swing.JButton> =
    cell(javax.swing.JButton(text).apply { addActionListener { actionListener(it) } })
}

class Cell<out T : JComponent>(val component: T, internal val dialogPanel: DialogPanel) {
  /**
   * The gap is ignored here, while the real UI DSL adds the chosen space to the right of the cell.
   */
  fun gap(rightGap: RightGap): Cell<T> = this

  /** The cell's horizontal alignment in its row; this stand-in's rows lay cells out left to right whatever it is. */
  fun align(align: AlignX): Cell<T> = this

  /** A comment right of the cell; clicking it calls [action]. */
  fun commentRight(comment: String, action: (javax.swing.event.HyperlinkEvent) -> Unit): Cell<T> {
    val label = JLabel(comment)
    label.addMouseListener(object : java.awt.event.MouseAdapter() {
      // In the real UI DSL the comment is HTML and the action runs when a link in it is activated;
      // here any click on the label calls it, with a null URL.
      override fun mouseClicked(e: java.awt.event.MouseEvent) =
        action(javax.swing.event.HyperlinkEvent(label, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, comment))
    })
    component.parent?.add(label)
    return this
  }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
    return this
  }

  fun enabled(isEnabled: Boolean): Cell<T> {
    component.isEnabled = isEnabled
    return this
  }

  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> {
    component.isVisible = property.get()
    property.afterChange { component.isVisible = it }
    return this
  }

  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> {
    component.isEnabled = property.get()
    property.afterChange { component.isEnabled = it }
    return this
  }
}

/** Binds a checkbox's state to a setting read by [getter] and written by [setter]. */
fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
  dialogPanel.bindings += DialogPanel.Binding({ component.isSelected = getter() }, { setter(component.isSelected) }, { component.isSelected != getter() })
  return this
}

private class PanelImpl(private val container: JPanel, private val dialogPanel: DialogPanel) : Panel {
  init {
    container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
  }

  override fun row(label: String?, init: Row.() -> Unit): Row {
    val line = JPanel(FlowLayout(FlowLayout.LEFT))
    if (label != null) line.add(JLabel(label))
    container.add(line)
    return RowImpl(line, dialogPanel).apply(init)
  }

  override fun indent(init: Panel.() -> Unit): RowsRange {
    val block = JPanel()
    block.border = BorderFactory.createEmptyBorder(0, 20, 0, 0)
    container.add(block)
    PanelImpl(block, dialogPanel).init()
    return RowsRange(block)
  }

  /**
   * The indent argument is ignored in this stub, unlike the real UI DSL, where a group indents its
   * content when indent is true.
   */
  override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row {
    val block = JPanel()
    block.border = BorderFactory.createTitledBorder(title ?: "")
    container.add(block)
    PanelImpl(block, dialogPanel).init()
    return RowImpl(block, dialogPanel)
  }
}

private class RowImpl(private val line: JPanel, private val dialogPanel: DialogPanel) : Row {
  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  override fun <T : JComponent> cell(component: T): Cell<T> {
    line.add(component)
    return Cell(component, dialogPanel)
  }

  override fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> {
    val box = ComboBox<T>()
    items.forEach { box.addItem(it) }
    if (renderer != null) {
      @Suppress("UNCHECKED_CAST")
      box.renderer = renderer as ListCellRenderer<in T>
    }
    return cell(box)
  }

  override fun textField(): Cell<JBTextField> = cell(JBTextField())

  override fun label(text: String): Cell<JLabel> = cell(JLabel(text))
}

/** Builds a panel; its controls take their bound settings at once. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val result = DialogPanel()
  PanelImpl(result, result).init()
  result.reset()
  return result
}
