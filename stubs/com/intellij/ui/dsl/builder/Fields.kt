// Stand-in for the host platform's Kotlin UI DSL: bindings of number fields and combo boxes, a checkbox's state as a
// condition, and blocks of rows enabled by a condition.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.options.UINumericRange
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selected as buttonSelected
import java.awt.Container
import javax.swing.JTextField

enum class RightGap { SMALL, COLUMNS }

/** The rows of an indented block. */
class RowsRange(private val block: Container) {
  /** The block's controls are enabled while [predicate] holds. */
  fun enabledIf(predicate: ComponentPredicate): RowsRange {
    fun apply(on: Boolean, c: Container) {
      for (child in c.components) { child.isEnabled = on; if (child is Container) apply(on, child) }
    }
    apply(predicate(), block)
    predicate.addListener { apply(it, block) }
    return this
  }
}

fun UINumericRange.asRange(): IntRange = min..max

fun <C : JTextField> Cell<C>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<C> {
  @Suppress("UNCHECKED_CAST")
  val range = component.getClientProperty("intRange") as IntRange?
  fun value() = component.text.trim().toIntOrNull()?.let { v -> range?.let { v.coerceIn(it) } ?: v }
  dialogPanel.bindings += DialogPanel.Binding({ component.text = getter().toString() }, { value()?.let(setter) }, { value() != null && value() != getter() })
  return this
}

fun <C : JTextField> Cell<C>.columns(columns: Int): Cell<C> = apply { component.columns = columns }

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> = bindItem(object : MutableProperty<T?> {
  override fun get(): T? = getter()
  override fun set(value: T?) = setter(value)
})

val Cell<JBCheckBox>.selected: ComponentPredicate get() = component.buttonSelected
