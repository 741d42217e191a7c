/*
 * A project-level service whose sources build a docking layouter for a gutter mark's menu; the
 * anchor is a box one pixel wide and one line high at the left content edge of the offset's line,
 * clipped to the screen that shows it.
 */
package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

/** Places the menus of gutter marks: below (or above) the line of the mark, from the editor's left edge. */
@Service(Service.Level.PROJECT)
class GutterMarkMenuLayoter(private val project: Project) {
  companion object {
    fun getInstance(project: Project): GutterMarkMenuLayoter = project.service()
  }

  fun createLayouterSourceFromDocOffset(editor: EditorEx, docOffset: Int): PopupLayouterSource =
    SimplePopupLayouterSource({ lifetime ->
      val line = editor.offsetToXY(docOffset)
      // x is 0, so the menu lines up with the content's left edge whatever column the offset is
      // in.
      val screenPoint = RelativePoint(editor.contentComponent, Point(0, line.y)).screenPoint
      val lineBox = Rectangle(screenPoint, Dimension(1, editor.lineHeight))
      DockingLayouter(
        lifetime,
        StaticAnchoringRect(smartClip(lineBox, getScreenRectangle(screenPoint))),
        listOf(Anchoring2D(Anchoring.NearInside, Anchoring.FarOutside), Anchoring2D(Anchoring.NearInside, Anchoring.NearOutside)),
        project,
        editor.contentComponent)
    }, "GutterMarkMenuLayouter")
}
