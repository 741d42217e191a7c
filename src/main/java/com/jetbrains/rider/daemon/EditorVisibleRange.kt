package com.jetbrains.rider.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.TextRange

/** The text of the lines the editor's visible area shows, from the first line's start to the last line's end. */
internal fun Editor.calculateVisibleRange(): TextRange {
  val area = scrollingModel.visibleArea
  val firstLine = area.y / lineHeight
  val lastLine = (area.y.toLong() + area.height).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() / lineHeight
  val start = logicalPositionToOffset(LogicalPosition(firstLine, 0))
  val end = document.getLineEndOffset(lastLine.coerceIn(0, maxOf(0, document.lineCount - 1)))
  return TextRange(start, maxOf(start, end))
}
