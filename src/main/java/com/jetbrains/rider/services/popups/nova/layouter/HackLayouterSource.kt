package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Dimension

/** For popups with nothing better to anchor to: the popup is shown at the best place the data context gives. */
class HackLayouterSource(private val dataContext: DataContext) : PopupLayouterSource {
  override fun createLayouter(lifetime: Lifetime): PopupLayouter = HackPopupLayouter(dataContext)
}

/** Lays out nothing itself: the popup places itself by [dataContext]. */
class HackPopupLayouter(val dataContext: DataContext) : PopupLayouter {
  override val project: Project = CommonDataKeys.PROJECT.getData(dataContext) ?: ProjectManager.getInstance().defaultProject
  override val size: IProperty<Dimension?> = Property(null)
  override val layout: IPropertyView<LayoutResult?> = Property(null)
}
