// Stand-in for the host platform's HighlightingNecromancer: when a file's editor closes, the highlighters worth keeping
// are buried (their ranges, layers and colours kept); when it opens again they rise as "zombie" highlighters, shown
// until the file's highlighting is done anew and they are put down.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.FileIdAdapter
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

open class HighlightingNecromancer(protected val project: Project, protected val coroutineScope: CoroutineScope) {
  private class Grave(val start: Int, val end: Int, val layer: Int, val attributes: TextAttributes?)

  private val graves = ConcurrentHashMap<Int, List<Grave>>()
  private val zombies = ConcurrentHashMap<Int, List<RangeHighlighterEx>>()

  init {
    @Suppress("LeakingThis")
    subscribeDaemonFinished()
  }

  /** Subscribes to what buries, raises and puts down highlighters: here the opening and closing of files. */
  protected open fun subscribeDaemonFinished() {
    // buried while the file's editor still shows its highlighters
    project.messageBus.connect(coroutineScope).subscribe(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER, object : FileEditorManagerListener.Before {
      override fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) = bury(file)
    })
    project.messageBus.connect(coroutineScope).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) = raise(file)
    })
  }

  private fun bury(file: VirtualFile) {
    val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return
    val id = FileIdAdapter.getInstance().getId(file) ?: return
    val markup = DocumentMarkupModel.forDocument(document, project, false) ?: return
    graves[id] = markup.allHighlighters.filterIsInstance<RangeHighlighterEx>().filter { it.isValid && shouldBuryHighlighter(it) }
      .map { Grave(it.startOffset, it.endOffset, getHighlighterLayer(it), it.textAttributes) }
  }

  private fun raise(file: VirtualFile) {
    val id = FileIdAdapter.getInstance().getId(file) ?: return
    val buried = graves.remove(id) ?: return
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val markup = DocumentMarkupModel.forDocument(document, project, true)!!
    zombies[id] = buried.filter { it.end <= document.textLength }.map { markup.addRangeHighlighter(it.start, it.end, it.layer, it.attributes) }
  }

  /** Removes the zombies of [file]: its highlighting is up to date. */
  protected fun putDownActiveZombiesInFile(file: VirtualFile, fileId: Int, document: Document) {
    val dead = zombies.remove(fileId) ?: return
    val markup = DocumentMarkupModel.forDocument(document, project, false) ?: return
    dead.forEach(markup::removeHighlighter)
  }

  /** Whether the zombies of the file in [textEditor] go once its highlighting is done. */
  protected open fun shouldPutDownActiveZombiesInFile(textEditor: TextEditor): Boolean = true

  protected open fun shouldBuryHighlighter(highlighter: RangeHighlighterEx): Boolean = highlighter.textAttributes != null

  protected open fun getHighlighterLayer(highlighter: RangeHighlighterEx): Int = highlighter.layer
}
