package com.jetbrains.rider.utils

/**
 * A node of the HTML builder: renders itself into [builder] at [indent].
 */
interface Element {
  fun render(builder: StringBuilder, indent: String)
}

/**
 * Plain text inside a tag, written as given.
 */
class TextElement(val text: String) : Element {
  override fun render(builder: StringBuilder, indent: String) {
    builder.append("$indent$text\n")
  }
}

/**
 * A tag whose content may hold text: `+"text"` adds it.
 */
abstract class TagWithText(name: String) : Tag(name) {
  operator fun String.unaryPlus() {
    children.add(TextElement(this))
  }
}

class HTML : TagWithText("html") {
  fun body(init: Body.() -> Unit): Body = initTag(Body(), init)
}

class Body : TagWithText("body")

/**
 * Builds an HTML document: `html { body { +"text" } }.toString()` gives its markup.
 */
fun html(init: HTML.() -> Unit): HTML {
  val html = HTML()
  html.init()
  return html
}
