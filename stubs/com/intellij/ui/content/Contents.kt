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
    changeListeners.forEach { it() }
  }

  /** Puts the content at [order] among the tabs. */
  @Synchronized
  fun addContent(content: Content, order: Int) {
    contents.add(order.coerceIn(0, contents.size), content)
    if (selected == null) setSelectedContent(content)
  }

  private val changeListeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  /** [listener] is told after a content is added (at the end) or removed. */
  fun addChangeListener(listener: () -> Unit) {
    changeListeners += listener
  }

  fun removeChangeListener(listener: () -> Unit) {
    changeListeners -= listener
  }

  val factory: ContentFactory get() = ContentFactory

  @Synchronized
  fun getContent(index: Int): Content? = contents.getOrNull(index)

  @Synchronized
  fun removeContent(content: Content, dispose: Boolean): Boolean {
    val removed = contents.remove(content)
    if (removed && selected === content) setSelectedContentNullable(contents.firstOrNull())
    if (removed) changeListeners.forEach { it() }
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

/** Makes the contents a content manager holds. */
object ContentFactory {
  fun createContent(component: javax.swing.JComponent, displayName: String?, isLockable: Boolean): Content = Content(component, displayName)
}
