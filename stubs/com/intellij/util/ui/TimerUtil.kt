// Stand-in for the host platform's TimerUtil: named Swing timers.
package com.intellij.util.ui

import java.awt.event.ActionListener
import javax.swing.Timer

object TimerUtil {
  @JvmStatic
  fun createNamedTimer(name: String, delay: Int, listener: ActionListener): Timer =
    object : Timer(delay, listener) {
      override fun toString() = "$name timer"
    }
}
