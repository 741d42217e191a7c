package com.jetbrains.rider.settings.naming

import javax.swing.JComponent

/** Lays out and repaints the naming page's panel after the rules or the edited policy change. */
class ViewRefresher(private val component: JComponent) {
  fun refresh() {
    component.revalidate()
    component.repaint()
  }
}
