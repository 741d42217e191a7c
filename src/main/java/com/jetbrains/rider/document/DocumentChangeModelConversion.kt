/*
 * Converts edits between an editor Document and RdTextChange values, in both directions.
 * createModelChange turns a DocumentEvent into a change whose kind is chosen by which fragments
 * are empty. applyModelChange checks the stated document length, then replays the change on a
 * Document according to its kind. Both methods are stateless and share only the logger.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.rdtext.intrinsics.assertDocumentLength
import com.jetbrains.rdclient.RiderOnly
import kotlin.math.max
import kotlin.math.min

@RiderOnly
object DocumentChangeModelConversion {

    private val logger = Logger.getInstance(javaClass)

    fun createModelChange(ideaChange: DocumentEvent): RdTextChange {
        val document = ideaChange.document
        val isSandbox = document.isSandbox
        val startOffset = ideaChange.offset
        val newText = ideaChange.newFragment.toString()
        val oldText = ideaChange.oldFragment.toString()
        // Sandbox documents send -1 as the length, and applyModelChange skips its length assertion
        // when it sees -1.
        val fullDocumentLength = if (isSandbox) -1 else document.textLength
        var kind: RdTextChangeKind
        if (oldText.isEmpty()) {
            kind = RdTextChangeKind.Insert
            if (ideaChange is DocumentEventImpl) {
                // An insertion is refined by the event's initial range. For example, initial start
                // 3 and offset 5 give InsertRightSide. With initial start 3, initial old length 4
                // and offset 5, both checks hold, and the later one wins with InsertLeftSide.
                if (ideaChange.initialStartOffset < startOffset)
                    kind = RdTextChangeKind.InsertRightSide
                if (ideaChange.initialStartOffset + ideaChange.initialOldLength > startOffset)
                    kind = RdTextChangeKind.InsertLeftSide
            }
        } else {
            kind = if (newText.isEmpty()) {
                RdTextChangeKind.Remove
            } else {
                RdTextChangeKind.Replace
            }
        }

        return RdTextChange(kind, startOffset, oldText, newText, fullDocumentLength)
    }

    /**
     * A -1 length disables the length check. With assertionEnabled, Remove and Replace also verify
     * the old text before editing and throw IllegalStateException on a mismatch.
     */
    fun applyModelChange(modelChange: RdTextChange, document: Document, assertionEnabled: Boolean) {
        if (modelChange.fullTextLength != -1) {
            modelChange.assertDocumentLength(document.textLength)
        }

        val startOffset = modelChange.startOffset
        val oldText = modelChange.old
        val newText = modelChange.new

        // For inserts the old text is empty, so endOffset equals startOffset.
        val endOffset = startOffset + oldText.length

        when (modelChange.kind) {
            RdTextChangeKind.Insert -> document.insertString(startOffset, newText)
            RdTextChangeKind.InsertRightSide -> {
                // Rather than a bare insert, the preceding character is replaced by itself plus
                // newText. For example, startOffset 5 replaces [4,5) with char(4)+newText. At
                // offset 0 the range is empty.
                val offset = max(0, startOffset - 1)
                document.replaceString(offset, startOffset, document.getText(TextRange(offset, startOffset)) + newText)
            }
            RdTextChangeKind.InsertLeftSide -> {
                // Mirrors InsertRightSide: the following character is replaced by newText plus
                // itself. The range is clamped to the document end, where it becomes empty.
                val offset = min(document.textLength, endOffset + 1)
                document.replaceString(startOffset, offset, newText + document.getText(TextRange(endOffset, offset)))
            }
            RdTextChangeKind.Remove -> {
                if (assertionEnabled) {
                    // substring throws if endOffset exceeds the document length, so a too-short
                    // document fails here before any edit.
                    val actualDocumentPart = document.immutableCharSequence.substring(startOffset, endOffset)
                    if (actualDocumentPart != oldText)
                        throw IllegalStateException("Expected old: $oldText, but document old: $actualDocumentPart")
                }

                document.deleteString(startOffset, endOffset)
            }
            RdTextChangeKind.Replace -> {
                if (assertionEnabled) {
                    val actualDocumentPart = document.immutableCharSequence.substring(startOffset, endOffset)
                    if (actualDocumentPart != oldText)
                        throw IllegalStateException("Expected old: $oldText, but document old: $actualDocumentPart")
                }

                document.replaceString(startOffset, endOffset, newText)
            }
            RdTextChangeKind.Reset -> {
                val documentText = document.text

                if (documentText != newText) {
                    // Above 1,280,000 characters, only the lengths are logged, keeping full texts
                    // out of the log.
                    if (documentText.length > 1280000 || newText.length > 1280000) {
                        logger.warn(
                            "Client text differs from backend text.\n" +
                                    "Client.length:\n ${documentText.length} \n" +
                                    "Backend.length:\n ${newText.length} \n" +
                                    "Choosing backend text."
                        )
                    } else {
                        logger.warn(
                            "Client text differs from backend text.\n" +
                                    "Client:\n $documentText \n" +
                                    "Backend:\n $newText \n" +
                                    "Choosing backend text."
                        )
                    }

                    // Replace the whole text with the backend one without recording an undo step.
                    UndoUtil.disableUndoIn<RuntimeException>(document) {
                        document.setText(newText)
                    }
                }
            }
            // A version promotion carries no text edit.
            RdTextChangeKind.PromoteVersion -> {}
        }
    }
}
