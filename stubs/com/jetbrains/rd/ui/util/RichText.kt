// Stand-in for the RPC UI layer's RichText: a text of fragments, each with its attributes; its string form is HTML.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.util.TextRange
import com.intellij.ui.SimpleTextAttributes

class RichText(text: String = "") : com.jetbrains.rd.ui.bindable.ViewModel {
  private val parts = ArrayList<Pair<String, SimpleTextAttributes>>()

  init {
    if (text.isNotEmpty()) parts.add(text to SimpleTextAttributes.REGULAR_ATTRIBUTES)
  }

  /** The plain text. */
  val text: String get() = parts.joinToString("") { it.first }

  /** The fragments with their attributes. */
  val fragments: List<Pair<String, SimpleTextAttributes>> get() = parts.toList()

  fun append(text: String, attributes: SimpleTextAttributes): RichText = apply { if (text.isNotEmpty()) parts.add(text to attributes) }

  /** Adds [style] to the characters of [range]. */
  fun addStyle(style: Int, range: TextRange) {
    val result = ArrayList<Pair<String, SimpleTextAttributes>>()
    var offset = 0
    for ((fragment, attributes) in parts) {
      val start = offset
      val end = offset + fragment.length
      offset = end
      val from = maxOf(start, range.startOffset)
      val to = minOf(end, range.endOffset)
      if (from >= to) {
        result.add(fragment to attributes)
        continue
      }
      if (from > start) result.add(fragment.substring(0, from - start) to attributes)
      result.add(fragment.substring(from - start, to - start) to attributes.derive(style, null, null, null))
      if (to < end) result.add(fragment.substring(to - start) to attributes)
    }
    parts.clear()
    parts.addAll(result)
  }

  fun clone(): RichText = RichText().also { it.parts.addAll(parts) }

  fun toRichText(): RichText = clone()

  /** The text as HTML (without the html tags): bold and search hits bold, struck-out, underlined and coloured fragments marked. */
  override fun toString(): String = parts.joinToString("") { (fragment, attributes) ->
    var html = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val style = attributes.style
    if (style and (SimpleTextAttributes.STYLE_BOLD or SimpleTextAttributes.STYLE_SEARCH_MATCH) != 0) html = "<b>$html</b>"
    if (style and SimpleTextAttributes.STYLE_ITALIC != 0) html = "<i>$html</i>"
    if (style and SimpleTextAttributes.STYLE_STRIKEOUT != 0) html = "<s>$html</s>"
    if (style and SimpleTextAttributes.STYLE_UNDERLINE != 0) html = "<u>$html</u>"
    attributes.fgColor?.let { html = "<font color='#%06x'>$html</font>".format(it.rgb and 0xffffff) }
    html
  }

  override fun equals(other: Any?) = other is RichText && other.parts == parts

  override fun hashCode() = parts.hashCode()
}
