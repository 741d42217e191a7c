// Stand-in for the host platform's observable helpers of toggle buttons: told when the user changes a button's state (not the program).
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import javax.swing.JToggleButton

fun <T : JToggleButton> T.whenStateChangedFromUi(parentDisposable: Disposable? = null, listener: (Boolean) -> Unit): T {
  // an action event comes from a click (or doClick), not from setSelected
  addActionListener { listener(isSelected) }
  return this
}
