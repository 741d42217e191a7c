/*
 * Stores inline documentation ranges on a document as user data and rebuilds that list from the
 * document's markup highlighters.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.userData
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange

private val DOCUMENT_INLINE_DOC_HIGHLIGHTERS = Key.create<MutableList<Pair<TextRange, InlineDocInfo>>>("rider.document.inline.doc.highlighters")
var Document.inlineDocHighlighters by userData(DOCUMENT_INLINE_DOC_HIGHLIGHTERS)

val LOG = logger<RiderInlineDocModelAdapter>()

/**
 * Builds a new list on each call instead of reading the stored property. Passing false to
 * forDocument means no markup model is created, so a document without one yields an empty list.
 */
fun recalcStampedInlineDocHighlighters(document: Document, project: Project) : MutableList<Pair<TextRange, InlineDocInfo>> {
    val model = DocumentMarkupModel.forDocument(document, project, false) ?: return mutableListOf()

    // Each pair holds the highlighter's current text range, so the ranges reflect edits made since
    // the highlighter was added.
    return model.allHighlighters
        ?.asSequence()
        ?.mapNotNull { hl -> toInlineDocPair(hl) }
        ?.filter { idi -> isNotDirty(idi) }
        ?.toMutableList() ?: mutableListOf()
}

/**
 * Highlighters without inline doc info map to null, and mapNotNull drops them.
 */
private fun toInlineDocPair(hl: RangeHighlighter): Pair<TextRange, InlineDocInfo>? {
    val info = hl.getInlineDocInfo()
    return info?.let { Pair(hl.textRange, it) }
}

/**
 * Entries whose info is marked dirty are left out of the rebuilt list.
 */
private fun isNotDirty(idi: Pair<TextRange, InlineDocInfo>) = !idi.second.isDirty
