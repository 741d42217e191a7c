package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Dimension
import java.awt.Rectangle

/** A popup shown at a point of an editor. */
class EditorPositionLayouterSource(private val point: RelativePoint) : PopupLayouterSource {
  override fun createLayouter(lifetime: Lifetime): PopupLayouter = EditorPositionLayouter(point)
}

/** The popup is shown with its top left corner at [point]. */
class EditorPositionLayouter(val point: RelativePoint) : PopupLayouter {
  override val project: Project get() = ProjectManager.getInstance().defaultProject
  override val size: IProperty<Dimension?> = Property(null)
  override val layout: IPropertyView<LayoutResult?> = Property(LayoutResult(Rectangle(point.screenPoint), null))
}
