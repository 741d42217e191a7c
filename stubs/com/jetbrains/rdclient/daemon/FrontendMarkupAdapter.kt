// Stand-in for the front-end client layer's markup adapter: shows a document's backend markup in the document's markup
// model (a highlighter per backend highlighter at its range moved by the document's range shifter from the backend's
// text version to the text now, painted with the global scheme's attributes of its attribute id or of the key
// a highlighter attribute customizer maps it to, with the highlighting of its attribute id as its stripe tooltip) and
// tells its listeners of each highlighter added or removed.
package com.jetbrains.rdclient.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer

/** Told of the highlighters a markup adapter adds and removes. */
interface FrontendMarkupAdapterListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}

  fun beforeRemoved(highlighter: RangeHighlighterEx) {}

  fun afterRemoved(highlighter: RangeHighlighterEx) {}

  /** The highlighter's model changed in place (this adapter makes a new highlighter for a changed model instead). */
  fun afterUpdated(highlighter: RangeHighlighterEx) {}

  fun afterBulkAdd(highlighters: MutableList<out RangeHighlighterEx>) {}

  /** The highlighters there were when the listener was added have all been told of. */
  fun afterInitialized() {}
}

open class FrontendMarkupAdapter(val project: Project, val document: Document, val markupModel: RdMarkupModel, private val lifetime: Lifetime,
                                 private val handlers: List<IProtocolHighlighterModelHandler> = emptyList(),
                                 private val rangeShifter: com.jetbrains.rd.platform.util.IDocumentRangeShifter? = null,
                                 private val documentVersion: (() -> com.jetbrains.rd.ide.model.AbstractDocumentVersion)? = null) {
  private val highlighters = LinkedHashMap<Long, RangeHighlighterEx>()
  private val listeners = ArrayList<FrontendMarkupAdapterListener>()

  init {
    markupModel.highlighters.advise(lifetime) { event ->
      when (event) {
        is IViewableMap.Event.Add -> add(event.newValue)
        is IViewableMap.Event.Update -> { remove(event.key); add(event.newValue) }
        is IViewableMap.Event.Remove -> remove(event.key)
      }
    }
    lifetime.onTermination { highlighters.keys.toList().forEach(::remove); listeners.clear() }
  }

  /** The highlighters shown now. */
  val allHighlighters: List<RangeHighlighterEx> get() = highlighters.values.toList()

  /**
   * Adds [listener] while [lifetime] lasts; it is told of the highlighters shown now first. A listener whose lifetime ends with
   * the adapter's is still told of the highlighters the adapter removes as it ends.
   */
  fun addListener(lifetime: Lifetime, listener: FrontendMarkupAdapterListener) {
    if (!lifetime.onTerminationIfAlive { if (this.lifetime.isAlive) listeners.remove(listener) }) return
    listeners.add(listener)
    highlighters.values.toList().forEach(listener::afterAdded)
    listener.afterInitialized()
  }

  private fun add(model: HighlighterModel) {
    val key = TextAttributesKey.createTextAttributesKey(model.attributeId)
    // a customizer may map the attribute id to a key of its own (rainbow colours), else the scheme's attributes of the id are used
    val attributes = FrontendHighlighterAttributeCustomizer.getTextAttributes(key) ?: EditorColorsManager.getInstance().globalScheme.getAttributes(key)
    val markup = DocumentMarkupModel.forDocument(document, project, true)!!
    // a range of the text the backend had is placed where that text is now; one that cannot be (its text changed since) waits for newer markup
    val version = model.textBufferVersion
    // one made of a text the document has not reached yet (a typing session holds the backend's changes until it acknowledges them) waits for the markup sent after them
    val now = (documentVersion?.invoke() as? com.jetbrains.rd.ide.model.DocumentVersion)?.value
    val made = version?.value
    if (now != null && made != null && (made.master > now.master || made.slave > now.slave)) return
    val range = if (version == null || rangeShifter == null) com.intellij.openapi.util.TextRange(model.start, model.end)
                else rangeShifter.shiftRange(version, com.intellij.openapi.util.TextRange(model.start, model.end), false, false, false) ?: return
    val highlighter = markup.addRangeHighlighter(range.startOffset, range.endOffset, model.layer, attributes)
    highlighter.putUserData(HIGHLIGHTER_MODEL, model)
    // the highlighting it shows, by the attribute id's key (coloured again from it when the scheme changes)
    highlighter.errorStripeTooltip = HighlightInfo(HighlightInfoType.of(key), model.start, model.end, null)
    handlers.firstOrNull { it.accept(model) }?.initialize(model, highlighter)
    highlighters[model.id] = highlighter
    listeners.toList().forEach { it.afterAdded(highlighter) }
  }

  private fun remove(id: Long) {
    val highlighter = highlighters.remove(id) ?: return
    listeners.toList().forEach { it.beforeRemoved(highlighter) }
    DocumentMarkupModel.forDocument(document, project, false)?.removeHighlighter(highlighter)
    listeners.toList().forEach { it.afterRemoved(highlighter) }
  }

  companion object {
    /** The backend's model of a highlighter an adapter shows. */
    @JvmField
    val HIGHLIGHTER_MODEL: Key<HighlighterModel> = Key.create("FrontendMarkupAdapter.highlighterModel")
  }
}
