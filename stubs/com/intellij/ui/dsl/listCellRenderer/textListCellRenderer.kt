// Stand-in for the host platform's UI DSL list cell renderers: a list cell showing the text [textExtractor] gives for its value.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

fun <T> textListCellRenderer(textExtractor: (T) -> String?): ListCellRenderer<T> = ListCellRenderer { list, value, index, selected, focused ->
  @Suppress("UNCHECKED_CAST")
  DefaultListCellRenderer().getListCellRendererComponent(list as JList<Any?>, textExtractor(value) ?: "", index, selected, focused)
}
