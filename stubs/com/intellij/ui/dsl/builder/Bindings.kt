// Stand-in for the host platform's UI DSL bindings of combo boxes and text fields to values that the panel's reset
// reads and its apply writes.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/** Binds the selected item to [prop]. */
fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> {
  @Suppress("UNCHECKED_CAST")
  dialogPanel.bindings += DialogPanel.Binding({ component.selectedItem = prop.get() }, { prop.set(component.selectedItem as T?) },
                                              { component.selectedItem != prop.get() })
  return this
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop.toMutableProperty())

/** Binds the text to [prop]. */
fun <C : JTextComponent> Cell<C>.bindText(prop: KMutableProperty0<String>): Cell<C> {
  dialogPanel.bindings += DialogPanel.Binding({ component.text = prop.get() }, { prop.set(component.text) }, { component.text != prop.get() })
  return this
}
