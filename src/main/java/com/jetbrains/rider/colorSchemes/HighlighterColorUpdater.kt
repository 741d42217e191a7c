/*
 * On a global scheme change, collects the distinct markup models of every open editor's document
 * and recomputes the text attributes of their highlighters over the whole text, inside a bulk
 * document update. Attributes come first from the frontend customizer and otherwise from the
 * scheme. Highlighters with no key, or whose attributes cannot be resolved, keep their current
 * attributes. The work must run on the dispatch thread, which is asserted before any highlighter
 * is touched.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.DocumentUtil
import com.intellij.util.application
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer

/**
 * Listens to global scheme change and re-resolves all highlighters from all markup models.
 */
class HighlighterColorUpdater : EditorColorsListener {
  override fun globalSchemeChange(newScheme: EditorColorsScheme?) {
    // A null scheme in the event falls back to the current global scheme.
    val scheme = newScheme ?: EditorColorsManager.getInstance().globalScheme
    // The HashSet processes editors sharing a document only once; with create=false, forDocument
    // may return null, and such models, like ones that are not MarkupModelEx, are dropped.
    val modelSet = EditorFactory.getInstance().allEditors.mapNotNullTo(HashSet()) {
      DocumentMarkupModel.forDocument(it.document, it.project, false) as? MarkupModelEx
    }

    application.assertIsDispatchThread()
    for (model in modelSet) {
      val doc = model.document as? DocumentEx ?: continue
      DocumentUtil.executeInBulk(doc) {
        applyHighlighterAttributes(model, doc, scheme)
      }
    }
  }

  private fun applyHighlighterAttributes(model: MarkupModelEx, doc: DocumentEx, scheme: EditorColorsScheme) {
    // Attributes are gathered during traversal and assigned only afterwards, so highlighters are
    // not modified while the model is being iterated.
    val scores = mutableMapOf<RangeHighlighterEx, TextAttributes>()
    val processr: (RangeHighlighterEx) -> Boolean = { collectHighlighterAttributes(scheme, scores, it) }
    // The range 0..textLength covers every highlighter in the document.
    model.processRangeHighlightersOverlappingWith(0, doc.textLength, processr)
    for (context in scores) {
      context.key.textAttributes = context.value
    }
  }

  /**
   * Reprocess highlighter key with some custom resolving logic
   */
  private fun collectHighlighterAttributes(
    scheme: EditorColorsScheme,
    map: MutableMap<RangeHighlighterEx, TextAttributes>,
    ex: RangeHighlighterEx,
  ): Boolean {
    var attr: TextAttributes? = null
    val info = HighlightInfo.fromRangeHighlighter(ex)
    val colorKey = info?.type?.attributesKey
    if (colorKey != null) {
      // A customizer result wins; the scheme lookup is used only when it returns null.
      val customizer = FrontendHighlighterAttributeCustomizer.getTextAttributes(colorKey)
      attr = customizer ?: scheme.getAttributes(colorKey) //Resolve attributes by color key against some scheme
    }
    if (attr != null) {
      map[ex] = attr
    }
    // Returning true keeps the traversal going over all remaining highlighters.
    return true
  }
}
