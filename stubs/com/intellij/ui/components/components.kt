// Stand-in for the host platform's note component: a line of text whose links, when it has a handler, are
// followed by pressing it (this headless host shows a link as a button).
package com.intellij.ui.components

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel

fun noteComponent(note: String, linkHandler: ((url: String) -> Unit)? = null): JComponent {
  val text = note.replace(Regex("<[^>]*>"), "")
  if (linkHandler == null) return JLabel(text)
  val href = Regex("href=\"([^\"]*)\"").find(note)?.groupValues?.get(1) ?: ""
  return JButton(text).apply { addActionListener { linkHandler(href) } }
}
