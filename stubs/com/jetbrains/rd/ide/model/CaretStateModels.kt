// Stand-in for the host's protocol model of an editor's carets under the patch engine: the primary caret's id, the
// carets, and the document version they belong to.
package com.jetbrains.rd.ide.model

data class RdCaret(val offset: Int, val selectionStart: Int, val selectionEnd: Int)

data class RdCaretState(val primaryCaretId: String, val carets: List<RdCaret>, val documentVersion: RdDocumentVersion)
