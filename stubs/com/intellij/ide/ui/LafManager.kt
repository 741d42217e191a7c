// Stand-in for the host platform's LafManager: the look and feel of the windows; repainting shows changed settings.
package com.intellij.ide.ui

import java.awt.Window

class LafManager private constructor() {
  fun repaintUI() = Window.getWindows().forEach(Window::repaint)

  companion object {
    private val instance = LafManager()

    @JvmStatic
    fun getInstance(): LafManager = instance
  }
}
