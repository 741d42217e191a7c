// Stand-in for the host platform's ComponentPredicate: a condition on the state of controls that tells listeners when it may have changed.
package com.intellij.ui.layout

import javax.swing.AbstractButton

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

/** True while the button is selected. */
val AbstractButton.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke() = isSelected
    override fun addListener(listener: (Boolean) -> Unit) = addChangeListener { listener(isSelected) }
  }
