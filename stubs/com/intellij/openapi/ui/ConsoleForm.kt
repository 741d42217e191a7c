// Stand-in for the host's drawing of a dialog's Swing content: in this headless host the content is printed
// as text, each control it can edit numbered, and edited by number from a typed line.
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Container
import java.io.PrintStream
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JToggleButton
import javax.swing.border.TitledBorder
import javax.swing.text.JTextComponent

class ConsoleForm(private val root: Component) {
  private val controls = ArrayList<Component>()

  fun print(out: PrintStream) {
    controls.clear()
    print(out, root, "")
  }

  private fun print(out: PrintStream, component: Component, indent: String) {
    var inner = indent
    ((component as? JComponent)?.border as? TitledBorder)?.let {
      out.println("$indent${it.title}")
      inner = "$indent  "
    }
    val state = if (component.isEnabled) "" else " (disabled)"
    when (component) {
      is JToggleButton -> { controls += component; out.println("$inner${controls.size}) [${if (component.isSelected) "x" else " "}] ${component.text}$state") }
      is AbstractButton -> { controls += component; out.println("$inner${controls.size}) <${component.text}>$state") }
      is JTextComponent -> { controls += component; out.println("$inner${controls.size}) \"${component.text}\"$state") }
      is JComboBox<*> -> {
        controls += component
        val items = (0 until component.itemCount).joinToString(", ") { "$it=${component.getItemAt(it)}" }
        out.println("$inner${controls.size}) ${component.selectedItem} of {$items}$state")
      }
      is JLabel -> if (!component.text.isNullOrEmpty()) out.println("$inner${component.text}")
      is Container -> for (child in component.components) if (child.isVisible) print(out, child, inner)
    }
  }

  /** Edits control number n from "n [value]": a checkbox toggles, a button is pressed, a text field takes the value, a combo box the item index. */
  fun edit(line: String): String {
    val parts = line.split(Regex("\\s+"), limit = 2)
    val control = parts[0].toIntOrNull()?.let { controls.getOrNull(it - 1) } ?: return "No control ${parts[0]}"
    if (!control.isEnabled) return "Control ${parts[0]} is disabled"
    val value = parts.getOrElse(1) { "" }
    when (control) {
      is AbstractButton -> control.doClick(0)
      is JTextComponent -> control.text = value
      is JComboBox<*> -> control.selectedIndex = value.toIntOrNull() ?: return "Give the item's index"
    }
    val out = java.io.ByteArrayOutputStream()
    PrintStream(out, true).use { print(it) }
    return out.toString().trimEnd()
  }
}
