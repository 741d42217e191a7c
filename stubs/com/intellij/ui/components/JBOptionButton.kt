// Stand-in for the host platform's JBOptionButton: a button with more actions (its options) beside its main one;
// the console form of a dialog lists the options as buttons of their own.
package com.intellij.ui.components

import javax.swing.Action
import javax.swing.JButton

class JBOptionButton(action: Action?, options: Array<Action>?) : JButton(action) {
  var options: Array<Action>? = options
    private set

  init {
    putClientProperty(OPTIONS, options)
  }

  fun setOptions(options: Array<Action>?) {
    this.options = options
    putClientProperty(OPTIONS, options)
  }

  companion object {
    /** The client property the options are also kept in, for code that draws buttons without knowing this class. */
    const val OPTIONS = "JBOptionButton.options"
  }
}
