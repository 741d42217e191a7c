/*
 * Builds the popup's placement source. A given screen point wins outright. Otherwise the source
 * makes a docking layouter against a clip rectangle around the caret, anew for each lifetime it is
 * asked for.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring
import com.jetbrains.rider.services.popups.nova.layouter.Anchoring2D
import com.jetbrains.rider.services.popups.nova.layouter.DockingLayouter
import com.jetbrains.rider.services.popups.nova.layouter.EditorAnchoringRect
import com.jetbrains.rider.services.popups.nova.layouter.EditorPositionLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.SimplePopupLayouterSource

/** Where the Alt+Enter menu goes: at [relativePoint] when one is given, otherwise under (or above) the caret. */
object RiderAltEnterLayouter {
  fun createLayouter(project: Project, editor: EditorEx, relativePoint: RelativePoint?): PopupLayouterSource {
    // A given point skips the caret rectangle and the anchoring choices below.
    if (relativePoint != null) return EditorPositionLayouterSource(relativePoint)
    // The lambda runs when the source asks for a layouter, so the caret offset is read then, not
    // when createLayouter is called.
    return SimplePopupLayouterSource({ lifetime ->
      val rect = EditorAnchoringRect.createSmartClipRect(lifetime, editor.caretModel.offset, editor)
      // Both anchorings keep NearInside on the first axis and differ only on the second,
      // FarOutside before NearOutside; that order gives the "under, or above" placement.
      DockingLayouter(lifetime, rect, listOf(Anchoring2D(Anchoring.NearInside, Anchoring.FarOutside),
                                             Anchoring2D(Anchoring.NearInside, Anchoring.NearOutside)), project)
    }, "AltEnterLayouter")
  }
}
