// Stand-in for the host platform's UiNotifyConnector: runs code once a component is first shown (in this
// headless host: when the dialog holding it is shown, see DialogWrapper.show).
package com.intellij.util.ui.update

import javax.swing.JComponent

object UiNotifyConnector {
  private const val PENDING = "UiNotifyConnector.pending"

  @JvmStatic
  fun doWhenFirstShown(component: JComponent, runnable: Runnable) {
    @Suppress("UNCHECKED_CAST")
    val pending = component.getClientProperty(PENDING) as MutableList<Runnable>? ?: ArrayList<Runnable>().also { component.putClientProperty(PENDING, it) }
    pending += runnable
  }

  /** Tells the component and its visible children they are shown: runs what waits for that, once. */
  @JvmStatic
  fun fireShown(component: JComponent) {
    @Suppress("UNCHECKED_CAST")
    val pending = component.getClientProperty(PENDING) as MutableList<Runnable>?
    component.putClientProperty(PENDING, null)
    pending?.forEach { it.run() }
    component.components.forEach { if (it is JComponent && it.isVisible) fireShown(it) }
  }
}
