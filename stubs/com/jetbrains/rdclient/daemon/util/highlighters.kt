// Stand-in for the front-end client layer's helpers about highlighters of the backend's markup.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter

/** The backend's attribute id of a highlighter of its markup; null for a front-end highlighter. */
fun getBackendAttributeId(highlighter: RangeHighlighter): String? =
  (highlighter as? RangeHighlighterEx)?.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL)?.attributeId

/** The document's name for logs: its file's name, or "document" for one of no file. */
fun Document.presentableName(): String = FileDocumentManager.getInstance().getFile(this)?.name ?: "document"
