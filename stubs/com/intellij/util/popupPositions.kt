// Stand-in for the host platform's choice of where a popup goes for a data context.
package com.intellij.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.Point

/** Below the caret of the context's editor; without an editor, the screen's top left corner. */
fun getBestPopupPosition(dataContext: DataContext): RelativePoint {
  val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return RelativePoint(null, Point(0, 0))
  val caret = editor.offsetToXY(editor.caretModel.offset)
  return RelativePoint(editor.contentComponent, Point(caret.x, caret.y + editor.lineHeight))
}
