// Stand-in for the host platform's checkbox descriptors of the editor settings pages: a checkbox's text and the setting
// it reads and writes, put into a row of a settings panel bound to that setting.
package com.intellij.application.options.editor

import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import kotlin.reflect.KMutableProperty0

class CheckboxDescriptor(val name: String, val getter: () -> Boolean, val setter: (Boolean) -> Unit) {
  constructor(name: String, property: KMutableProperty0<Boolean>) : this(name, property::get, property::set)
}

/** A checkbox of [descriptor]'s text bound to its setting. */
fun Row.checkBox(descriptor: CheckboxDescriptor): Cell<JBCheckBox> = checkBox(descriptor.name).bindSelected(descriptor.getter, descriptor.setter)
