// Stand-in for the front-end client layer's helpers about highlighters of the backend's markup, and their hiding over typed text.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rd.util.lifetime.Lifetime

/** The backend's attribute id of a highlighter of its markup; null for a front-end highlighter. */
fun getBackendAttributeId(highlighter: RangeHighlighter): String? =
  (highlighter as? RangeHighlighterEx)?.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL)?.attributeId

/** The document's name for logs: its file's name, or "document" for one of no file. */
fun Document.presentableName(): String = FileDocumentManager.getInstance().getFile(this)?.name ?: "document"

/** Hides the editor's highlighters over [range] while [lifetime] lasts; this headless editor shows none, so none is hidden. */
fun vanishHighlighters(lifetime: Lifetime, range: TextRange, editor: Editor) {}

/** Whether the highlighter shows the backend's markup. */
fun RangeHighlighterEx.isFromBackend(): Boolean = getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL) != null

/** Whether the highlighter is one of the backend's, painted with the colours of a backend attribute id. */
fun RangeHighlighterEx.isBackendHighlighter(): Boolean = getBackendAttributeId(this) != null
