// Stand-in for the host platform's tool-window contents: a content manager holds the tabs of a tool window and which one is selected.
package com.intellij.ui.content

import javax.swing.JComponent

open class Content(val component: JComponent, var displayName: String?) {
  override fun toString() = "Content($displayName)"
}

/** [onSelect] is told each time the selection changes (null when nothing is left selected). */
class ContentManager(private val onSelect: (Content?) -> Unit = {}) {
  private val contents = ArrayList<Content>()
  private var selected: Content? = null

  @Synchronized
  fun addContent(content: Content) {
    contents.add(content)
    if (selected == null) setSelectedContent(content)
  }

  @Synchronized
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val removed = contents.remove(content)
    if (removed && selected === content) setSelectedContentNullable(contents.firstOrNull())
    return removed
  }

  @Synchronized
  fun setSelectedContent(content: Content) {
    require(content in contents) { "$content is not in this manager" }
    setSelectedContentNullable(content)
  }

  private fun setSelectedContentNullable(content: Content?) {
    selected = content
    onSelect(content)
  }

  @Synchronized
  fun getSelectedContent(): Content? = selected

  val contentCount: Int @Synchronized get() = contents.size

  @Synchronized
  fun getContents(): Array<Content> = contents.toTypedArray()
}
