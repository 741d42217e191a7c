package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** A popup shown below (or, when there is no room, above) a fixed point, for [owner]. */
class FixedPositionLayouterSource(private val project: Project, private val point: RelativePoint, private val owner: Component?) :
  PopupLayouterSource {
  override fun createLayouter(lifetime: Lifetime): PopupLayouter = DockingLayouter(
    lifetime,
    StaticAnchoringRect(point.screenPoint),
    listOf(Anchoring2D(Anchoring.NearInside, Anchoring.FarOutside), Anchoring2D(Anchoring.NearInside, Anchoring.NearOutside)),
    project,
    owner ?: point.component)
}
