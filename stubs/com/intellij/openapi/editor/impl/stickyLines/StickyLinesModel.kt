// Stand-in for the host platform's sticky lines model: a document's ranges (declarations and the like) whose first line
// stays at the top of the editor while the range is scrolled through, kept per project and source; its listeners are
// told when the lines changed.
package com.intellij.openapi.editor.impl.stickyLines

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class StickyLine(val source: StickyLinesModel.SourceID, val startOffset: Int, val endOffset: Int, val debugText: String?)

class StickyLinesModel private constructor() {
  enum class SourceID { IJ, RIDER }

  fun interface Listener {
    fun linesUpdated()
  }

  private val lines = CopyOnWriteArrayList<StickyLine>()
  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addStickyLine(source: SourceID, startOffset: Int, endOffset: Int, debugText: String?): StickyLine =
    StickyLine(source, startOffset, endOffset, debugText).also(lines::add)

  fun removeStickyLine(line: StickyLine) {
    lines.remove(line)
  }

  fun getAllStickyLines(): List<StickyLine> = lines.toList()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  /** Tells the listeners that the lines changed. */
  fun notifyLinesUpdate() = listeners.forEach(Listener::linesUpdated)

  companion object {
    private val KEY = Key.create<MutableMap<Project, StickyLinesModel>>("StickyLinesModel")

    /** The model of [document] in [project]; null for a disposed project. */
    @JvmStatic
    fun getModel(project: Project, document: Document): StickyLinesModel? {
      if (project.isDisposed) return null
      synchronized(document) {
        val models = document.getUserData(KEY) ?: HashMap<Project, StickyLinesModel>().also { document.putUserData(KEY, it) }
        return models.getOrPut(project) { StickyLinesModel() }
      }
    }
  }
}
