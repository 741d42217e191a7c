package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Dimension
import java.awt.Rectangle

/** The place of a document offset in an editor, on the screen. */
class EditorAnchoringRect private constructor(rectangle: Rectangle) : AnchoringRect {
  override val rectangle: IPropertyView<Rectangle> = Property(rectangle)

  companion object {
    /** The line box of the character at [offset], clipped to the screen that shows it; it is taken once, for [lifetime]. */
    fun createSmartClipRect(lifetime: Lifetime, offset: Int, editor: Editor): AnchoringRect {
      val point = RelativePoint(editor.contentComponent, editor.offsetToXY(offset)).screenPoint
      val box = Rectangle(point, Dimension(1, editor.lineHeight))
      return EditorAnchoringRect(smartClip(box, getScreenRectangle(point)))
    }
  }
}
