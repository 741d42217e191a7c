// Stand-in for the host platform's CompositeAppearance: text made of styled sections.
package com.intellij.openapi.roots.ui.util

import com.intellij.ui.SimpleTextAttributes

class CompositeAppearance {
  private val sections = mutableListOf<Pair<String, SimpleTextAttributes>>()

  /** Where sections are added: after the last one. */
  val ending = DequeEnd()

  inner class DequeEnd {
    fun addText(text: String, attributes: SimpleTextAttributes) {
      sections.add(text to attributes)
    }
  }

  val text: String get() = sections.joinToString("") { it.first }

  override fun equals(other: Any?): Boolean =
    other is CompositeAppearance && other.sections.map { it.first to it.second.style } == sections.map { it.first to it.second.style }

  override fun hashCode(): Int = text.hashCode()

  override fun toString(): String = text
}
