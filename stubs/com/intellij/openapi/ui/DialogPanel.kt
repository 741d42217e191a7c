// Stand-in for the host platform's DialogPanel: a panel built by the UI DSL, holding the bindings of its
// controls to settings (reset reads the settings into the controls, apply writes them back).
package com.intellij.openapi.ui

import javax.swing.JPanel

class DialogPanel : JPanel() {
  class Binding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

  val bindings = ArrayList<Binding>()

  fun reset() = bindings.forEach { it.reset() }
  fun apply() = bindings.forEach { if (it.isModified()) it.apply() }
  fun isModified(): Boolean = bindings.any { it.isModified() }
}
