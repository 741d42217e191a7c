// Stand-in for the host platform's EditorUtil: the text range an editor shows on a span of visual lines.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.TextRange

object EditorUtil {
  /** From the start of the line shown at [startPosition] to the end of the line shown at [endPosition] (no soft wraps or folding here). */
  @JvmStatic
  fun calcSurroundingTextRange(editor: Editor, startPosition: VisualPosition, endPosition: VisualPosition): TextRange {
    val document = editor.document
    val start = document.getLineStartOffset(document.getLineNumber(editor.visualPositionToOffset(startPosition)))
    val end = document.getLineEndOffset(document.getLineNumber(editor.visualPositionToOffset(endPosition)))
    return TextRange(start, end)
  }
}
