/*
 * Only a change from a non-empty old selection is forwarded to handleCaretChange, with the new
 * selection start passed as both of the first two offsets and the old start passed last.
 */
package com.jetbrains.rider.completion

import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.util.application

internal class CompletionSessionHeuristicsSelectionListenerClosure1x1(
    private val heuristics: CompletionSessionHeuristics
) : SelectionListener {
    override fun selectionChanged(e: SelectionEvent) {
        super.selectionChanged(e)
        // The listener must run on the event dispatch thread, and the assertion fails otherwise.
        application.assertIsDispatchThread()
        if (e.oldRange.isEmpty) {
            return
        }
        val newRangeStartOffset = e.newRange.startOffset
        heuristics.handleCaretChange(
            e.editor,
            newRangeStartOffset,
            newRangeStartOffset,
            e.oldRange.startOffset
        )
    }
}
